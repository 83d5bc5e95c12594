/*
 * Reads per-uid foreground-service, background-process and foreground-activity times from
 * BatteryStats, converting the stats' microsecond figures to milliseconds. It also packs one
 * sipper row's figures into a Bundle under the EXTRA_ keys. Each time getter returns 0 for a null
 * uid or a null timer, so callers need no null checks of their own.
 */
package com.coloros.powermanager.util;

import android.os.BatteryStats;
import android.os.Bundle;
import android.os.SystemClock;

/**
 * Per-uid times read from the battery stats, and the extras of the battery detail screen.
 */
public class PowerUtils {
    public static final String EXTRA_LABEL = "label";
    public static final String EXTRA_POWER = "power";
    public static final String EXTRA_PACKAGE_WITH_HIGHEST_DRAIN = "packageWithHighestDrain";
    public static final String EXTRA_FOREGROUND_TIME = "foregroundTime";
    public static final String EXTRA_BACKGROUND_TIME = "backgroundTime";
    public static final String EXTRA_FORE_ACT_TIME = "foreActTime";
    public static final String EXTRA_ICON = "icon";

    /**
     * The figures of one row for PowerControlActivity; the caller adds the title and the row's
     * drain type and package.
     */
    public static Bundle getBatteryDetail(String title, PowerSipper sipper) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_LABEL, title);
        bundle.putDouble(EXTRA_POWER, sipper.mPower);
        bundle.putString(EXTRA_PACKAGE_WITH_HIGHEST_DRAIN, sipper.mPackageWithHighestDrain);
        bundle.putLong(EXTRA_FOREGROUND_TIME, sipper.mForegroundTime);
        bundle.putLong(EXTRA_BACKGROUND_TIME, sipper.mBackgroundTime);
        bundle.putLong(EXTRA_FORE_ACT_TIME, sipper.mForeActTime);
        bundle.putByteArray(EXTRA_ICON, sipper.mIcon);
        return bundle;
    }

    /**
     * Time the uid spent running a foreground service, in ms; 0 when the uid or its timer is
     * absent.
     */
    public static long getForegroundServiceTimeMs(BatteryStats.Uid uid, int which) {
        if (uid == null) {
            return 0;
        }
        return getTimerTimeMs(uid.getForegroundServiceTimer(), which);
    }

    public static long getProcessBackgroundTimeMs(BatteryStats.Uid uid, int which) {
        if (uid == null) {
            return 0;
        }
        // Stats time bases are in microseconds, so elapsedRealtime (ms) is multiplied by 1000 and
        // the result divided back: 2,500,000 µs in the background state gives 2500 ms, and integer
        // division drops any sub-millisecond rest.
        return uid.getProcessStateTime(BatteryStats.Uid.PROCESS_STATE_BACKGROUND,
                SystemClock.elapsedRealtime() * 1000, which) / 1000;
    }

    public static long getForegroundActivityTimeMs(BatteryStats.Uid uid, int which) {
        if (uid == null) {
            return 0;
        }
        return getTimerTimeMs(uid.getForegroundActivityTimer(), which);
    }

    private static long getTimerTimeMs(BatteryStats.Timer timer, int which) {
        if (timer == null) {
            return 0;
        }
        // Same unit round trip as above; which selects the stats period and is passed through
        // unchanged.
        return timer.getTotalTimeLocked(SystemClock.elapsedRealtime() * 1000, which) / 1000;
    }
}
