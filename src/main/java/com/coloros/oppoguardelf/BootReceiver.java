package com.coloros.oppoguardelf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.coloros.performance.service.FrameCollectService;
import com.coloros.performance.utils.EapConfigManager;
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
        // performance: the EAP config copy at boot and the crash and ANR collection
        EapConfigManager.updateEapConfig(appContext, true);
        appContext.startService(new Intent(appContext, FrameCollectService.class));
        OppoLog.d(TAG, "boot completed");
    }
}
