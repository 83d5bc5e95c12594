/*
 * Builds each of the two base activities under a Holo theme with an action bar and under its
 * NoActionBar variant. It checks the window flag for system-bar backgrounds and the decor view's
 * system UI visibility. With the bar, the flag is set and the visibility is 16; without it, both
 * are zero.
 */
package com.coloros.safecenter.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Holo themes draw no system-bar backgrounds of their own, so the flag seen comes from the
 * base activities; the icon-tint resource is 1.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void showingActionBarGetsSystemBarBackgroundAndTintedIconsAndNoActionBarNothing() {
        // The simple class name is each assertion's message, so a failure names the activity that
        // failed.
        for (Class<? extends Activity> type : java.util.List.of(BaseActivity.class, BasePreferenceActivity.class)) {
            Activity withBar = create(type, android.R.style.Theme_Holo_Light);
            assertEquals(type.getSimpleName(), WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
                    withBar.getWindow().getAttributes().flags
                            & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            assertEquals(type.getSimpleName(), 16, withBar.getWindow().getDecorView().getSystemUiVisibility());

            Activity noBar = create(type, android.R.style.Theme_Holo_Light_NoActionBar);
            assertEquals(type.getSimpleName(), 0, noBar.getWindow().getAttributes().flags
                    & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            assertEquals(type.getSimpleName(), 0, noBar.getWindow().getDecorView().getSystemUiVisibility());
        }
    }

    private static Activity create(Class<? extends Activity> type, int theme) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type);
        // The theme goes on before create() so that it is already in place when onCreate runs.
        controller.get().setTheme(theme);
        return controller.create().get();
    }
}
