/*
 * Static wrappers over android.util.Log for the torch code.
 */
package com.coloros.flashlight;

import android.os.SystemProperties;

/**
 * The torch module's logger. Develop mode follows the QE log switch.
 */
public class Log {
    private static final String DEVELOP_MODE_PROPERTY = "persist.sys.assert.panic";

    /**
     * Reads a boolean system property, false when it is unset.
     */
    public static boolean isDevelopMode() {
        return SystemProperties.getBoolean(DEVELOP_MODE_PROPERTY, false);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
