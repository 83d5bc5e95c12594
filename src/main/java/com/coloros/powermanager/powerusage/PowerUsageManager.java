/*
 * A process-wide singleton that reads the current battery level from the sticky
 * ACTION_BATTERY_CHANGED broadcast.
 */
package com.coloros.powermanager.powerusage;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.coloros.util.OppoLog;

/**
 * Battery usage figures of the device.
 */
public class PowerUsageManager {
    private static final String TAG = "PowerUsageManager";
    private static PowerUsageManager sInstance;
    private Context mContext;

    private PowerUsageManager(Context context) {
        // Prefers the application context, so the singleton does not hold on to an activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized PowerUsageManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PowerUsageManager(context);
        }
        return sInstance;
    }

    /**
     * The battery level in percent from the sticky battery broadcast, or 0 before the first one.
     */
    public int getBatteryLevel() {
        // Registering a null receiver registers nothing and only returns the last sticky intent.
        Intent battery = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            OppoLog.d(TAG, "no battery status yet");
            return 0;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Integer percent: level 45 at scale 50 gives 4500 / 50 = 90. A scale of zero or less
        // returns the raw level.
        return scale > 0 ? level * 100 / scale : level;
    }
}
