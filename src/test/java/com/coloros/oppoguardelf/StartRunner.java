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
public class StartRunner {

    @Test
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
    }

    static void say(String line) {
        System.out.println("[start] " + line);
    }
}
