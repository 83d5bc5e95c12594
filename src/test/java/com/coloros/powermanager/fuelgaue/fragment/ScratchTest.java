package com.coloros.powermanager.fuelgaue.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.coloros.powermanager.fuelgaue.PowerSaveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void dump() {
        AppCompatActivity a = Robolectric.buildActivity(PowerSaveActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("graphics=" + System.getProperty("robolectric.graphicsMode"));
        dump(a.getWindow().getDecorView(), "");
    }

    static void dump(View v, String in) {
        System.out.println(in + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight() + " vis=" + v.getVisibility()
                + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), in + "  ");
    }
}
