/*
 * Reads and switches device settings and radios (Bluetooth, Wi-Fi, hotspot, location, mobile data,
 * NFC, airplane mode, brightness and screen-off timeout) through one process-wide instance, and
 * uses them to enter and leave a power-save mode. On entry, setCmccPowerSaveModeLocked records
 * each item's current state with SmartModeSharepref, turns off the items that are on, and may
 * lower the backlight. On exit it reads those records back and turns on what was on, unless a
 * user-change check or airplane mode blocks that item. A HardwareStateObserver built with this
 * instance is told which Bluetooth, Wi-Fi and mobile-data transitions to expect, and the mode
 * method calls its wait methods only after all toggles are requested. Brightness and screen-off
 * timeout are saved and restored the same way, under fixed preference keys shared by the entry and
 * exit paths.
 */
package com.coloros.powermanager.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.TetheringManager;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.IWindowManager;

import com.coloros.powermanager.data.SmartModeSharepref;
import com.coloros.powermanager.fuelgaue.HardwareStateObserver;
import com.coloros.util.FeatureOption;
import com.coloros.util.OppoLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Process-wide singleton whose three instance fields are fixed at construction. Most other state
 * lives in system settings and SmartModeSharepref entries, which are written on entry and read
 * back on exit.
 */
public class StatusUtils {
    private static final String TAG = "StatusUtils";
    /**
     * System-settings key that receives the secure LOCATION_MODE value read at entry, just before
     * location is switched off.
     */
    private static final String LOCATION_MODE_BACKUP = "location_mode_backup";

    /**
     * Screen-off timeout in milliseconds (30000 is 30 seconds), used as the default when reading
     * and when restoring with no backup.
     */
    public static final long DEFAULT_SCREEN_OFF_TIME_VALUE = 30000;
    /**
     * Fallback maximum brightness, used when PowerManager reports a negative maximum.
     */
    public final static int BRIGHTNESS_COUNT = 255;

    /**
     * Null when the device has no Bluetooth adapter; each Bluetooth method checks this and falls
     * back to off, false or -1.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private static StatusUtils sStatusUtils = null;
    /**
     * May be null; the getters then report false or -1, and the setters log and return or return
     * false.
     */
    private WifiManager  mWifiManager;
    /**
     * Receives this instance at construction; the power-save method raises its expectation flags
     * before toggling and calls its wait methods afterwards.
     */
    private HardwareStateObserver mStateObs;

    private StatusUtils(Context context){
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The adapter and Wi-Fi manager are already assigned when this instance is handed to the
        // observer.
        mStateObs = new HardwareStateObserver(context,this);
    }

    /**
     * Lazily creates the single instance under the class lock, so only the context of the first
     * call is used and later contexts are ignored.
     */
    public synchronized static StatusUtils getInstance(Context context){
        if (sStatusUtils == null){
            sStatusUtils = new StatusUtils(context);
        }
        return sStatusUtils;
    }

