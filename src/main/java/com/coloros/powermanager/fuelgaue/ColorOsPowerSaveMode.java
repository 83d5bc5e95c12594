package com.coloros.powermanager.fuelgaue;

import android.content.Context;
import android.os.PowerManager;

import com.coloros.powermanager.util.StatusUtils;
import com.coloros.util.FeatureOption;
import com.coloros.util.OppoLog;

/**
 * Switches the system power-save mode. On CMCC builds, entering also switches off the radios and
 * lowers the brightness through StatusUtils, and leaving restores them.
 */
public class ColorOsPowerSaveMode {
    private static final String TAG = "ColorOsPowerSaveMode";
    private static ColorOsPowerSaveMode sColorOsPowerSaveMode = null;
    private final Context mContext;
    private final PowerManager mPowerManager;

    private ColorOsPowerSaveMode(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
    }

    public static synchronized ColorOsPowerSaveMode getInstance(Context context) {
        if (sColorOsPowerSaveMode == null) {
            sColorOsPowerSaveMode = new ColorOsPowerSaveMode(context);
        }
        return sColorOsPowerSaveMode;
    }

    /**
     * byLevel and byTime say whether the switch comes from the battery-level or the scheduled-time
     * rule; they are only logged (the AIDL client passes false for both). A request for the state
     * the system is already in does nothing, so a repeated enable cannot overwrite the CMCC
     * backups with the switched-off states.
     */
    public synchronized void setPowerSaveMode(boolean enabled, boolean byLevel, boolean byTime) {
        boolean isPowerSaveModeOn = mPowerManager.isPowerSaveMode();
        OppoLog.d(TAG, "setPowerSaveMode: enabled=" + enabled + ", byLevel=" + byLevel
                + ", byTime=" + byTime + ", isPowerSaveMode=" + isPowerSaveModeOn);
        if (isPowerSaveModeOn == enabled) {
            return;
        }
        mPowerManager.setPowerSaveModeEnabled(enabled);
        if (FeatureOption.isFeatureCmccStrategyVersion()) {
            StatusUtils.getInstance(mContext).setCmccPowerSaveModeLocked(mContext, enabled);
        }
    }
}
