/*
 * Reads and writes two integer flags in Settings.System through the caller's content resolver: the
 * bench-boost flag, written as 1 or 0, and the high-performance mode flag, which this class only
 * ever sets to 0.
 */
package com.coloros.oppoguardelf;

import android.content.Context;
import android.provider.Settings;

import com.coloros.util.OppoLog;

/**
 * The bench-boost state and the high-performance mode switch, both kept in Settings.System so
 * that they survive a restart.
 */
public class CommonUtil {
    private static final String TAG = "CommonUtil";
    private static final String SETTINGS_BENCH_BOOST = "enable_bench_boost";
    private static final String SETTINGS_HIGH_PERFORMANCE_MODE = "high_performance_mode_on";

    public static boolean getBenchBoostStatus(Context context) {
        // A missing entry reads as 0, so boost counts as off until it is first set; any stored
        // value other than 1, such as 2, also reads as off.
        return Settings.System.getInt(context.getContentResolver(), SETTINGS_BENCH_BOOST, 0) == 1;
    }

    public static void setBenchBoostStatus(Context context, boolean enable) {
        Settings.System.putInt(context.getContentResolver(), SETTINGS_BENCH_BOOST, enable ? 1 : 0);
    }

    public static void closeHighPerformanceMode(Context context) {
        OppoLog.d(TAG, "closeHighPerformanceMode");
        Settings.System.putInt(context.getContentResolver(), SETTINGS_HIGH_PERFORMANCE_MODE, 0);
    }
}
