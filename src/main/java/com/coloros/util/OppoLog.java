package com.coloros.util;

import android.os.SystemProperties;
import android.util.Log;

/**
 * v, d and i print only while the QE log switch is on, while w and e always print. The switch is
 * read once, when the class loads.
 */
public class OppoLog {
    private static final boolean IS_QE_LOG_ON =
            SystemProperties.getBoolean("persist.sys.assert.panic", false);

    public static void v(String tag, String msg) {
        if (IS_QE_LOG_ON) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (IS_QE_LOG_ON) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (IS_QE_LOG_ON) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
