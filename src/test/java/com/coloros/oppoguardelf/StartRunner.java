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

        // abnormal-app monitor (issue 3)
        for (String line : com.coloros.abnormalmanager.AbnormalStartRun.run(app)) {
            say(line);
        }
    }

    static void say(String line) {
        System.out.println("[start] " + line);
    }
}
