/*
 * Stand-in for the framework's com.android.internal.os.BatteryStatsHelper, which Android 15
 * removed: it read the batterystats service and gave one BatterySipper per app uid and per piece
 * of hardware. The device's figures come in through ONE input: setDeviceUsageList(list), which
 * tests and runs fill with what the batterystats service would report since its last reset.
 * refreshStats copies that list, so each refresh hands out fresh sippers as the framework did.
 */
package com.android.internal.os;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BatteryStatsHelper {
    private static final List<BatterySipper> sDeviceUsageList = new ArrayList<>();

    private final List<BatterySipper> mUsageList = new ArrayList<>();

    /**
     * The device's battery figures: the one input of this stand-in.
     */
    public static void setDeviceUsageList(List<BatterySipper> usageList) {
        synchronized (sDeviceUsageList) {
            sDeviceUsageList.clear();
            sDeviceUsageList.addAll(usageList);
        }
    }

    public BatteryStatsHelper(Context context) {
    }

    public void create(Bundle icicle) {
    }

    public void refreshStats(int statsType, int asUser) {
        mUsageList.clear();
        synchronized (sDeviceUsageList) {
            for (BatterySipper device : sDeviceUsageList) {
                BatterySipper sipper = new BatterySipper(device.drainType, device.uidObj, 0);
                sipper.add(device);
                sipper.packageWithHighestDrain = device.packageWithHighestDrain;
                sipper.mPackages = device.mPackages;
                mUsageList.add(sipper);
            }
        }
    }

    public List<BatterySipper> getUsageList() {
        return mUsageList;
    }
}
