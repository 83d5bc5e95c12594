package com.coloros.powermanager.fuelgaue;

import android.content.Context;

import androidx.preference.Preference;

import com.coloros.oppoguardelf.R;
import com.coloros.powermanager.util.PowerSipper;

/**
 * One row of a battery usage list: the title, its share of the list's power and the PowerSipper
 * behind it.
 */
public class PowerGaugePreference extends Preference {
    private final PowerSipper mBatteryPower;

    public PowerGaugePreference(Context context, String title, double share, PowerSipper batteryPower) {
        super(context);
        mBatteryPower = batteryPower;
        setTitle(title);
        setSummary(context.getString(R.string.power_gauge_share, share));
    }

    public PowerSipper getBatteryPower() {
        return mBatteryPower;
    }
}
