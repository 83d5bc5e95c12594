/*
 * Records in SmartModeSharepref which radio, location and brightness settings were turned back on
 * or changed during a power-save session, and lets a caller block until a radio it switched has
 * settled. The broadcast receiver and the settings observer each pass a key to noteUserChange,
 * which writes only while mPowerSaveEnable is set, and then call wakeWaits. A caller first sets a
 * wait flag with the matching setWait method, switches the radio, then calls the matching waitFor
 * method. That method sleeps on mStateChanged and rechecks the state on each signal, and it clears
 * its flags on return. resetstatus sets all eight notes back to false.
 */
package com.coloros.powermanager.fuelgaue;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;

import com.coloros.powermanager.data.SmartModeSharepref;
import com.coloros.powermanager.util.StatusUtils;
import com.coloros.powermanager.util.Utils;
import com.coloros.util.OppoLog;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

/**
 * Watches the radio, location and brightness switches for the CMCC power-save mode.
 * StatusUtils raises a wait flag before it switches a radio and then waits, at most
 * WAIT_TIMEOUT ms, until the radio reaches the state asked for; the state broadcasts wake the
 * wait, and a radio already in that state ends it at once. While power save is on, a switch the user turns on again (or a brightness the user
 * changes) is noted, so that leaving power save does not undo the user's choice.
 */
public class HardwareStateObserver {
    private static final String TAG = "HardwareStateObserver";
    /**
     * Bound for a single waitFor call. waitForWifi and waitForMobileData make two calls when both
     * their flags are set, so they can block for up to 2 × 5000 = 10000 ms.
     */
    private static final long WAIT_TIMEOUT = 5000;
    /**
     * Settings.Global key of the mobile data switch. The observer builds a URI from it and
     * compares each change URI against that.
     */
    private static final String MOBILE_DATA = "mobile_data";
    /**
     * Key of the brightness that power save applied. It is read with -1 as the default, so when
     * nothing is stored, any brightness other than -1 is noted as the user's.
     */
    private static final String BRIGHTNESS_SET_IN_LOW_POWER = "brightness_set_in_low_power";

    private final Context mContext;
    private final StatusUtils mStatusUtils;
    private final ReentrantLock mLock = new ReentrantLock();
    /**
     * wakeWaits signals this after every watched change of any kind. A waiter therefore cannot
     * trust the signal and always rechecks its own condition.
     */
    private final Condition mStateChanged = mLock.newCondition();
    private final Handler mHandler;

    /**
     * Written by setPowerSaveEnable and read on the broadcast and observer threads, hence
     * volatile. While it is false, changes leave no notes.
     */
    private volatile boolean mPowerSaveEnable = false;
    /**
     * Each wait flag is set by the caller before it switches a radio and is read by the matching
     * waitFor method. When the flag is false, that method returns at once.
     */
    private volatile boolean mWaitBtOff = false;
    private volatile boolean mWaitBtOn = false;
    private volatile boolean mWaitBtOnOff = false;
    private volatile boolean mWaitWifiOff = false;
    private volatile boolean mWaitWifiOn = false;
    private volatile boolean mWaitMobileDataOff = false;
    private volatile boolean mWaitMobileDataOn = false;

