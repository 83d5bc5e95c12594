/*
 * Stand-in for the framework's com.android.internal.os.BatterySipper, which Android 15 removed:
 * one consumer of battery power (an app uid or a piece of hardware) as the batterystats service
 * reported it. Only the members this app calls; add() sums the figures as the framework class did.
 */
package com.android.internal.os;

import android.os.BatteryStats.Uid;

public class BatterySipper {
    public enum DrainType {
        AMBIENT_DISPLAY,
        APP,
        BLUETOOTH,
        CAMERA,
        CELL,
        FLASHLIGHT,
        IDLE,
        MEMORY,
        OVERCOUNTED,
        PHONE,
        SCREEN,
        UNACCOUNTED,
        USER,
        WIFI
    }

    public DrainType drainType;
    public Uid uidObj;
    public String packageWithHighestDrain;
    public String[] mPackages;
    public double totalPowerMah;
    public double totalSmearedPowerMah;
    public long usageTimeMs;
    public long wifiRunningTimeMs;
    public long bluetoothRunningTimeMs;

    public BatterySipper(DrainType drainType, Uid uid, double value) {
        this.drainType = drainType;
        this.uidObj = uid;
        this.totalPowerMah = value;
        this.totalSmearedPowerMah = value;
    }

    public int getUid() {
        if (uidObj == null) {
            return 0;
        }
        return uidObj.getUid();
    }

    public void add(BatterySipper other) {
        totalPowerMah += other.totalPowerMah;
        totalSmearedPowerMah += other.totalSmearedPowerMah;
        usageTimeMs += other.usageTimeMs;
        wifiRunningTimeMs += other.wifiRunningTimeMs;
        bluetoothRunningTimeMs += other.bluetoothRunningTimeMs;
    }
}