    /**
     * Callers pass true to enter power save and false to leave it. Each radio toggle is preceded
     * by a matching expectation flag on the observer, and that flag is lowered again if the toggle
     * returns false, so waits are requested only for changes that were actually sent. The three
     * change flags record which waits are needed once every toggle has been issued.
     */
    public void setCmccPowerSaveModeLocked(Context context, boolean enabled){
        OppoLog.d(TAG, "setCmccPowerSaveModeLocked: in.  enable=" + enabled
                + ", thread id=" + Thread.currentThread().getId());

        boolean mobileDataChange = false;
        boolean bluetoothChange = false;
        boolean wifiChange = false;
        boolean nfcEnabled = false;

        // On exit, the observer's power-save flag is cleared before any restore. On entry it is
        // set only at the very end, after the waits.
        if (!enabled) {
            mStateObs.setPowerSaveEnable(enabled);
        }

        // Brightness is handled on both paths with level 0, which targets one tenth of the maximum
        // brightness; see setLcdBacklight.
        setLcdBacklight(context, enabled, 0);
        if (enabled) {
            // Backup and turn off bluetooth
            boolean bluetoothEnabled = getBluetoothEnable();
            // The backup is written whether or not Bluetooth is on, so a true left over from an
            // earlier session is overwritten with false.
            SmartModeSharepref.insertXML(context,
                    "backup_bluetooth_state", bluetoothEnabled);

            if (bluetoothEnabled) {
                bluetoothChange = true;
                // The wait flag is raised before disable is requested and lowered again when
                // setBluetoothEnable returns false (no adapter), keeping bluetoothChange and the
                // flag in step.
                mStateObs.setWaitBtOff(true);
                if (!setBluetoothEnable(false)) {
                    bluetoothChange = false;
                    mStateObs.setWaitBtOff(false);
                }
            }

            // When isBusinessCustom() is true, Wi-Fi, location and mobile data are neither backed
            // up nor touched, and the exit path skips their restore in the same way.
            if (!FeatureOption.isBusinessCustom()) {
                // Backup and turn off wifi
                boolean wifiEnabled = getWifiEnable(context);
                SmartModeSharepref.insertXML(context,
                        "backup_wifi_state", wifiEnabled);
                if (wifiEnabled) {
                    wifiChange = true;
                    mStateObs.setWaitWifiOff(true);
                    if (!setWifiEnable(context,false)) {
                        wifiChange = false;
                        mStateObs.setWaitWifiOff(false);
                    }
                }

                // Backup and turn off gps
                boolean gpsEnabled = getGpsEnable(context);
                SmartModeSharepref.insertXML(context,
                        "backup_gps_state", gpsEnabled);
                // Only high-accuracy mode counts as enabled (see getGpsEnable), so lower location
                // modes are neither saved here nor switched off.
                if (gpsEnabled) {
                    // Keep the current location mode before turning gps off
                    int mode = Settings.Secure.getInt(context.getContentResolver(),
                            Settings.Secure.LOCATION_MODE,
                            Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
                    // Because gpsEnabled holds, this mode was high accuracy when getGpsEnable read
                    // it.
                    Settings.System.putInt(context.getContentResolver(),LOCATION_MODE_BACKUP,mode);
                    setGpsEnable(context,false);
                }

                // Backup and turn off mobile data
                boolean mobileDataEnabled = getMobileDataEnable(context);
                // getMobileDataEnable reports false in airplane mode, so data is then recorded as
                // off and not turned off here.
                SmartModeSharepref.insertXML(context,
                        "backup_mobile_data_state", mobileDataEnabled);
                if (mobileDataEnabled) {
                    mobileDataChange = true;
                    mStateObs.setWaitMobileDataOff(true);
                    if (!setMobileDataEnable(context, false)) {
                        mobileDataChange = false;
                        mStateObs.setWaitMobileDataOff(false);
                    }
                }

                OppoLog.d(TAG, "setCmccPowerSaveModeLocked: backupStatus: gpsEnabled = "+ gpsEnabled
                        + ", wifiEnabled = " + wifiEnabled
                        + ", mobileDataEnabled = " + mobileDataEnabled);
            }

            // Backup and turn off wifi hot
            boolean wifiApEnabled = getWifiAPEnable(context);
            // Hotspot and NFC are backed up and switched off regardless of the business-custom
            // check.
            SmartModeSharepref.insertXML(context,
                    "backup_wifi_hot_state", wifiApEnabled);
            if (wifiApEnabled) {
                // Stopping the hotspot can turn Wi-Fi on again through wifi_saved_state when the
                // system is not in power save mode; see setWifiAPEnable.
                setWifiAPEnable(context, false);
            }

            // Backup and turn off nfc
            if (Utils.isNfcSupport(context)) {
                nfcEnabled = getNfcEnable(context);
                SmartModeSharepref.insertXML(context,
                        "backup_nfc_state", nfcEnabled);
                if (nfcEnabled) {
                    setNfcEnable(context, false);
                }
            }

            mStateObs.resetstatus();

            OppoLog.d(TAG, "setCmccPowerSaveModeLocked: backupStatus: wifiApEnabled = "
                    + wifiApEnabled + ", btEnabled = " + bluetoothEnabled
                    + ", nfcEnabled = " + nfcEnabled);

        } else {
            // exit power save mode

            boolean isAirplaneModeOn = isAirplaneModeOn(context);

            // restore bluetooth
            if (!Utils.getBtChgByUser(context) && !isAirplaneModeOn) {

                boolean backupBluetoothState = SmartModeSharepref.
                        getBooleanValue(context, "backup_bluetooth_state",
                        false);

                if (backupBluetoothState) {
                    bluetoothChange = true;
                    mStateObs.setWaitBtOn(true);
                    // backupBluetoothState is always true here, so this requests enable; the wait
                    // flag is dropped again if there is no adapter.
                    if (!setBluetoothEnable(backupBluetoothState)) {
                        bluetoothChange = false;
                        mStateObs.setWaitBtOn(false);
                    }
                }
            }

            if (!FeatureOption.isBusinessCustom()) {
                // restore wifi
                if (!Utils.getWifiChgByUser(context) && !isAirplaneModeOn) {

                    boolean backupWifiState = SmartModeSharepref.
                            getBooleanValue(context, "backup_wifi_state", false);
                    if (backupWifiState) {
                        wifiChange = true;
                        mStateObs.setWaitWifiOn(true);
                        if (!setWifiEnable(context, backupWifiState)) {
                            wifiChange = false;
                            mStateObs.setWaitWifiOn(false);
                        }
                    }
                }

                // restore gps
                if (!Utils.getGpsChgByUser(context)){
                    boolean backupGpsStatus = SmartModeSharepref.
                            getBooleanValue(context, "backup_gps_state", false);
                    if(backupGpsStatus) {
                        setGpsEnable(context, backupGpsStatus);
                    }
                }

                // restore mobile data
                if (!Utils.getMobileDataChgByUser(context) && !isAirplaneModeOn) {
                    boolean backupMobileDataEnabled = SmartModeSharepref.
                            getBooleanValue(context,
                                    "backup_mobile_data_state", false);
                    if (backupMobileDataEnabled) {
                        mobileDataChange = true;
                        mStateObs.setWaitMobileDataOn(true);
                        if (!setMobileDataEnable(context, backupMobileDataEnabled)) {
                            mobileDataChange = false;
                            mStateObs.setWaitMobileDataOn(false);
                        }
                    }
                }
            }

            // restore wifi hot
            if (!Utils.getWifiAPChgByUser(context) && !isAirplaneModeOn) {
                boolean backupWifiApEnabled = SmartModeSharepref.
                        getBooleanValue(context, "backup_wifi_hot_state", false);
                if (backupWifiApEnabled) {
                    setWifiAPEnable(context, backupWifiApEnabled);
                }
            }

            // restore nfc
            if(Utils.isNfcSupport(context)){
                if (!Utils.getNfcChgByUser(context) && !isAirplaneModeOn) {
                    boolean backupNfcState = SmartModeSharepref.
                            getBooleanValue(context, "backup_nfc_state", false);
                    if (backupNfcState) {
                        setNfcEnable(context, backupNfcState);
                    }
                }
            }
        }

        // Waits start only after every toggle or restore has been requested. Bluetooth uses a wait
        // for each direction, while Wi-Fi and mobile data each use one wait for both directions.
        if (bluetoothChange) {
            if (enabled) {
                mStateObs.waitForBtOff();
            } else {
                mStateObs.waitForBtOn();
            }
        }

        if (wifiChange) {
            mStateObs.waitForWifi();
        }

        if (mobileDataChange) {
            mStateObs.waitForMobileData();
        }

        if (enabled) {
            mStateObs.setPowerSaveEnable(enabled);
        }

        OppoLog.d(TAG, "setCmccPowerSaveModeLocked: exit");
    }

    /**
     * True only for LOCATION_MODE_HIGH_ACCURACY. An unset setting reads as LOCATION_MODE_OFF, and
     * battery-saving or sensors-only modes read as false.
     */
    public boolean getGpsEnable(Context context){
        boolean result = false;
        ContentResolver resolver = context.getContentResolver();
        int mode = Settings.Secure.getInt(
                resolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        result = (mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        OppoLog.i(TAG,"getGpsEnable" + (" enable=" + result));
        return result;
    }

    public void setGpsEnable(Context context, boolean enable){
        // Enabling always writes high accuracy and disabling writes off, so whatever mode was set
        // before is replaced.
        int mode = (enable==true?Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:Settings.Secure.LOCATION_MODE_OFF);
        Settings.Secure.putInt(context.getContentResolver(),
                Settings.Secure.LOCATION_MODE, mode);
        OppoLog.d(TAG, "setGpsEnable: enable = " + enable);
    }

    public boolean getWifiAPEnable(Context context){
        return mWifiManager != null ? mWifiManager.isWifiApEnabled():false;
    }

    /**
     * Starting the hotspot first switches Wi-Fi off and, if Wi-Fi was on or coming on, writes 1 to
     * the global wifi_saved_state; stopping the hotspot reads that value back. Example: with Wi-Fi
     * ENABLED, enable=true turns Wi-Fi off, saves 1 and starts tethering. A later enable=false
     * stops tethering, finds 1 and, outside power save, turns Wi-Fi on and resets the value to 0.
     */
    public void setWifiAPEnable(Context context, boolean enable){
        if (mWifiManager == null) {
            OppoLog.d(TAG, "setWifiAPEnable: mWifiManager is null!!! do nothing!!!");
            return;
        }

        int nowWifiState = mWifiManager.getWifiState();
        // Wi-Fi in the DISABLING or UNKNOWN state is left alone. DISABLED still gets the off call
        // but saves no state.
        if (enable && (nowWifiState == WifiManager.WIFI_STATE_ENABLING
                || nowWifiState == WifiManager.WIFI_STATE_ENABLED
                || nowWifiState == WifiManager.WIFI_STATE_DISABLED)) {

            mWifiManager.setWifiEnabled(false);
            if (nowWifiState != WifiManager.WIFI_STATE_DISABLED) {
                Settings.Global.putInt(context.getContentResolver(),
                        "wifi_saved_state", 1);
            }
        }

        OppoLog.d(TAG, "setWifiAPEnable: enable=" + enable);
        // Tethering starts on the main executor with an empty callback, so this method does not
        // observe whether the start succeeds.
        TetheringManager tetheringManager = context.getSystemService(TetheringManager.class);
        if (enable) {
            tetheringManager.startTethering(TetheringManager.TETHERING_WIFI, context.getMainExecutor(),
                    new TetheringManager.StartTetheringCallback() {});
        } else {
            tetheringManager.stopTethering(TetheringManager.TETHERING_WIFI);
        }

        if (!enable) {
            boolean enableWifi = false;
            // A missing WIFI_SAVED_STATE counts as 0, leaving Wi-Fi off. In power save Wi-Fi stays
            // off too, and the saved state is kept for a stop after power save.
            try {
                enableWifi = Settings.Global.getInt(context.getContentResolver(),
                        "wifi_saved_state") == 1;
            } catch (Settings.SettingNotFoundException e) {
            }

            if (enableWifi && !context.getSystemService(PowerManager.class).isPowerSaveMode()) {
                // Resetting to 0 right after turning Wi-Fi on keeps a second stop from turning it
                // on again.
                mWifiManager.setWifiEnabled(true);
                Settings.Global.putInt(context.getContentResolver(),
                        "wifi_saved_state", 0);
            }
        }
    }

    @SuppressLint("WrongConstant")
    public int getBluetoothState(){
        int state = -1;
        if (mBluetoothAdapter != null) {
            state = mBluetoothAdapter.getState();
        } else {
            OppoLog.d(TAG, "getBluetoothState: bluetoothAdapter is null!!! return -1!!!");
        }
        return state;
    }

    /**
     * Returns at once for STATE_ON or STATE_OFF. For a turning-on or turning-off state it raises
     * the observer's wait flag and calls waitForBtOnOff before reading isEnabled, so a caller can
     * be held up by the observer here.
     */
    public boolean getBluetoothEnable(){
        boolean enable =false;
        int state = getBluetoothState();

        if (BluetoothAdapter.STATE_ON == state){
            enable = true;
        } else if (BluetoothAdapter.STATE_OFF == state || -1 == state){
            enable = false;
        } else {
            // Bluetooth is in a transitional state, wait until it settles
            mStateObs.setWaitBtOnOff(true);
            mStateObs.waitForBtOnOff();
            if (mBluetoothAdapter != null) {
                enable = mBluetoothAdapter.isEnabled();
            } else {
                OppoLog.d(TAG, "getBluetoothEnable: bluetoothAdapter is null!!! return false!!!");
            }
        }
        return enable;
    }

    /**
     * Returns true whenever an adapter exists. The result of enable or disable is not checked, so
     * true only means the request was made.
     */
    public boolean setBluetoothEnable(boolean enable){
        boolean result = false;
        if (mBluetoothAdapter != null) {
            result = true;
            if (enable) {
                mBluetoothAdapter.enable();
            } else {
                mBluetoothAdapter.disable();
            }
            OppoLog.d(TAG, "setBluetoothEnable: enable = " + enable);
        } else {
            OppoLog.d(TAG, "setBluetoothEnable: bluetoothAdapter is null!!! do nothing!!!");
        }
        return result;
    }

    /**
     * Support is judged by whether a default adapter exists; the power-save path uses
     * Utils.isNfcSupport instead.
     */
    public boolean isNfcSupported(Context context){
         return NfcAdapter.getDefaultAdapter(context) != null;
    }

    /**
     * False when the NFC service or its adapter is absent, so an unsupported device reads as off.
     */
    public boolean getNfcEnable(Context context){
        final NfcManager manager = (NfcManager)context.getSystemService(Context.NFC_SERVICE);
        if (manager != null) {
            final NfcAdapter adapter = manager.getDefaultAdapter();
            if (adapter != null) {
                return adapter.isEnabled();
            }
        }
        return false;
    }

    /**
     * Does nothing, and logs nothing, when the service or adapter is absent.
     */
    public void setNfcEnable(Context context, boolean enable){
        final NfcManager manager = (NfcManager)context.getSystemService(Context.NFC_SERVICE);
        if (manager != null) {
            final NfcAdapter adapter = manager.getDefaultAdapter();
            if (adapter != null) {
                if (enable) {
                    adapter.enable();
                } else {
                    adapter.disable();
                }
                OppoLog.d(TAG, "setNfcEnable: enable=" + enable);
            }
        }
    }

    public boolean getWifiEnable(Context context){
        return mWifiManager != null ? mWifiManager.isWifiEnabled():false;
    }

    /**
     * -1 marks a missing Wi-Fi manager; otherwise the value is one of the WifiManager WIFI_STATE
     * constants.
     */
    public int getWifiState(Context context){
        return mWifiManager!=null?mWifiManager.getWifiState():-1;
    }

    /**
     * As with setBluetoothEnable, true only means a manager existed and the request was sent; the
     * return value of setWifiEnabled is ignored.
     */
    public boolean setWifiEnable(Context context, boolean enable){
        boolean result = false;
        if (mWifiManager != null) {
            result = true;
            OppoLog.d(TAG, "setWifiEnable: enable = " + enable);
            mWifiManager.setWifiEnabled(enable);
        }
        return result;
    }

    /**
     * In airplane mode this returns false without asking TelephonyManager.
     */
    public boolean getMobileDataEnable(Context context){
        TelephonyManager telephonyManager = TelephonyManager.from(context);
        return !isAirplaneModeOn(context) ? telephonyManager.getDataEnabled() : false;
    }

    /**
     * Refuses while airplane mode is on and returns false, which the power-save path treats as
     * nothing to wait for.
     */
    public boolean setMobileDataEnable(Context context, boolean enable) {
        TelephonyManager telephonyManager = TelephonyManager.from(context);
        boolean isAirplaneModeOn = isAirplaneModeOn(context);

        boolean result = false;
        if (!isAirplaneModeOn) {
            result = true;
            telephonyManager.setDataEnabled(enable);
            OppoLog.d(TAG, "setMobileDataEnable: enable = " + enable);
        }
        return result;
    }

    /**
     * A missing setting reads as 0, meaning off; any non-zero value means on.
     */
    public boolean isAirplaneModeOn(Context context){
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Writes the global setting, then broadcasts ACTION_AIRPLANE_MODE_CHANGED with a boolean state
     * extra to all users. Only receivers holding the given permission get the broadcast.
     */
    public void setAirplaneModeEnable(Context context, boolean enable){
        Settings.Global.putInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, enable ? 1 : 0);
        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intent.putExtra("state", enable);
        context.sendBroadcastAsUser(intent, UserHandle.ALL,
                "oppo.permission.OPPO_COMPONENT_SAFE");

        OppoLog.d(TAG, "setAirplaneModeEnable " + enable);
    }

    /**
     * An unset mode reads as 0, which is SCREEN_BRIGHTNESS_MODE_MANUAL.
     */
    public int getBrightnessMode(Context context){
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
    }

    public void setBrightnessMode(Context context, int mode){
        Settings.System.putInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
    }

    /**
     * Reads the stored manual brightness, 0 when unset; this can differ from the panel level
     * returned by getLcdBrightness.
     */
    public int getManualBrightnessValue(Context context){
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
    }

    public void setBrightnessValue(Context context, int value){
        OppoLog.d(TAG, "setBrightnessValue: value=" + value);
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, value);
    }

    /**
     * Reads the panel backlight level from sysfs. It falls back to the stored SCREEN_BRIGHTNESS
     * setting when the file cannot be read, the first line is missing, the text does not parse, or
     * the value is 0 or below. Example: a file holding 120 gives 120, while a file holding 0 gives
     * the setting.
     */
    private int getLcdBrightness(Context context) {
        File file = new File("/sys/class/leds/lcd-backlight","brightness");
        BufferedReader bufferedReader = null;
        String line = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(
                             file), "UTF-8"));
            line = bufferedReader.readLine();
        } catch (FileNotFoundException e) {
            OppoLog.e(TAG, "getLcdBrightness: Could not open /sys/class/leds/lcd-backlight/brightness");
        } catch (IOException e) {
            OppoLog.e(TAG, "getLcdBrightness: Could not read /sys/class/leds/lcd-backlight/brightness");
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }
        }

        int brightness = 0;
        if (line != null) {
            try {
                brightness = Integer.parseInt(line);
            } catch (NumberFormatException e) {
                // -1 forces the settings fallback in the check below.
                brightness = -1;
                OppoLog.e(TAG, "getLcdBrightness: NumberFormatException");
            }
        } else {
            brightness = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, 0);
            OppoLog.e(TAG, "getLcdBrightness: null == line, get from SettingProvider. brightness="
                    + brightness);
            // Returns early, so the check for zero or below and the final log are skipped.
            return brightness;
        }

        if (brightness <= 0) {
            brightness = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, 0);
            OppoLog.e(TAG, "getLcdBrightness: get from SettingProvider. brightness="
                    + brightness);
        }

        OppoLog.d(TAG, "getLcdBrightness: brightness=" + brightness);
        return brightness;
    }

    /**
     * A negative maximum from PowerManager falls back to BRIGHTNESS_COUNT, which is 255.
     */
    private int getMaximumScreenBrightnessSetting(Context context) {
        PowerManager pm = (android.os.PowerManager)context.getSystemService(Context.POWER_SERVICE);
        int maxBrightness = pm.getMaximumScreenBrightnessSetting();
        if (maxBrightness < 0) {
            maxBrightness = BRIGHTNESS_COUNT;
        }
        OppoLog.d(TAG, "getMaximumScreenBrightnessSetting: maxBrightness=" + maxBrightness);
        return maxBrightness;
    }

    /**
     * On entry, targets (powerSaveLevel + 1) tenths of the maximum brightness and lowers
     * brightness to that target only when neither the panel level nor the manual setting is
     * already below it; the mode and manual value are saved either way. On exit, restores from the
     * saved values, subject to the user-change checks.
     */
    private void setLcdBacklight(Context context, boolean enter, int powerSaveLevel) {
        // Set lcd brightness
        int defaultVal = (int) (((float) (powerSaveLevel + 1) / 10) * getMaximumScreenBrightnessSetting(context));
        if (enter) {
            int nowBrightnessMode = getBrightnessMode(context);
            int nowBrightness = getLcdBrightness(context);
            int manualBrightness = getManualBrightnessValue(context);

            // miniVal ends as the smallest of defaultVal, the panel level and the manual value.
            // Example with defaultVal 25: panel 100 and manual 80 give 25, which equals
            // defaultVal, so brightness is set to 25. Panel 10 gives 10, so the value is left
            // unchanged.
            int miniVal = (defaultVal > nowBrightness) ? nowBrightness : defaultVal;
            miniVal = miniVal > manualBrightness ? manualBrightness : miniVal;

            // The exit branch reads back the mode and value keys written here.
            SmartModeSharepref.insertXML(context,
                    "screen_lightness_mode", nowBrightnessMode);
            SmartModeSharepref.insertXML(context,
                    "screen_lightness_value", manualBrightness);
            SmartModeSharepref.insertXML(context,
                    "brightness_set_in_low_power", miniVal);

            OppoLog.d(TAG, "setLcdBacklight: nowBrightnessMode=" + nowBrightnessMode
                    + ", nowBrightness=" + nowBrightness
                    + ", manualBrightness=" + manualBrightness
                    + ", miniVal=" + miniVal);

            if (nowBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) { // manual mode
                if (miniVal == defaultVal) {
                    setBrightnessValue(context, miniVal);
                }
            } else { // any other mode: switch to manual
                if (miniVal == defaultVal) {
                    setBrightnessValue(context, miniVal);
                }

                // Automatic mode is switched to manual even when the value is left unchanged.
                setBrightnessMode(context, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
        } else {
            // With no saved entries both reads return 0, which the non-animation branch then
            // writes back as manual mode and brightness 0.
            int iDefault = 0;

            int backupBrightnessMode = SmartModeSharepref.getIntValue(context,
                    "screen_lightness_mode", iDefault);
            int backupManualBrightness = SmartModeSharepref.getIntValue(context,
                    "screen_lightness_value", iDefault);

            int nowBrightnessMode = getBrightnessMode(context);
            PackageManager packageManager = context.getPackageManager();
            final boolean hasFeatureAnimation =
                    packageManager.hasSystemFeature("oppo.autobrightctl.animation.support");
            OppoLog.d(TAG, "setLcdBacklight: backupBrightnessMode=" + backupBrightnessMode
                    + ", backup manual Brightness=" + backupManualBrightness
                    + ", defaultVal=" + defaultVal
                    + ", nowBrightnessMode=" + nowBrightnessMode
                    + ", hasFeatureAnimation=" + hasFeatureAnimation);

            // Without the animation feature, the mode and the value are each restored on their own
            // unless the matching user-change check is set.
            if (!hasFeatureAnimation) { // Restore both mode and value
                if (!Utils.getBrightnessModeChgByUser(context)) {
                    setBrightnessMode(context, backupBrightnessMode);
                    OppoLog.d(TAG, "setLcdBacklight: restore brightness mode to " + backupBrightnessMode);
                }

                if (!Utils.getBrightnessChgByUser(context)) {
                    setBrightnessValue(context, backupManualBrightness);
                    OppoLog.d(TAG, "setLcdBacklight: restore manual brightness to "
                            + backupManualBrightness);
                }
            } else {
                // With the animation feature, nothing is restored unless the current mode is
                // manual and the mode check is clear. A manual backup restores only the value, and
                // only if it exceeds defaultVal; any other backed-up mode restores only the mode.
                // Example with defaultVal 25: a manual backup of 80 restores 80, while a backup of
                // 20 leaves brightness as it is.
                if (!Utils.getBrightnessModeChgByUser(context)) {
                    if (nowBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                        if (backupBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                            if (!Utils.getBrightnessChgByUser(context)) {
                                if (backupManualBrightness > defaultVal) {
                                    setBrightnessValue(context, backupManualBrightness);
                                    OppoLog.d(TAG, "setLcdBacklight: restore manual brightness to "
                                            + backupManualBrightness);
                                }
                            }
                        } else {
                            setBrightnessMode(context, backupBrightnessMode);
                            OppoLog.d(TAG, "setLcdBacklight: restore brightness mode to " + backupBrightnessMode);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads SCREEN_OFF_TIMEOUT in milliseconds, falling back to 30000 when unset.
     */
    public long getScreenOffTimeValue(Context context){
        return Settings.System.getLong(context.getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT,  DEFAULT_SCREEN_OFF_TIME_VALUE);
    }

    /**
     * Sets the screen off timeout.
     * @param context
     * @param time
     */
    public void setScreenOffTimeValue(Context context, long time){
        Settings.System.putLong(context.getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT,  time);
    }

    /**
     * Saves or restores the screen off timeout when the switch changes.
     * @param context
     * @param switchState
     */
    public void setScreenOffTimeSwitchOn(Context context, boolean switchState){

        // Example: a timeout of 60000 is backed up and lowered to 30000, and switching off while
        // it is still 30000 restores 60000. If the value changed meanwhile, or the original was
        // 30000 or less, nothing is restored.
        Utils.setSPScreenOffTimeState(context, switchState);
        if (switchState) { //when switch on, backup screen off time and reset screen off time to 30s.
            // The backup is taken even when no cap is needed, overwriting any earlier backup.
            backupScreenOffTime(context);
            long offTime = getScreenOffTimeValue(context);
            if (offTime > 30000) {
                setScreenOffTimeValue(context, 30000);
            }
        } else { //when switch off, need to restore screen off time.
            if (getScreenOffTimeValue(context) == 30000 &&
                    SmartModeSharepref.getLongValue(context, "screen_off_time_value", 30000) > 30000 ) {
                restoreScreenOffTime(context);
            }
        }
    }


    private void backupScreenOffTime(Context context) {
        SmartModeSharepref.insertXML(context,
                "screen_off_time_value", getScreenOffTimeValue(context));
    }

    private void restoreScreenOffTime(Context context) {
        // Without a backup, the timeout is set to DEFAULT_SCREEN_OFF_TIME_VALUE.
        long time = SmartModeSharepref.getLongValue(context, "screen_off_time_value", DEFAULT_SCREEN_OFF_TIME_VALUE);
        setScreenOffTimeValue(context, time);
    }


    /**
     * Sets the window manager animation scales at indices 0 and 1 to 0 when closing and to 1.0
     * otherwise; a RemoteException is caught and ignored.
     */
    private void setAnimationClose(boolean close) {
        IWindowManager wm = IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
        try {
            if(close) {
                wm.setAnimationScale(0, 0.0f);
                wm.setAnimationScale(1, 0.0f);
            } else {
                wm.setAnimationScale(0, 1.0f);
                wm.setAnimationScale(1, 1.0f);
            }
        } catch (RemoteException e) {
        }
    }
}
