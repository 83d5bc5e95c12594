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
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void start() {
        Application app = ApplicationProvider.getApplicationContext();
        say("application " + app.getPackageName() + " created");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        say("boot start: feature flags read, cmcc=" + com.coloros.util.FeatureOption.isFeatureCmccStrategyVersion());
        // Google network restriction and the GMS network countdown (issue 10)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(1));
        for (Looper looper : org.robolectric.shadows.ShadowLooper.getAllLoopers()) {
            if ("google_check".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
        android.content.ContentResolver resolver = app.getContentResolver();
        say("google restriction: checked at boot, google_restric_info="
                + android.provider.Settings.Secure.getInt(resolver, "google_restric_info", -1)
                + ", restrict broadcasts=" + shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "oppo.intent.action.google_restrict_change".equals(i.getAction())).count());
        say("gms network countdown: cn google=" + com.coloros.util.FeatureOption.issFeatureCnGoogle()
                + ", start time=" + com.coloros.powermanager.util.Utils.getGoogleNetworkDelayStartTime(app)
                + ", allow_gms_network=" + android.provider.Settings.Global.getInt(resolver,
                "oppo_comm_simsettings_allow_gms_network", 0));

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

        // Guard-elf AIDL service (issue 8): a client binds it, switches power save on and off and reads a list
        app.getSharedPreferences("guard_elf_data", android.content.Context.MODE_PRIVATE).edit()
                .putString("doze_white_list", "com.example.mail,com.example.chat").commit();
        IGuardElfAIDLInterface guardElf = IGuardElfAIDLInterface.Stub.asInterface(org.robolectric.Robolectric
                .buildService(com.coloros.powermanager.fuelgaue.GuardElfAIDLService.class).create().get()
                .onBind(new Intent()));
        try {
            guardElf.onChiefPrefChanged(true);
            guardElf.onChiefPrefChanged(false);
            say("guard-elf service: onChiefPrefChanged(true/false) uploaded " + com.oppo.statistics.NearMeStatistics.EVENTS);
            say("guard-elf service: getList(doze_white_list) = " + guardElf.getList("doze_white_list")
                    + ", getList(unknown) = " + guardElf.getList("unknown"));
        } catch (android.os.RemoteException e) {
            throw new AssertionError(e);
        }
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
