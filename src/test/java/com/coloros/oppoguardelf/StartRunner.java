package com.coloros.oppoguardelf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: starts the app in the Robolectric host, as `mvn test -Dtest=StartRunner` does.
 * It creates the Application, sends BOOT_COMPLETED and prints what each component did.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = com.android.surfaceflinger.ShadowServiceManagerWithAdded.class)
public class StartRunner {

    @Test
    public void start() {
        Application app = ApplicationProvider.getApplicationContext();
        say("application " + app.getPackageName() + " created");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        say("boot start: feature flags read, cmcc=" + com.coloros.util.FeatureOption.isFeatureCmccStrategyVersion());

        // performance: EAP crash and ANR collection, frame-rate jank detection
        try {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if ("update_eap_moa_config".equals(thread.getName())) {
                    thread.join(10000);
                }
            }
            say("EAP config at boot: " + new java.io.File(
                    com.coloros.performance.utils.EapConfigManager.EAP_CONFIG_FULL_FILE_NAME).exists());
            org.robolectric.Robolectric.buildService(
                    com.coloros.performance.service.FrameCollectService.class).create().startCommand(0, 1);
            app.sendBroadcast(new Intent("oppo.intent.action.EAP_APP_ERROR")
                    .putExtra("packageName", "com.example.app").putExtra("processName", "com.example.app")
                    .putExtra("eventType", "crash").putExtra("subtype", "java_crash")
                    .putExtra("className", "java.lang.IllegalStateException").putExtra("message", "start run")
                    .putExtra("stackTrace", "java.lang.IllegalStateException: start run\n\tat com.example.App.run(App.java:1)"));
            for (int i = 0; i < 3; i++) {
                for (Looper looper : org.robolectric.shadows.ShadowLooper.getAllLoopers()) {
                    shadowOf(looper).idle();
                }
            }
            synchronized (com.oppo.statistics.NearMeStatistics.EVENTS) {
                for (String event : com.oppo.statistics.NearMeStatistics.EVENTS) {
                    say("EAP recorded: " + event);
                }
            }
            com.android.surfaceflinger.SurfaceFlinger flinger = new com.android.surfaceflinger.SurfaceFlinger();
            flinger.setFrameRate(60);
            android.os.ServiceManager.addService("SurfaceFlinger", flinger);
            android.os.SystemProperties.set("debug.surface.package.name", "com.example.game");
            org.robolectric.Robolectric.buildService(com.coloros.performance.service.FpsDetectionService.class,
                    new Intent().putExtra(Intent.EXTRA_PACKAGE_NAME, "com.example.game")).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2500);
            say("FpsDetectionService measuring com.example.game: frame counter asked " + flinger.getQueries() + " times");
            java.io.File config = new java.io.File(
                    com.coloros.performance.utils.EapConfigManager.EAP_CONFIG_FULL_FILE_NAME);
            config.delete();
            for (java.io.File dir = config.getParentFile(); dir.getPath().length() > 1 && dir.delete(); ) {
                dir = dir.getParentFile();
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void say(String line) {
        System.out.println("[start] " + line);
    }
}
