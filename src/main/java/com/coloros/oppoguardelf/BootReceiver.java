package com.coloros.oppoguardelf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.coloros.abnormalmanager.AbnormalManagerService;
import com.coloros.performance.service.FrameCollectService;
import com.coloros.performance.utils.EapConfigManager;
import com.coloros.powermanager.fuelgaue.PowerSaveModeReceiver;
import com.coloros.powermanager.fuelgaue.PowerSnapshotReceiver;
import com.coloros.powermanager.google.GoogleRestrictionStarter;
import com.coloros.powermanager.smartdoze.SmartDozeService;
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
        // Abnormal-app monitor
        AbnormalManagerService.start(appContext);
        // EAP: the config copy at boot and the crash and ANR collection
        EapConfigManager.updateEapConfig(appContext, true);
        appContext.startService(new Intent(appContext, FrameCollectService.class));
        // Power-save screen: the level rule follows the battery
        PowerSaveModeReceiver.registerBatteryReceiver(appContext);
        // Battery usage screens: the 18:00 / 24:00 usage snapshots they read
        PowerSnapshotReceiver.schedule(appContext);
        // Google network restriction and the GMS network countdown
        GoogleRestrictionStarter.start(appContext);
        // Smart doze
        appContext.startService(new Intent(appContext, SmartDozeService.class));
        OppoLog.d(TAG, "boot completed");
    }
}
