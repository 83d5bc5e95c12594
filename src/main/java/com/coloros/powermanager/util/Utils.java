package com.coloros.powermanager.util;

import android.content.Context;

import com.coloros.powermanager.data.SmartModeSharepref;
import android.provider.Settings;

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

    // Guard-elf service and CMCC power save (issue 8): which switches the user changed while power
    // save was on (HardwareStateObserver notes them), NFC support and the screen-off switch state.
    public static final String KEY_BT_CHG_BY_USER = "bt_chg_by_user";
    public static final String KEY_WIFI_CHG_BY_USER = "wifi_chg_by_user";
    public static final String KEY_GPS_CHG_BY_USER = "gps_chg_by_user";
    public static final String KEY_MOBILE_DATA_CHG_BY_USER = "mobile_data_chg_by_user";
    public static final String KEY_WIFI_AP_CHG_BY_USER = "wifi_ap_chg_by_user";
    public static final String KEY_NFC_CHG_BY_USER = "nfc_chg_by_user";
    public static final String KEY_BRIGHTNESS_MODE_CHG_BY_USER = "brightness_mode_chg_by_user";
    public static final String KEY_BRIGHTNESS_CHG_BY_USER = "brightness_chg_by_user";
    private static final String KEY_SCREEN_OFF_TIME_STATE = "screen_off_time_state";

    public static boolean getBtChgByUser(Context context) {
        return SmartModeSharepref.getBooleanValue(context, KEY_BT_CHG_BY_USER, false);
    }

    public static boolean getWifiChgByUser(Context context) {
        return SmartModeSharepref.getBooleanValue(context, KEY_WIFI_CHG_BY_USER, false);
    }

    public static boolean getGpsChgByUser(Context context) {
        return SmartModeSharepref.getBooleanValue(context, KEY_GPS_CHG_BY_USER, false);
    }

    public static boolean getMobileDataChgByUser(Context context) {
        return SmartModeSharepref.getBooleanValue(context,
                KEY_MOBILE_DATA_CHG_BY_USER, false);
    }

    public static boolean getWifiAPChgByUser(Context context) {
        return SmartModeSharepref.getBooleanValue(context, KEY_WIFI_AP_CHG_BY_USER, false);
    }

    public static boolean getNfcChgByUser(Context context) {
        return SmartModeSharepref.getBooleanValue(context, KEY_NFC_CHG_BY_USER, false);
    }

    public static boolean getBrightnessModeChgByUser(Context context) {
        return SmartModeSharepref.getBooleanValue(context,
                KEY_BRIGHTNESS_MODE_CHG_BY_USER, false);
    }

    public static boolean getBrightnessChgByUser(Context context) {
        return SmartModeSharepref.getBooleanValue(context,
                KEY_BRIGHTNESS_CHG_BY_USER, false);
    }

    public static boolean isNfcSupport(Context context) {
        return context.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_NFC);
    }

    public static void setSPScreenOffTimeState(Context context, boolean state) {
        SmartModeSharepref.insertXML(context, KEY_SCREEN_OFF_TIME_STATE, state);
    }

    // power-save screen (issue 6): the auto close switch, Settings.System power_save_auto_off_switch (user 0)
    public static int getPowerSaveAutoOffSwitchState(Context context) {
        return Settings.System.getIntForUser(context.getContentResolver(), "power_save_auto_off_switch", 0, 0);
    }

    public static void setPowerSaveAutoOffSwitchState(Context context, int state) {
        Settings.System.putIntForUser(context.getContentResolver(), "power_save_auto_off_switch", state, 0);
    }
}
