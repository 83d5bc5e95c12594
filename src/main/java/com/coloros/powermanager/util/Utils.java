package com.coloros.powermanager.util;

/**
 * Power-manager helpers shared by the screens, the services and the radio switches.
 */
public class Utils {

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

    public static boolean getBtChgByUser(android.content.Context context) {
        return com.coloros.powermanager.data.SmartModeSharepref.getBooleanValue(context, KEY_BT_CHG_BY_USER, false);
    }

    public static boolean getWifiChgByUser(android.content.Context context) {
        return com.coloros.powermanager.data.SmartModeSharepref.getBooleanValue(context, KEY_WIFI_CHG_BY_USER, false);
    }

    public static boolean getGpsChgByUser(android.content.Context context) {
        return com.coloros.powermanager.data.SmartModeSharepref.getBooleanValue(context, KEY_GPS_CHG_BY_USER, false);
    }

    public static boolean getMobileDataChgByUser(android.content.Context context) {
        return com.coloros.powermanager.data.SmartModeSharepref.getBooleanValue(context,
                KEY_MOBILE_DATA_CHG_BY_USER, false);
    }

    public static boolean getWifiAPChgByUser(android.content.Context context) {
        return com.coloros.powermanager.data.SmartModeSharepref.getBooleanValue(context, KEY_WIFI_AP_CHG_BY_USER, false);
    }

    public static boolean getNfcChgByUser(android.content.Context context) {
        return com.coloros.powermanager.data.SmartModeSharepref.getBooleanValue(context, KEY_NFC_CHG_BY_USER, false);
    }

    public static boolean getBrightnessModeChgByUser(android.content.Context context) {
        return com.coloros.powermanager.data.SmartModeSharepref.getBooleanValue(context,
                KEY_BRIGHTNESS_MODE_CHG_BY_USER, false);
    }

    public static boolean getBrightnessChgByUser(android.content.Context context) {
        return com.coloros.powermanager.data.SmartModeSharepref.getBooleanValue(context,
                KEY_BRIGHTNESS_CHG_BY_USER, false);
    }

    public static boolean isNfcSupport(android.content.Context context) {
        return context.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_NFC);
    }

    public static void setSPScreenOffTimeState(android.content.Context context, boolean state) {
        com.coloros.powermanager.data.SmartModeSharepref.insertXML(context, KEY_SCREEN_OFF_TIME_STATE, state);
    }
}
