/*
 * Stand-in for the maker's root-command utility: it runs a shell command with the
 * rights of this process and returns the shell's exit value, or -1 when the shell cannot run.
 */
package com.oppo.rutils;

import android.util.Log;

public class RUtils {
    private static final String TAG = "RUtils";

    public static int RUtilsCmd(String command) {
        try {
            Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
            process.getInputStream().readAllBytes();
            int exitValue = process.waitFor();
            Log.i(TAG, "RUtilsCmd " + command + " exit " + exitValue);
            return exitValue;
        } catch (Exception e) {
            Log.e(TAG, "RUtilsCmd " + command + " failed: " + e);
            return -1;
        }
    }
}
