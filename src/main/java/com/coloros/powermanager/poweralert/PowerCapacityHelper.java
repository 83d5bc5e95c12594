package com.coloros.powermanager.poweralert;

import android.content.Context;

import com.android.internal.os.PowerProfile;

/**
 * Battery capacity figures from the device's power profile.
 */
public class PowerCapacityHelper {

    /**
     * The capacity left in mAh at the given battery level in percent: the profile's design
     * capacity times the level.
     */
    public static int getBatteryRealtimeCapacity(Context context, int batteryLevel) {
        double capacity = new PowerProfile(context).getBatteryCapacity();
        return (int) (capacity * batteryLevel / 100);
    }
}
