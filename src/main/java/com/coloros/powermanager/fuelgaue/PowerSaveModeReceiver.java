package com.coloros.powermanager.fuelgaue;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;

import com.coloros.util.OppoLog;

/**
 * Carries out the power-save rules of PowerSaveFragment while its screen is closed. The open and
 * close alarms of the time rule turn the system power-save mode on and off. For the level rule it
 * is registered at boot for battery changes: while power_save_open_level_switch is on, it keeps
 * power_save_mode_switch (user 0) at 1 while the battery is at or below power_save_open_level and
 * at 0 above it, and turns power save on when the battery falls to that level.
 */
public class PowerSaveModeReceiver extends BroadcastReceiver {
    private static final String TAG = "PowerSaveModeReceiver";
    private static final String ACTION_OPEN_POWER_SAVE_MODE = "oppo.intent.action.ACTION_OPEN_POWER_SAVE_MODE";
    private static final String ACTION_CLOSE_POWER_SAVE_MODE = "oppo.intent.action.ACTION_CLOSE_POWER_SAVE_MODE";
    private static final int DEFAULT_LEVEL = 15;

    public static void registerBatteryReceiver(Context context) {
        context.registerReceiver(new PowerSaveModeReceiver(), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        OppoLog.d(TAG, "onReceive: action=" + action);
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            onBatteryChanged(context, intent);
        } else if (ACTION_OPEN_POWER_SAVE_MODE.equals(action)) {
            setPowerSaveMode(context, true);
        } else if (ACTION_CLOSE_POWER_SAVE_MODE.equals(action)) {
            setPowerSaveMode(context, false);
        }
    }

    private void onBatteryChanged(Context context, Intent intent) {
        ContentResolver resolver = context.getContentResolver();
        if (Settings.System.getIntForUser(resolver, "power_save_open_level_switch", 0, 0) != 1) {
            return;
        }
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
                / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int openLevel = Settings.System.getIntForUser(resolver, "power_save_open_level", DEFAULT_LEVEL, 0);
        int open = (level <= openLevel) ? 1 : 0;
        if (open != Settings.System.getIntForUser(resolver, "power_save_mode_switch", 0, 0)) {
            OppoLog.d(TAG, "onBatteryChanged: level=" + level + " openLevel=" + openLevel + " open=" + open);
            Settings.System.putIntForUser(resolver, "power_save_mode_switch", open, 0);
            if (open == 1) {
                setPowerSaveMode(context, true);
            }
        }
    }

    private void setPowerSaveMode(Context context, boolean enable) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager.isPowerSaveMode() != enable) {
            OppoLog.d(TAG, "setPowerSaveModeEnabled " + enable);
            powerManager.setPowerSaveModeEnabled(enable);
        }
    }
}
