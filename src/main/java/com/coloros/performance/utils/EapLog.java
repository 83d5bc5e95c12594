/*
 * Wraps android.util.Log under the fixed tag EapLog. Verbose, debug and info output appear only in
 * develop mode, while warnings and errors are always written.
 */
package com.coloros.performance.utils;

import android.os.SystemProperties;
import android.util.Log;

public class EapLog {
    private static final String TAG = "EapLog";
    private static final String DIVIDER = ".";
    private static final boolean IS_QE_LOG_ON =
            SystemProperties.getBoolean("persist.sys.assert.panic", false);
    private static final boolean IS_QE_LOG_ON_MTK =
            SystemProperties.getBoolean("persist.sys.assert.enable", false);
    /**
     * 3 is the Log.DEBUG level, so this is on when the EapLog tag is loggable at debug level.
     */
    private static boolean sDebugTagOn = Log.isLoggable(TAG, 3);
    /**
     * Develop mode is on if either system property or the loggable tag is set; after class load,
     * only orDebugSwitch can change it.
     */
    private static boolean sDevelopMode = IS_QE_LOG_ON || IS_QE_LOG_ON_MTK || sDebugTagOn;
    private static final int MAX_LENGTH = 4 * 1024;

    static {
        Log.i(TAG,
                "EapLog, IS_QE_LOG_ON = " + IS_QE_LOG_ON
                        + ", IS_QE_LOG_ON_MTK = " + IS_QE_LOG_ON_MTK
                        + ", isDebugTagOn = " + sDebugTagOn);
    }

    public static boolean isDevelopModeOn() {
        return sDevelopMode;
    }

    /**
     * Can only turn develop mode on; passing false never turns it off.
     */
    public static void orDebugSwitch(boolean isDebuggable) {
        sDevelopMode = sDevelopMode || isDebuggable;
    }

    public static void v(String subTag, String msg) {
        if (sDevelopMode) {
            // The subTag joins the tag, giving a tag such as EapLog.Foo. By contrast, i and w with
            // a subTag put it at the start of the message instead.
            Log.v(TAG + DIVIDER + subTag, msg);
        }
    }

    public static void v(String msg) {
        if (sDevelopMode) {
            Log.v(TAG, msg);
        }
    }

    public static void d(String subTag, String msg) {
        if (sDevelopMode) {
            Log.d(TAG + DIVIDER + subTag, msg);
        }
    }

    public static void d(String msg) {
        if (sDevelopMode) {
            Log.d(TAG, msg);
        }
    }

    public static void i(String subTag, String msg) {
        if (sDevelopMode) {
            Log.i(TAG, subTag + DIVIDER + msg);
        }
    }

    public static void i(String msg) {
        if (sDevelopMode) {
            Log.i(TAG, msg);
        }
    }

    public static void w(String subTag, String msg) {
        Log.w(TAG, subTag + DIVIDER + msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void w(String subTag, String msg, Throwable tr) {
        Log.w(TAG + DIVIDER + subTag, msg, tr);
    }

    public static void w(String subTag, Throwable tr) {
        Log.w(TAG, subTag, tr);
    }

    public static void e(String subTag, String msg) {
        // Unlike the other subTag forms, subTag and msg are joined with no divider.
        Log.e(TAG, subTag + msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String subTag, String msg, Throwable tr) {
        Log.e(TAG + DIVIDER + subTag, msg, tr);
    }

    public static void e(String subTag, Throwable tr) {
        Log.e(TAG, subTag, tr);
    }

    /**
     * Function: logcat a large string in chunks of MAX_LENGTH
     *
     * @param subTag subTag
     * @param msg    msg
     */
    public static void debugLargeLog(String subTag, String msg) {
        // Each chunk goes through d, so nothing is written outside develop mode. For example, a
        // 9000-character message logs as chunks of 4096, 4096 and 808 characters.
        if (msg.length() <= MAX_LENGTH) {
            d(subTag, msg);
        } else {
            while (msg.length() > MAX_LENGTH) {
                String logContent = msg.substring(0, MAX_LENGTH);
                d(subTag, logContent);
                msg = msg.substring(MAX_LENGTH, msg.length());
            }
            d(subTag, msg);
        }
    }
}
