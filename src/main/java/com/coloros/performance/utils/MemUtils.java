/*
 * Every figure goes through readKb, which rereads the file on each call, scans for the labelled
 * line and returns its first number in kB. The system totals are turned into display strings with
 * Formatter, while the per-process figures are printed as raw kB followed by the unit.
 */
package com.coloros.performance.utils;

import android.content.Context;
import android.text.format.Formatter;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Memory figures as strings: the system totals from /proc/meminfo and a process's private dirty
 * and PSS memory from /proc/<pid>/smaps_rollup. A figure that cannot be read is 0.
 */
public class MemUtils {
    private static final String TAG = "MemUtils";
    private static final String MEMINFO = "/proc/meminfo";

    public static String getAvailMemory(Context context) {
        // meminfo gives kB, so the value is multiplied by 1024 for the bytes Formatter expects,
        // e.g. 3,800,000 kB becomes 3,891,200,000 bytes.
        return Formatter.formatFileSize(context, readKb(MEMINFO, "MemAvailable:") * 1024);
    }

    public static String getTotalMemory(Context context) {
        return Formatter.formatFileSize(context, readKb(MEMINFO, "MemTotal:") * 1024);
    }

    public static String getUsedMemory(Context context) {
        // Two separate reads, so total and available come from different moments; if MemAvailable
        // cannot be read, the used figure equals the total.
        long usedKb = readKb(MEMINFO, "MemTotal:") - readKb(MEMINFO, "MemAvailable:");
        return Formatter.formatFileSize(context, usedKb * 1024);
    }

    public static String getMemoryInfo(Context context) {
        return "MEMINFO total: " + getTotalMemory(context)
                + ", used: " + getUsedMemory(context)
                + ", available: " + getAvailMemory(context);
    }

    public static String getPrivDirtyInfo(Context context, int pid) {
        return "Private_Dirty: " + readKb("/proc/" + pid + "/smaps_rollup", "Private_Dirty:") + " kB";
    }

    public static String getPSSInfo(Context context, int pid) {
        return "Pss: " + readKb("/proc/" + pid + "/smaps_rollup", "Pss:") + " kB";
    }

    /**
     * Returns the kB value of the first line that starts with key, or 0.
     */
    private static long readKb(String path, String key) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(key)) {
                    // Takes the first token after the label, e.g. "MemTotal:   7812345 kB" gives
                    // 7812345; a token that is not a number ends the search with 0.
                    return Long.parseLong(line.substring(key.length()).trim().split("\\s+")[0]);
                }
            }
        } catch (IOException | NumberFormatException e) {
            Log.d(TAG, "read " + path + ": " + e);
        } finally {
            CpuUtils.closeReader(reader);
        }
        return 0;
    }
}
