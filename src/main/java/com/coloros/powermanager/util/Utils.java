package com.coloros.powermanager.util;

import android.content.Context;

import com.coloros.powermanager.data.SmartModeSharepref;

/**
 * Power-manager helpers shared by the screens, the services and the radio switches.
 */
public class Utils {
    // Google network countdown (issue 10): the time the 30-hour GMS network countdown started,
    // kept in the app's store; 0 means it has not started.
    private static final String KEY_GOOGLE_NETWORK_DELAY_START_TIME = "google_network_delay_start_time";

    public static long getGoogleNetworkDelayStartTime(Context context) {
        return SmartModeSharepref.getLongValue(context, KEY_GOOGLE_NETWORK_DELAY_START_TIME, 0);
    }

    public static void setGoogleNetworkDelayStartTime(Context context, long startTime) {
        SmartModeSharepref.insertXML(context, KEY_GOOGLE_NETWORK_DELAY_START_TIME, startTime);
    }
}
