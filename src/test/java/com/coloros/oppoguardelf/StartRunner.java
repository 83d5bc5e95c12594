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
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

    @Test
    public void start() {
        Application app = ApplicationProvider.getApplicationContext();
        say("application " + app.getPackageName() + " created");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        say("boot start: feature flags read, cmcc=" + com.coloros.util.FeatureOption.isFeatureCmccStrategyVersion());

        // Flashlight and storage bar (issues 12, 13)
        com.coloros.flashlight.impl.FlashLightManagerImpl torch = new com.coloros.flashlight.impl.FlashLightManagerImpl(app);
        torch.open();
        say("flashlight: opened, device LED " + android.os.SystemProperties.get("sys.flashlight.led")
                + ", LED control file present " + com.coloros.flashlight.impl.FlashLightManagerImpl.supportCtrlFormFile()
                + ", LED state read " + torch.getLedState());
        torch.destroy();
        say("flashlight: destroyed, LED file no longer watched");
        int blocksPerGb = 1024 * 1024 * 1024 / org.robolectric.shadows.ShadowStatFs.BLOCK_SIZE;
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(),
                52 * blocksPerGb, blocksPerGb * 2 / 5, blocksPerGb * 2 / 5);
        try {
            android.view.View bar = android.view.LayoutInflater.from(app).createView(app,
                    com.coloros.storage.widget.DataDialogMonitorView.class.getName(), null,
                    org.robolectric.Robolectric.buildAttributeSet().build());
            bar.measure(android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED));
            bar.layout(0, 0, 800, bar.getMeasuredHeight());
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(800, bar.getMeasuredHeight(),
                    android.graphics.Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(android.graphics.Color.WHITE);
            bar.draw(new android.graphics.Canvas(bitmap));
            java.io.File png = new java.io.File("target", "storage-bar.png");
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
                bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            }
            say("storage bar: data partition " + com.coloros.storage.StorageUtils.getDataThreshold()
                    + " bytes shown as " + com.coloros.storage.StorageUtils.getShowTotalData() / (1024L * 1024L * 1024L)
                    + " GB, free " + com.coloros.storage.StorageUtils.getDataFreeSpace()
                    + ", low threshold " + com.coloros.storage.StorageUtils.getDataLowThreshold() + "; drawn to " + png);
        } catch (Exception e) {
            say("storage bar: not drawn: " + e);
        }
    }

    static void say(String line) {
        System.out.println("[start] " + line);
    }
}
