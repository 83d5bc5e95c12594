/*
 * Gates logging behind two switches and writes every message under the single TAG, putting the
 * caller's tag at the start of the message text. sSwitchLog comes from a system property read once
 * when the class loads, while openDynamicLog toggles sDynamicLog at runtime. The level methods
 * print when either switch is on, but dynamicLog and logTrace honor only the runtime switch.
 */
package com.coloros.abnormalmanager;

import android.os.SystemProperties;
import android.util.Log;

public class UtilsLog {
    public static final String TAG = "AbnormalAppMonitor";
    private static boolean sSwitchLog = SystemProperties.getBoolean(
            "persist.sys.assert.panic", false);
    private static boolean sDynamicLog = false;

    /**
     * Its own info lines are not gated, and the value is printed before and after the change so
     * the log shows the transition.
     */
    public static void openDynamicLog(boolean enable) {
        Log.i(TAG, "#####openlog####");
        Log.i(TAG, "mDynamicDebug == " + sDynamicLog);
        sDynamicLog = enable;
        Log.i(TAG, "mDynamicDebug == " + sDynamicLog);
    }

    public static void v(String tag, String msg) {
        if (sSwitchLog || sDynamicLog) {
            Log.v(TAG, tag + ": " + msg);
        }
    }

    public static void v(String msg) {
        if (sSwitchLog || sDynamicLog) {
            Log.v(TAG, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (sSwitchLog || sDynamicLog) {
            Log.d(TAG, tag + ": " + msg);
        }
    }

    /**
     * dynamic debug log control,If sDynamicLog is
     * true, the log is normal output.
     **/
    public static void dynamicLog(String msg) {
        if (sDynamicLog) {
            Log.d(TAG, msg);
        }
    }

    /**
     * dynamic debug log control,if sDynamicLog is
     * true, the log is normal output.
     **/
    public static void dynamicLog(String tag, String msg) {
        if (sDynamicLog) {
            Log.d(TAG, tag + ": " + msg);
        }
    }

    public static void d(String msg) {
        if (sSwitchLog || sDynamicLog) {
            Log.d(TAG, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (sSwitchLog || sDynamicLog) {
            Log.w(TAG, tag + ": " + msg);
        }
    }

    public static void w(String msg) {
        if (sSwitchLog || sDynamicLog) {
            Log.w(TAG, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (sSwitchLog || sDynamicLog) {
            Log.e(TAG, tag + ": " + msg);
        }
    }

    public static void e(String msg) {
        if (sSwitchLog || sDynamicLog) {
            Log.e(TAG, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (sSwitchLog || sDynamicLog) {
            // This overload joins tag and message with a colon but no space, unlike the others.
            Log.e(TAG, tag + ":" + msg, tr);
        }
    }

    public static void logTrace() {
        if (!sDynamicLog) {
            return;
        }
        // The Throwable is created only to capture the current call stack; nothing is thrown.
        Log.d(TAG, "trace=" + Log.getStackTraceString(new Throwable()));
    }
}
