package com.coloros.performance.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * GPU busy percentage from the Qualcomm kgsl node, which holds "busy total" counters since the
 * last read. Returns 0 when the node cannot be read.
 */
public class GpuUtils {
    private static final String TAG = "GpuUtils";
    private static final String GPU_BUSY_PATH = "/sys/class/kgsl/kgsl-3d0/gpubusy";

    public static double getGpuUsage() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(GPU_BUSY_PATH), "UTF-8"));
            String line = reader.readLine();
            if (line != null) {
                String[] values = line.trim().split("\\s+");
                double busy = Double.parseDouble(values[0]);
                double total = Double.parseDouble(values[1]);
                if (total > 0) {
                    return busy * 100 / total;
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "getGpuUsage: " + e);
        } finally {
            CpuUtils.closeReader(reader);
        }
        return 0;
    }
}
