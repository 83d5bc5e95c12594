package com.coloros.oppoguardelf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.coloros.powermanager.fuelgaue.PowerSaveModeReceiver;
import com.coloros.util.FeatureOption;
import com.coloros.util.OppoLog;

/**
 * The app's start: at boot it reads the feature flags and sets each part going.
 */
public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        Context appContext = context.getApplicationContext();
        FeatureOption.init(appContext);
        // Google network restriction and the GMS network countdown (issue 10)
        com.coloros.powermanager.google.GoogleRestrictionStarter.start(appContext);
        // power-save screen (issue 6): the level rule follows the battery
        PowerSaveModeReceiver.registerBatteryReceiver(appContext);
        // Battery usage screens: the 18:00 / 24:00 usage snapshots they read.
        com.coloros.powermanager.fuelgaue.PowerSnapshotReceiver.schedule(appContext);
        // issue 11: smart doze
        appContext.startService(new Intent(appContext,
                com.coloros.powermanager.smartdoze.SmartDozeService.class));
        // abnormal-app monitor (issue 3)
        com.coloros.abnormalmanager.AbnormalManagerService.start(appContext);
        OppoLog.d(TAG, "boot completed");
    }
}
