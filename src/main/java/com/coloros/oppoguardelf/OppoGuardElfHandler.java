package com.coloros.oppoguardelf;

import android.os.SystemProperties;

/**
 * The guard-elf's high-performance flags: whether high-performance diagnostics are logged (with
 * the QE log switch), and whether high-performance mode was already on before a bench boost, in
 * which case the boost's timeout leaves it on. Nothing in the app sets the second one yet.
 */
public class OppoGuardElfHandler {
    private static boolean sHighPerDiaFlag = SystemProperties.getBoolean("persist.sys.assert.panic", false);
    private static boolean sPreHighFlag = false;

    public static boolean getHighPerDiaFlag() {
        return sHighPerDiaFlag;
    }

    public static boolean getPreHighFlag() {
        return sPreHighFlag;
    }
}
