package com.coloros.storage;

import android.os.Environment;
import android.os.StatFs;

/**
 * Figures of the data partition, in bytes, read through StatFs.
 */
public class StorageUtils {
    private static final long GB = 1024L * 1024L * 1024L;
    /**
     * The low-space threshold is this share of the partition, at most DATA_LOW_MAX_BYTES: the
     * platform's storage-low defaults.
     */
    private static final int DATA_LOW_PERCENTAGE = 5;
    private static final long DATA_LOW_MAX_BYTES = 500L * 1024L * 1024L;

    private static StatFs getDataStatFs() {
        return new StatFs(Environment.getDataDirectory().getPath());
    }

    /**
     * @return the size of the data partition.
     */
    public static long getDataCapacity() {
        return getDataStatFs().getTotalBytes();
    }

    /**
     * @return the storage size shown to the user: the data partition rounded up to a power of
     * two GB, as the phone is sold.
     */
    public static long getShowTotalData() {
        long total = getDataCapacity();
        long shown = GB;
        while (shown < total) {
            shown <<= 1;
        }
        return shown;
    }

    /**
     * @return the free space below which the data partition counts as low.
     */
    public static long getDataLowThreshold() {
        return Math.min(getDataCapacity() * DATA_LOW_PERCENTAGE / 100, DATA_LOW_MAX_BYTES);
    }

    /**
     * @return the space on the data partition this app may still use.
     */
    public static long getDataFreeSpace() {
        return getDataStatFs().getAvailableBytes();
    }
}