    public HardwareStateObserver(Context context, StatusUtils statusUtils) {
        mContext = context;
        mStatusUtils = statusUtils;
        // Broadcasts and changes arrive on a thread of their own, so they can end a wait on any
        // calling thread.
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        mHandler = new Handler(thread.getLooper());

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_AP_STATE_CHANGED_ACTION);
        filter.addAction(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
        // The handler argument delivers these broadcasts on the HandlerThread rather than the main
        // thread.
        context.registerReceiver(mReceiver, filter, null, mHandler);

        // The false argument means only each exact setting URI fires, not its descendants. The
        // observer has a null handler, so its onChange does not run on mHandler.
        context.getContentResolver().registerContentObserver(
                Settings.Global.getUriFor(MOBILE_DATA), false, mSettingsObserver);
        context.getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.LOCATION_MODE), false, mSettingsObserver);
        context.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), false, mSettingsObserver);
        context.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), false, mSettingsObserver);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra falls back to ERROR, which counts as neither turning on nor on,
                // so nothing is noted. The other branches use their defaults the same way.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // Only a move toward on is noted. STATE_TURNING_OFF or STATE_OFF gives false, so
                // noteUserChange writes nothing.
                noteUserChange(Utils.KEY_BT_CHG_BY_USER, state == BluetoothAdapter.STATE_TURNING_ON
                        || state == BluetoothAdapter.STATE_ON);
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                noteUserChange(Utils.KEY_WIFI_CHG_BY_USER, state == WifiManager.WIFI_STATE_ENABLING
                        || state == WifiManager.WIFI_STATE_ENABLED);
            } else if (WifiManager.WIFI_AP_STATE_CHANGED_ACTION.equals(action)) {
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_AP_STATE, WifiManager.WIFI_AP_STATE_FAILED);
                noteUserChange(Utils.KEY_WIFI_AP_CHG_BY_USER, state == WifiManager.WIFI_AP_STATE_ENABLING
                        || state == WifiManager.WIFI_AP_STATE_ENABLED);
            } else if (NfcAdapter.ACTION_ADAPTER_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
                noteUserChange(Utils.KEY_NFC_CHG_BY_USER, state == NfcAdapter.STATE_TURNING_ON
                        || state == NfcAdapter.STATE_ON);
            }
            // The note is written first. Then all waiters are woken, even those waiting on an
            // unrelated radio.
            wakeWaits();
        }
    };

    private final ContentObserver mSettingsObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // getUriFor rebuilds each URI on every call. The change URI is matched against the
            // watched settings in this order.
            if (Settings.Global.getUriFor(MOBILE_DATA).equals(uri)) {
                noteUserChange(Utils.KEY_MOBILE_DATA_CHG_BY_USER, mStatusUtils.getMobileDataEnable(mContext));
            } else if (Settings.Secure.getUriFor(Settings.Secure.LOCATION_MODE).equals(uri)) {
                noteUserChange(Utils.KEY_GPS_CHG_BY_USER, mStatusUtils.getGpsEnable(mContext));
            } else if (Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE).equals(uri)) {
                // Power save holds the brightness in manual mode; any other mode is the user's.
                noteUserChange(Utils.KEY_BRIGHTNESS_MODE_CHG_BY_USER, mStatusUtils.getBrightnessMode(mContext)
                        != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            } else if (Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS).equals(uri)) {
                // A value other than the one power save set is the user's.
                noteUserChange(Utils.KEY_BRIGHTNESS_CHG_BY_USER, mStatusUtils.getManualBrightnessValue(mContext)
                        != SmartModeSharepref.getIntValue(mContext, BRIGHTNESS_SET_IN_LOW_POWER, -1));
            }
            // A settings change also wakes the waits, which is how waitForMobileData learns that
            // mobile data has switched.
            wakeWaits();
        }
    };

    /**
     * Only ever writes true. A note, once written, stays until resetstatus clears it, even if the
     * user later switches the radio off again.
     */
    private void noteUserChange(String key, boolean changed) {
        if (mPowerSaveEnable && changed) {
            OppoLog.d(TAG, "noteUserChange: " + key);
            SmartModeSharepref.insertXML(mContext, key, true);
        }
    }

    private void wakeWaits() {
        mLock.lock();
        try {
            // signalAll wakes any number of threads, each possibly waiting on a different radio,
            // and each rechecks its own condition.
            mStateChanged.signalAll();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Clears the notes of the user's changes, for a new power-save session.
     */
    public void resetstatus() {
        SmartModeSharepref.insertXML(mContext, Utils.KEY_BT_CHG_BY_USER, false);
        SmartModeSharepref.insertXML(mContext, Utils.KEY_WIFI_CHG_BY_USER, false);
        SmartModeSharepref.insertXML(mContext, Utils.KEY_GPS_CHG_BY_USER, false);
        SmartModeSharepref.insertXML(mContext, Utils.KEY_MOBILE_DATA_CHG_BY_USER, false);
        SmartModeSharepref.insertXML(mContext, Utils.KEY_WIFI_AP_CHG_BY_USER, false);
        SmartModeSharepref.insertXML(mContext, Utils.KEY_NFC_CHG_BY_USER, false);
        SmartModeSharepref.insertXML(mContext, Utils.KEY_BRIGHTNESS_MODE_CHG_BY_USER, false);
        SmartModeSharepref.insertXML(mContext, Utils.KEY_BRIGHTNESS_CHG_BY_USER, false);
    }

    /**
     * Gates only noteUserChange. The wait flags and waitFor methods ignore it.
     */
    public void setPowerSaveEnable(boolean enable) {
        mPowerSaveEnable = enable;
    }

    public void setWaitBtOff(boolean wait) {
        mWaitBtOff = wait;
    }

    public void setWaitBtOn(boolean wait) {
        mWaitBtOn = wait;
    }

    public void setWaitBtOnOff(boolean wait) {
        mWaitBtOnOff = wait;
    }

    public void setWaitWifiOff(boolean wait) {
        mWaitWifiOff = wait;
    }

    public void setWaitWifiOn(boolean wait) {
        mWaitWifiOn = wait;
    }

    public void setWaitMobileDataOff(boolean wait) {
        mWaitMobileDataOff = wait;
    }

    public void setWaitMobileDataOn(boolean wait) {
        mWaitMobileDataOn = wait;
    }

    public void waitForBtOff() {
        if (mWaitBtOff) {
            waitFor("BtOff", () -> {
                int state = mStatusUtils.getBluetoothState();
                // A state of -1 ends the wait just as STATE_OFF does.
                return state == BluetoothAdapter.STATE_OFF || state == -1;
            });
        }
        // The flag is cleared whether the wait succeeded, timed out or was interrupted. The next
        // wait needs a fresh setWaitBtOff(true).
        mWaitBtOff = false;
    }

    public void waitForBtOn() {
        if (mWaitBtOn) {
            waitFor("BtOn", () -> mStatusUtils.getBluetoothState() == BluetoothAdapter.STATE_ON);
        }
        mWaitBtOn = false;
    }

    /**
     * Waits until Bluetooth has left its turning-on or turning-off state.
     */
    public void waitForBtOnOff() {
        if (mWaitBtOnOff) {
            waitFor("BtOnOff", () -> {
                int state = mStatusUtils.getBluetoothState();
                // Any settled state, on or off, satisfies this check.
                return state != BluetoothAdapter.STATE_TURNING_ON && state != BluetoothAdapter.STATE_TURNING_OFF;
            });
        }
        mWaitBtOnOff = false;
    }

    public void waitForWifi() {
        // Off is waited for before on. When both flags are set, the second wait starts only after
        // the first ends.
        if (mWaitWifiOff) {
            waitFor("WifiOff", () -> mStatusUtils.getWifiState(mContext) == WifiManager.WIFI_STATE_DISABLED);
        }
        if (mWaitWifiOn) {
            waitFor("WifiOn", () -> mStatusUtils.getWifiState(mContext) == WifiManager.WIFI_STATE_ENABLED);
        }
        mWaitWifiOff = false;
        mWaitWifiOn = false;
    }

    public void waitForMobileData() {
        // Reads the setting through StatusUtils. The mobile_data observer is what wakes this wait.
        if (mWaitMobileDataOff) {
            waitFor("MobileDataOff", () -> !mStatusUtils.getMobileDataEnable(mContext));
        }
        if (mWaitMobileDataOn) {
            waitFor("MobileDataOn", () -> mStatusUtils.getMobileDataEnable(mContext));
        }
        mWaitMobileDataOff = false;
        mWaitMobileDataOn = false;
    }

    /**
     * Checks reached again on each state change, for at most WAIT_TIMEOUT ms; then gives up.
     */
    private void waitFor(String what, BooleanSupplier reached) {
        // The budget is in nanoseconds: 5000 ms becomes 5,000,000,000 ns. awaitNanos returns the
        // time left, so an unrelated wake-up shrinks the budget instead of restarting it.
        long remaining = TimeUnit.MILLISECONDS.toNanos(WAIT_TIMEOUT);
        mLock.lock();
        try {
            // The check runs while mLock is held, and wakeWaits needs the same lock. A signal sent
            // after a failed check therefore cannot slip in before awaitNanos starts waiting.
            while (!reached.getAsBoolean()) {
                // awaitNanos returns zero or a negative value once the budget has run out.
                if (remaining <= 0) {
                    OppoLog.w(TAG, "waitFor" + what + ": timed out");
                    return;
                }
                remaining = mStateChanged.awaitNanos(remaining);
            }
            OppoLog.d(TAG, "waitFor" + what + ": done");
        } catch (InterruptedException e) {
            OppoLog.w(TAG, "waitFor" + what + ": interrupted");
        } finally {
            mLock.unlock();
        }
    }
}
