/*
 * Stand-in for the maker's SDK unit formatter: a byte count as the platform shows
 * file sizes.
 */
package com.color.util;

import android.content.Context;
import android.text.format.Formatter;

public class ColorUnitConversionUtils {
    private final Context mContext;

    public ColorUnitConversionUtils(Context context) {
        mContext = context;
    }

    public String getUnitValue(long bytes) {
        return Formatter.formatFileSize(mContext, bytes);
    }
}
