package com.coloros.powermanager.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Power-manager helpers shared by the screens, the services and the radio switches.
 */
public class Utils {
    // performance (frame-rate jank detection)
    /**
     * Returns the battery level in percent from the sticky battery broadcast, or 0 when there is
     * none yet.
     */
    public static int getBatteryLevelNow(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return 0;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        return scale > 0 ? level * 100 / scale : 0;
    }
}
