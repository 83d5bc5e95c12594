/*
 * Holds one power-usage entry: drain type, package names, foreground, background and
 * foreground-activity times, power and icon bytes. The same class acts as a Comparator that sorts
 * entries by power, highest first.
 */
package com.coloros.powermanager.util;

import java.io.Serializable;
import java.util.Comparator;

public class PowerSipper implements Serializable, Comparator<PowerSipper> {
    public String mDrainType;
    public String mPackageName;
    public String mPackageWithHighestDrain;
    public long mForegroundTime;
    public long mBackgroundTime;
    public long mForeActTime;
    public double mPower;

    public byte[] mIcon;

    public PowerSipper(String drainType, String packageWithHighestDrain, String packageName,
                       long foregroundTime, long backgroundTime, long foreActTime, double power, byte[] icon) {
        mDrainType = drainType;
        mPackageWithHighestDrain = packageWithHighestDrain;
        mPackageName = packageName;
        mForegroundTime = foregroundTime;
        mBackgroundTime = backgroundTime;
        mForeActTime = foreActTime;
        mPower = power;
        // The array is cloned so later changes to the caller's array don't alter this entry. A
        // null icon leaves mIcon null.
        if (icon != null) {
            mIcon = icon.clone();
        }
    }

    public PowerSipper() {
    }


    @Override
    public int compare(PowerSipper lhs, PowerSipper rhs) {
        // Passing rhs first gives descending order: with powers 2.0 and 5.0, the 5.0 entry sorts
        // first.
        return Double.compare(rhs.mPower, lhs.mPower);
    }
}
