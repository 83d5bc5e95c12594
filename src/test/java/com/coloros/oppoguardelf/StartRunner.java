package com.coloros.oppoguardelf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: starts the app in the Robolectric host, as `mvn test -Dtest=StartRunner` does.
 * It creates the Application, sends BOOT_COMPLETED and prints what each component did.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void start() {
        Application app = ApplicationProvider.getApplicationContext();
        say("application " + app.getPackageName() + " created");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        say("boot start: feature flags read, cmcc=" + com.coloros.util.FeatureOption.isFeatureCmccStrategyVersion());
        // power-save screen (issue 6)
        android.app.Activity powerSave = org.robolectric.Robolectric.buildActivity(
                com.coloros.powermanager.fuelgaue.PowerSaveActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        say("power-save screen opened: " + powerSave.getTitle() + ", PNG " + saveScreen(powerSave, "power_save"));
        android.app.Activity optimization = org.robolectric.Robolectric.buildActivity(
                com.coloros.powermanager.fuelgaue.PowerSaveSecondActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        say("default-optimization screen opened: " + optimization.getTitle() + ", PNG "
                + saveScreen(optimization, "power_save_default_optimization"));
    }

    static java.io.File saveScreen(android.app.Activity activity, String name) {
        android.view.View decor = activity.getWindow().getDecorView();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        java.io.File png = new java.io.File("target", name + ".png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        return png;
    }

    static void say(String line) {
        System.out.println("[start] " + line);
    }
}
