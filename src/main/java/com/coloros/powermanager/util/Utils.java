package com.coloros.powermanager.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Process;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;

import com.android.internal.os.BatterySipper;
import com.coloros.powermanager.data.SmartModeSharepref;
import com.coloros.powermanager.fuelgaue.FakeUid;

import java.util.ArrayList;
import java.util.List;

/**
 * Power-manager helpers shared by the screens, the services and the radio switches.
 */
public class Utils {
    // Google network countdown: the time the 30-hour GMS network countdown started,
    // kept in the app's store; 0 means it has not started.
    private static final String KEY_GOOGLE_NETWORK_DELAY_START_TIME = "google_network_delay_start_time";

    public static long getGoogleNetworkDelayStartTime(Context context) {
        return SmartModeSharepref.getLongValue(context, KEY_GOOGLE_NETWORK_DELAY_START_TIME, 0);
    }

    public static void setGoogleNetworkDelayStartTime(Context context, long startTime) {
        SmartModeSharepref.insertXML(context, KEY_GOOGLE_NETWORK_DELAY_START_TIME, startTime);
    }

    // Guard-elf service and CMCC power save: which switches the user changed while power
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
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
    }

    public static void setSPScreenOffTimeState(Context context, boolean state) {
        SmartModeSharepref.insertXML(context, KEY_SCREEN_OFF_TIME_STATE, state);
    }

    // power-save screen: the auto close switch, Settings.System power_save_auto_off_switch (user 0)
    public static int getPowerSaveAutoOffSwitchState(Context context) {
        return Settings.System.getIntForUser(context.getContentResolver(), "power_save_auto_off_switch", 0, 0);
    }

    public static void setPowerSaveAutoOffSwitchState(Context context, int state) {
        Settings.System.putIntForUser(context.getContentResolver(), "power_save_auto_off_switch", state, 0);
    }

    // Battery usage screens: the BatterySipper helpers of PreferenceFragment1.
    private static final String PROCESS_DEX2OAT = "dex2oat";

    /**
     * Sippers of one app that the stats split over shared gids, isolated system uids and the like
     * are joined under the app's real uid; a uid that no sipper had gets a FakeUid.
     */
    public static List<BatterySipper> getCoalescedUsageList(List<BatterySipper> sippers) {
        SparseArray<BatterySipper> uidList = new SparseArray<>();
        ArrayList<BatterySipper> results = new ArrayList<>();
        for (BatterySipper sipper : sippers) {
            if (sipper.getUid() > 0) {
                int realUid = sipper.getUid();
                if (UserHandle.getAppIdFromSharedAppGid(realUid) > 0) {
                    realUid = UserHandle.getUid(UserHandle.USER_SYSTEM,
                            UserHandle.getAppIdFromSharedAppGid(realUid));
                }
                int appId = UserHandle.getAppId(realUid);
                if (appId >= Process.SYSTEM_UID && appId < Process.FIRST_APPLICATION_UID
                        && !"mediaserver".equals(sipper.packageWithHighestDrain)) {
                    realUid = Process.SYSTEM_UID;
                }
                if (realUid != sipper.getUid()) {
                    BatterySipper newSipper = new BatterySipper(sipper.drainType, new FakeUid(realUid), 0);
                    newSipper.add(sipper);
                    newSipper.packageWithHighestDrain = sipper.packageWithHighestDrain;
                    newSipper.mPackages = sipper.mPackages;
                    sipper = newSipper;
                }
                BatterySipper existing = uidList.get(realUid);
                if (existing == null) {
                    uidList.put(realUid, sipper);
                } else {
                    existing.add(sipper);
                    if (existing.packageWithHighestDrain == null) {
                        existing.packageWithHighestDrain = sipper.packageWithHighestDrain;
                    }
                }
            } else {
                results.add(sipper);
            }
        }
        for (int i = 0; i < uidList.size(); i++) {
            results.add(uidList.valueAt(i));
        }
        return results;
    }

    /**
     * The power of every sipper that can be shown, in mAh; NaN and negative figures count nothing.
     */
    public static double calcTotalPower(List<BatterySipper> usageList, Context context) {
        double totalPower = 0;
        for (BatterySipper sipper : usageList) {
            if (sipper.totalSmearedPowerMah > 0 && !(sipper.drainType == BatterySipper.DrainType.APP
                    && ignoreDisplay(sipper))) {
                totalPower += sipper.totalSmearedPowerMah;
            }
        }
        return totalPower;
    }

    /**
     * The package the sipper stands for: the stats' own pick when it is one of the uid's
     * packages, else the uid's first package, else the stats' pick (a process name).
     */
    public static String getDefaultPackageName(Context context, BatterySipper sipper) {
        String[] packages = context.getPackageManager().getPackagesForUid(sipper.getUid());
        if (packages == null || packages.length == 0) {
            return sipper.packageWithHighestDrain;
        }
        for (String packageName : packages) {
            if (packageName.equals(sipper.packageWithHighestDrain)) {
                return packageName;
            }
        }
        return packages[0];
    }

    /**
     * A disabled app is still listed when the system froze it until its next use, not the user.
     */
    public static boolean isOppoDisable(ApplicationInfo ai, PackageManager pm) {
        try {
            return pm.getApplicationEnabledSetting(ai.packageName)
                    == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Drops the characters a label cannot show: controls, replacement and format characters.
     */
    public static String deleteMessyCode(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            int type = Character.getType(c);
            if (c != '\uFFFD' && type != Character.CONTROL && type != Character.FORMAT
                    && type != Character.UNASSIGNED && type != Character.PRIVATE_USE) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * A row needs a readable name: not empty, not bare digits (a uid), not a pseudo name such as
     * "*wakelock*", and not a compiler process such as dex2oat, which is counted on its own.
     */
    public static boolean isNameValid(String name, BatterySipper sipper) {
        if (TextUtils.isEmpty(name) || TextUtils.isDigitsOnly(name) || name.startsWith("*")) {
            return false;
        }
        return !PROCESS_DEX2OAT.equals(name);
    }

    /**
     * App sippers without a package name to show are hidden.
     */
    public static boolean ignoreDisplay(BatterySipper sipper) {
        return TextUtils.isEmpty(sipper.packageWithHighestDrain)
                || sipper.packageWithHighestDrain.startsWith("*");
    }

    // Frame-rate jank detection: the battery level for its report.
    /**
     * Returns the battery level in percent from the sticky battery broadcast, or 0 when there is
     * none yet.
     */
    public static int getBatteryLevelNow(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return 0;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        return scale > 0 ? level * 100 / scale : 0;
    }
}
