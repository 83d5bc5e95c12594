package com.coloros.oppoguardelf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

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
        // abnormal-app monitor (issue 3)
        com.coloros.abnormalmanager.AbnormalManagerService.start(appContext);
        OppoLog.d(TAG, "boot completed");
    }
}
