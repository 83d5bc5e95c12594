package com.coloros.powermanager.util;

import android.content.Context;
import android.provider.Settings;

/**
 * Power-manager helpers shared by the screens, the services and the radio switches.
 */
public class Utils {
    // power-save screen (issue 6): the auto close switch, Settings.System power_save_auto_off_switch (user 0)
    public static int getPowerSaveAutoOffSwitchState(Context context) {
        return Settings.System.getIntForUser(context.getContentResolver(), "power_save_auto_off_switch", 0, 0);
    }

    public static void setPowerSaveAutoOffSwitchState(Context context, int state) {
        Settings.System.putIntForUser(context.getContentResolver(), "power_save_auto_off_switch", state, 0);
    }
}
