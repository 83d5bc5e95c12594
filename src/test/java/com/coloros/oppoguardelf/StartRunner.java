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
    }

    static void say(String line) {
        System.out.println("[start] " + line);
    }
}
