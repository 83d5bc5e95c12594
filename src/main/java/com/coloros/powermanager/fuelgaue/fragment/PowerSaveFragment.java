/*
 * Drives a settings screen for the system power-save mode, with a manual switch, an auto-close
 * switch, time-based opening and battery-level-based opening. Preference changes arrive in
 * onPreferenceChange, which updates the visible rows at once and hands system work to two
 * handlers. mUIHandler applies short-delay UI-side decisions, and a background HandlerThread
 * toggles PowerManager and schedules or cancels AlarmManager broadcasts. Two ContentObservers pull
 * external changes to the low-power and level-switch settings back into the screen. mSetPowerTime
 * is shared between setPowerSaveMode and the low-power observer, so the screen does not react to
 * its own recent writes.
 */
package com.coloros.powermanager.fuelgaue.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;

import com.color.support.preference.ColorJumpPreference;
import com.color.support.preference.ColorSwitchPreference;
import com.coloros.oppoguardelf.R;
import com.coloros.powermanager.fragment.PowerSaveLevelPicker;
import com.coloros.powermanager.fragment.PowerSaveTimePicker;
import com.coloros.powermanager.fuelgaue.PowerSaveSecondActivity;
import com.coloros.powermanager.fuelgaue.base.BasePreferenceFragment;
import com.coloros.powermanager.util.Utils;
import com.coloros.util.OppoLog;

/**
 * Preference fragment that registers itself as the change listener for all four switches, the
 * click listener for the lazily created jump row, and the listener for start and end times on the
 * time picker.
 */
public class PowerSaveFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener, PowerSaveTimePicker.OnTimeChangedListener {

    private static final String TAG = "PowerSaveFragment";

    /**
     * Private preference file holding whether level-based opening is on; written through
     * mPowerSaveEditor and read back in initLevelPickerCategory.
     */
    private SharedPreferences mPowerSaveSharedPreference = null;
    private SharedPreferences.Editor mPowerSaveEditor = null;
    /**
     * Set in onAttach and cleared in onDetach, so every method that touches settings or services
     * must run while the fragment is attached.
     */
    private Context mContext = null;
    private PowerManager mPowerManager = null;
    private AlarmManager mAlarmManager = null;
    private BatteryManager mBatteryManager = null;

    /**
     * Snapshot read once in initTimePickerCategory from the system setting
     * power_save_auto_open_switch.
     */
    private boolean mIsTimeSwitchOn = false;
    /**
     * Snapshot read once in initLevelPickerCategory from the private preference file.
     */
    private boolean mIsLevelSwitchOn = false;
    private boolean mIsPowerSaveModeOn = false;
    /**
     * True while the jump row is inside mDefaultOptimizationCategory; it keeps
     * addPowerSavePreference from adding the row twice.
     */
    private boolean mHasPreferenceAdded = false;
    /**
     * Wall-clock time of the last setPowerSaveMode call; mPowerSaveObserver compares against it to
     * skip echoes of that call.
     */
    private long mSetPowerTime = 0L;

    /**
     * Worker thread created in onCreatePreferences; mHandler is bound to its looper, so alarm and
     * PowerManager calls run off the UI thread.
     */
    private HandlerThread mHandlerThread = null;
    private PreferenceGroup mDefaultOptimizationCategory = null;
    private PreferenceGroup mOpenTimeCategory = null;
    private PreferenceGroup mOpenLevelCategory = null;
    private ColorSwitchPreference mPowerSaveSwitch = null;
    private ColorSwitchPreference mOpenTimeSwitch = null;
    private ColorSwitchPreference mOpenLevelSwitch = null;
    private ColorSwitchPreference mAutoCloseSwitch = null;
    private ColorJumpPreference mPowerSecondPreference = null;
    private PowerSaveTimePicker mPowerSaveTimePicker = null;
    private PowerSaveLevelPicker mPowerSaveLevelPicker = null;
    private Handler mHandler = null;

    private static final String KEY_DEFAULT_OPTIMIZATION_CATEGORY = "default_optimization_category";
    private static final String KEY_OPEN_TIME_CATEGORY = "open_time_category";
    private static final String KEY_OPEN_LEVEL_CATEGORY = "open_level_category";
    private static final String KEY_POWER_SAVE_SWITCH = "power_save_switch";
    private static final String KEY_OPEN_TIME_SWITCH = "open_time_switch";
    private static final String KEY_OPEN_LEVEL_SWITCH = "open_level_switch";
    private static final String KEY_DEFAULT_POWER_OPTIMIZATION = "default_power_optimization";
    private static final String KEY_AUTO_CLOSE_SWITCH = "auto_close_switch";
    /**
     * Battery percentage used as the opening threshold when the system setting
     * power_save_open_level has never been written.
     */
    private static final int DEFAULT_LEVEL = 15;

    private static final int NUMBER_ONE = 1;
    /**
     * Delay before the background handler sets or removes alarms, giving the time picker's
     * settings a second to settle.
     */
    private static final long DELAY_TIME = 1 * 1000L;
    /**
     * Window in milliseconds after setPowerSaveMode during which low_power changes are treated as
     * our own.
     */
    private static final long MAX_TIME_INTERVAL = 3 * 1000L;

    /**
     * Codes 100 to 102 are handled by HandlerSubClass on the worker thread; 106 and 107 are
     * handled by mUIHandler.
     */
    private static final int MSG_SET_ALARM = 100;
    private static final int MSG_REMOVE_ALARM = 101;
    private static final int MSG_SET_POWER_SAVE = 102;
    private static final int MSG_TIME_PICKER = 106;
    private static final int MSG_QUIT_TIME_OPEN = 107;

    /**
     * Delay for mUIHandler messages, so a newly edited time is applied 100 ms after the last
     * change.
     */
    private static final long DELAY_ONE = 100L;

    /**
     * Created with no looper argument, so it is bound to the looper of the thread that constructs
     * the fragment; its messages therefore run on that thread.
     */
    private Handler mUIHandler = new Handler() {
        public void handleMessage(Message message){
            switch(message.what) {
                case MSG_TIME_PICKER:
                    // The value is read for user 0, and only exactly 1 counts as open; 0, a
                    // missing value (default 0) or any other number turns power save off.
                    int shouldOpen = Settings.System.getIntForUser(mContext.getContentResolver(),
                            "need_to_open_power_save", 0, 0);
                    boolean isOpen = (shouldOpen == 1);
                    setPowerSaveMode(isOpen);
                    break;
                case MSG_QUIT_TIME_OPEN:
                    Log.d(TAG, "quit time open");
                    quitTimeOpen();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Follows the system setting power_save_mode_switch for user 0 and routes every change through
     * setPowerSaveMode. That updates the screen and also queues the system change.
     */
    private ContentObserver mLevelPickerObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Without a context the value is taken as 0, which makes the call below request power
            // save off.
            int open = (mContext != null) ? Settings.System.getIntForUser(mContext.getContentResolver(),
                    "power_save_mode_switch", 0, 0) : 0;
            boolean enable = open == 1;
            OppoLog.d(TAG, "mLevelPickerObserver: enable=" + enable);
            setPowerSaveMode(enable);
        }
    };

    /**
     * Mirrors the global low_power setting into the screen only: it updates the switch and the
     * jump row but never calls PowerManager, so it cannot loop back into another write.
     */
    private ContentObserver mPowerSaveObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if(mPowerSaveSwitch == null) {
                return;
            }

            boolean isOn = false;
            int state = (mContext != null) ? Settings.Global.getInt(mContext.getContentResolver(),
                    "low_power", 0) : 0;
            // Only 1 and 0 are valid states; any other value is logged and the change is dropped
            // without touching the UI.
            if (NUMBER_ONE == state) {
                isOn = true;
            } else if (0 == state) {
                isOn = false;
            } else {
                OppoLog.e(TAG, "mPowerSaveObserver:  invalid state=" + state);
                return;
            }

            // Ignore changes caused by our own recent update
            if (MAX_TIME_INTERVAL > (System.currentTimeMillis() - mSetPowerTime)) {
                // Example: if setPowerSaveMode ran at t=10,000 ms and this fires at t=12,500 ms,
                // the 2,500 ms gap is under 3,000, so the change is dropped.
                return;
            }
            boolean isChecked = mPowerSaveSwitch.isChecked();
            OppoLog.d(TAG, "mPowerSaveObserver: isOn=" + isOn + ", isChecked=" + isChecked);
            // setChecked is called only when the state differs, so an unchanged value causes no
            // redundant UI update.
            if (isChecked != isOn) {
                mPowerSaveSwitch.setChecked(isOn);
            }

            if (isOn) {
                addPowerSavePreference();
            } else {
                removePowerSavePreference();
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        OppoLog.d(TAG, "onAttach");
        super.onAttach(activity);
        // Captured here because onCreatePreferences uses mContext directly, which requires
        // onAttach to have run first.
        mContext = activity;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.power_save_preference);
        // The SharedPreferences file name matches the name of a system setting used elsewhere, but
        // the two stores are separate.
        mPowerSaveSharedPreference = mContext.getSharedPreferences("power_save_mode_switch",
                Activity.MODE_PRIVATE);
        mPowerSaveEditor = mPowerSaveSharedPreference.edit();
        mAlarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        mPowerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        mBatteryManager = (BatteryManager)mContext.getSystemService(Context.BATTERY_SERVICE);

        // The thread must be started before getLooper is called, or the looper would not exist
        // yet.
        mHandlerThread = new HandlerThread("PowerSaveHandler");
        mHandlerThread.start();
        mHandler = new HandlerSubClass(mHandlerThread.getLooper());

        PreferenceCategory preferenceCategory = findPreference("bottom_preference");
        // The largest order keeps this category after all its siblings, including rows added
        // later.
        preferenceCategory.setOrder(Integer.MAX_VALUE);

        // Order matters: initPowerSaveCategory may call addPowerSavePreference, which needs
        // mDefaultOptimizationCategory, and it also registers the observers.
        initPowerSaveCategory();
        initTimePickerCategory();
        initLevelPickerCategory();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        OppoLog.d(TAG, "onDetach");
        // Observers are removed before mContext is cleared, so their onChange can no longer read
        // settings through a null context afterwards.
        mContext.getContentResolver().unregisterContentObserver(mPowerSaveObserver);
        mContext.getContentResolver().unregisterContentObserver(mLevelPickerObserver);
        // quitSafely still handles messages already due but discards delayed ones, so an alarm
        // update queued less than a second earlier is dropped.
        mHandlerThread.quitSafely();
        mHandlerThread = null;
        mPowerSaveTimePicker = null;
        mPowerSaveLevelPicker = null;
        mContext = null;
        super.onDetach();
    }

    @Override
    public String getTitle() {
        return getString(R.string.power_save_mode_title);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean checked = false;
        // Only switch rows carry a Boolean value; for any other preference type, checked stays
        // false.
        if (preference instanceof ColorSwitchPreference) {
            checked = ((Boolean) newValue).booleanValue();
        }
        String key = preference.getKey();

        if (null == key) {
            return false;
        }

        OppoLog.d(TAG, "onPreferenceChange : key = " + key + " checked = " + checked);
        if (KEY_POWER_SAVE_SWITCH.equals(key)) {
            // The screen is updated immediately, and the system change follows asynchronously on
            // the worker thread.
            if (checked) {
                addPowerSavePreference();
            } else {
                removePowerSavePreference();
            }
            // Any pending request is removed first, so rapid toggles leave only the latest value
            // queued; the handler then writes it only if PowerManager differs.
            if (mHandler.hasMessages(MSG_SET_POWER_SAVE)) {
                mHandler.removeMessages(MSG_SET_POWER_SAVE);
            }
            Message message = Message.obtain(mHandler, MSG_SET_POWER_SAVE);
            message.obj = new Boolean(checked);
            mHandler.sendMessage(message);
            OppoLog.d(TAG, "onPreferenceChange : send msg set_power_save");
        } else if (KEY_AUTO_CLOSE_SWITCH.equals(key)) {
            setAutoCloseEnabled(checked);
        } else if (KEY_OPEN_TIME_SWITCH.equals(key)) {
            // Enabling re-evaluates need_to_open_power_save after 100 ms and schedules the open
            // and close alarms after 1,000 ms; each step first replaces any pending message of the
            // same kind.
            if (checked) {
                addTimePickerPreference();
                if(mUIHandler.hasMessages(MSG_TIME_PICKER)) {
                    mUIHandler.removeMessages(MSG_TIME_PICKER);
                }
                Message temp = Message.obtain(mUIHandler, MSG_TIME_PICKER);
                mUIHandler.sendMessageDelayed(temp, DELAY_ONE);
                if (mHandler.hasMessages(MSG_SET_ALARM)) {
                    mHandler.removeMessages(MSG_SET_ALARM);
                }
                Message msg = Message.obtain(mHandler, MSG_SET_ALARM);
                mHandler.sendMessageDelayed(msg, DELAY_TIME);
            } else {
                // Disabling runs two steps. After 100 ms power save is turned off, and after 1000 ms
                // the alarms are cancelled.
                removeTimePickerPreference();
                if(mUIHandler.hasMessages(MSG_QUIT_TIME_OPEN)) {
                    mUIHandler.removeMessages(MSG_QUIT_TIME_OPEN);
                }
                Message temp = Message.obtain(mUIHandler, MSG_QUIT_TIME_OPEN);
                mUIHandler.sendMessageDelayed(temp, DELAY_ONE);
                if (mHandler.hasMessages(MSG_REMOVE_ALARM)) {
                    mHandler.removeMessages(MSG_REMOVE_ALARM);
                }
                Message message = Message.obtain(mHandler, MSG_REMOVE_ALARM);
                mHandler.sendMessageDelayed(message, DELAY_TIME);
            }
            // This is the same setting initTimePickerCategory reads, so the switch state survives
            // recreation of the screen.
            int open = checked ? 1 : 0;
            Settings.System.putIntForUser(mContext.getContentResolver(), "power_save_auto_open_switch",
                    open, 0);
        } else if (KEY_OPEN_LEVEL_SWITCH.equals(key)) {
            if (checked) {
                addLevelPickerPreference();
                // Enabling may switch power save on at once when the battery is already at or
                // below the threshold; disabling always switches it off.
                setLevelOpenEnabled(true);
            } else {
                removeLevelPickerPreference();
                setLevelOpenEnabled(false);
            }
            mPowerSaveEditor.putBoolean("is_power_save_level_switch_on", checked);
            // apply writes asynchronously; the in-memory value is visible to the next read
            // straight away.
            mPowerSaveEditor.apply();
        }
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        // Only the lazily created jump row registers this fragment as its click listener; it uses
        // key as non-null and opens the second-level power-save screen.
        if (key.equals(KEY_DEFAULT_POWER_OPTIMIZATION)) {
            startActivity(new Intent(mContext, PowerSaveSecondActivity.class));
        }
        return true;
    }

    @Override
    public void onStartTimeChanged(int hour, int minute) {
        if(mUIHandler.hasMessages(MSG_TIME_PICKER)) {
            mUIHandler.removeMessages(MSG_TIME_PICKER);
        }
        Message temp = Message.obtain(mUIHandler, MSG_TIME_PICKER);
        mUIHandler.sendMessageDelayed(temp, DELAY_ONE);
        if (mHandler.hasMessages(MSG_SET_ALARM)) {
            mHandler.removeMessages(MSG_SET_ALARM);
        }
        Message message = Message.obtain(mHandler, MSG_SET_ALARM);
        mHandler.sendMessageDelayed(message, DELAY_TIME);
        OppoLog.v(TAG, "onStartTimeChanged_hour = " + hour + ", " + "minute = " + minute);
    }

    @Override
    public void onEndTimeChanged(int hour, int minute) {
        if(mUIHandler.hasMessages(MSG_TIME_PICKER)) {
            mUIHandler.removeMessages(MSG_TIME_PICKER);
        }
        Message temp = Message.obtain(mUIHandler, MSG_TIME_PICKER);
        mUIHandler.sendMessageDelayed(temp, DELAY_ONE);
        if (mHandler.hasMessages(MSG_SET_ALARM)) {
            mHandler.removeMessages(MSG_SET_ALARM);
        }
        Message message = Message.obtain(mHandler, MSG_SET_ALARM);
        mHandler.sendMessageDelayed(message, DELAY_TIME);
        OppoLog.v(TAG, "onEndTimeChanged_hour = " + hour + ", " + "minute = " + minute);
    }

    /**
     * The category starts hidden and becomes visible only when the jump row is added, so it shows
     * only while power save is on.
     */
    private void initPowerSaveCategory() {
        mDefaultOptimizationCategory = findPreference(KEY_DEFAULT_OPTIMIZATION_CATEGORY);
        mDefaultOptimizationCategory.setVisible(false);
        mPowerSaveSwitch = findPreference(KEY_POWER_SAVE_SWITCH);
        mAutoCloseSwitch = findPreference(KEY_AUTO_CLOSE_SWITCH);
        mPowerSaveSwitch.setOnPreferenceChangeListener(this);
        mAutoCloseSwitch.setOnPreferenceChangeListener(this);
        // The initial switch state comes from PowerManager, not from a setting; later changes come
        // in through the observers.
        boolean isPowerSaveOn = mPowerManager.isPowerSaveMode();
        mPowerSaveSwitch.setChecked(isPowerSaveOn);
        int autoOff = Utils.getPowerSaveAutoOffSwitchState(mContext);
        boolean isAutoClosed = (autoOff == 1);
        mAutoCloseSwitch.setChecked(isAutoClosed);

        if (isPowerSaveOn) {
            addPowerSavePreference();
        }

        // Observers are registered after the initial state is read, so that state is not
        // re-applied during setup.
        mContext.getContentResolver().registerContentObserver(Settings.Global.getUriFor("low_power"),
                false, mPowerSaveObserver);
        // Unlike the low-power observer, this one is registered for user 0 explicitly, matching
        // the user used for reads and writes.
        mContext.getContentResolver().registerContentObserver(Settings.System.getUriFor("power_save_mode_switch"),
                false, mLevelPickerObserver, 0);

        OppoLog.d(TAG, "initPowerSaveSwitch: isPowerSaveOn=" + isPowerSaveOn
                + " isAutoClosed=" + isAutoClosed);
    }

    private void initTimePickerCategory() {
        Log.d(TAG, "init TimePicker");
        mOpenTimeCategory = findPreference(KEY_OPEN_TIME_CATEGORY);
        mOpenTimeSwitch = findPreference(KEY_OPEN_TIME_SWITCH);
        mOpenTimeSwitch.setOnPreferenceChangeListener(this);
        // Only exactly 1 counts as on; a missing setting defaults to 0, so the switch starts off.
        int shouldOpen = Settings.System.getInt(mContext.getContentResolver(),
                "power_save_auto_open_switch", 0);
        mIsTimeSwitchOn = (shouldOpen == 1);

        if(mIsTimeSwitchOn) {
            mOpenTimeSwitch.setChecked(true);
            addTimePickerPreference();
        } else {
            mOpenTimeSwitch.setChecked(false);
        }
    }

    private void initLevelPickerCategory() {
        mOpenLevelCategory = findPreference(KEY_OPEN_LEVEL_CATEGORY);
        mOpenLevelSwitch = findPreference(KEY_OPEN_LEVEL_SWITCH);
        mOpenLevelSwitch.setOnPreferenceChangeListener(this);

        // Defaults to false, so on first launch level-based opening is off and no level picker is
        // shown.
        mIsLevelSwitchOn = mPowerSaveSharedPreference.getBoolean("is_power_save_level_switch_on",
                false);

        if (mIsLevelSwitchOn) {
            mOpenLevelSwitch.setChecked(true);
            addLevelPickerPreference();
        } else {
            mOpenLevelSwitch.setChecked(false);
        }
    }

    /**
     * Idempotent: repeated calls from the switch, the observer and setPowerSaveMode add the row
     * only once. The row is created on first use and reused after removal.
     */
    private void addPowerSavePreference() {
        if (mHasPreferenceAdded) {
            return;
        }

        if (mDefaultOptimizationCategory == null) {
            OppoLog.e(TAG, "addPowerSavePreference : PowerSaveCategory is null");
            return;
        }

        if (mPowerSecondPreference == null) {
            mPowerSecondPreference = new ColorJumpPreference(mContext);
            mPowerSecondPreference.setTitle(R.string.power_save_default_optimization);
            mPowerSecondPreference.setKey(KEY_DEFAULT_POWER_OPTIMIZATION);
            mPowerSecondPreference.setOnPreferenceClickListener(this);
        }
        mDefaultOptimizationCategory.addPreference(mPowerSecondPreference);

        mDefaultOptimizationCategory.setVisible(true);
        // The largest order places the jump row after any other row in the category.
        mPowerSecondPreference.setOrder(Integer.MAX_VALUE);
        mHasPreferenceAdded = true;
    }

    private void addTimePickerPreference() {
        if (mOpenTimeCategory == null) {
            OppoLog.e(TAG, "addTimePickerPreference : OpenTimeCategory is null");
            return;
        }

        if(mPowerSaveTimePicker == null) {
            // Created once and kept across remove and add cycles, so it keeps its listener until
            // onDetach clears it.
            mPowerSaveTimePicker = new PowerSaveTimePicker(mContext, null, 0, 0);
            mPowerSaveTimePicker.setOnTimeChangedListener(this);
        }

        // Every add is preceded by onRemove(false), just as every removal is preceded by
        // onRemove(true).
        mPowerSaveTimePicker.onRemove(false);
        mOpenTimeCategory.addPreference(mPowerSaveTimePicker);
    }

    private void addLevelPickerPreference() {
        if(mOpenLevelCategory == null) {
            OppoLog.e(TAG, "addLevelPickerPreference : OpenLevelCategory is null");
            return;
        }

        if(mPowerSaveLevelPicker == null) {
            mPowerSaveLevelPicker = new PowerSaveLevelPicker(mContext, null, 0, 0);
        }

        mPowerSaveLevelPicker.onRemove(false);
        mOpenLevelCategory.addPreference(mPowerSaveLevelPicker);
    }

    /**
     * Clears the flag even when the row was never created, so the next addPowerSavePreference call
     * always proceeds.
     */
    private void removePowerSavePreference() {
        if (mDefaultOptimizationCategory == null) {
            OppoLog.e(TAG, "removePowerSavePreference : PowerSaveCategory is null");
            return;
        }

        if (mPowerSecondPreference != null) {
            mDefaultOptimizationCategory.removePreference(mPowerSecondPreference);
            mDefaultOptimizationCategory.setVisible(false);
        }
        mHasPreferenceAdded = false;
    }

    private void removeTimePickerPreference() {
        // Does nothing when the picker was never created, such as when the switch is turned off
        // before it was ever turned on.
        if(mPowerSaveTimePicker != null) {
            mPowerSaveTimePicker.onRemove(true);
            mOpenTimeCategory.removePreference(mPowerSaveTimePicker);
        }
    }

    private void removeLevelPickerPreference() {
        if (mPowerSaveLevelPicker != null) {
            mPowerSaveLevelPicker.onRemove(true);
            mOpenLevelCategory.removePreference(mPowerSaveLevelPicker);
        }
    }

    private void setAutoCloseEnabled(boolean enable) {
        Utils.setPowerSaveAutoOffSwitchState(mContext, enable ? 1 : 0);
    }

    private void quitTimeOpen() {
        setPowerSaveMode(false);
    }


    /**
     * The level switch is stored in a system setting for user 0, and separately in the private
     * preference file by onPreferenceChange.
     */
    private void setLevelOpenEnabled(boolean enable) {
        int open = enable ? 1 : 0;
        Settings.System.putIntForUser(mContext.getContentResolver(), "power_save_open_level_switch",
                open, 0);

        if (enable) {
            int openLevel = Settings.System.getIntForUser(mContext.getContentResolver(),
                    "power_save_open_level", DEFAULT_LEVEL, 0);
            int currentLevel = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            // Example: with the default threshold of 15, a battery at 12 gives 12 <= 15 and turns
            // power save on; at 40, nothing changes.
            if (currentLevel <= openLevel) {
                setPowerSaveMode(true);
                OppoLog.d(TAG, "Open PowerSaveMode currentLevel = " + currentLevel);
            }
        } else {
            setPowerSaveMode(false);
        }
    }

    /**
     * Common path for every programmatic change. It records the time for the observer, syncs the
     * switch and jump row, and queues the system write, replacing any pending one.
     */
    private void setPowerSaveMode(boolean isOn) {
        OppoLog.d(TAG, "setPowerSaveMode enable = " + isOn);
        mIsPowerSaveModeOn = isOn;
        // Stamped before the switch and system are touched, so the low_power change this call
        // causes falls inside the 3-second window.
        mSetPowerTime = System.currentTimeMillis();
        if (mPowerSaveSwitch.isChecked() != isOn) {
            mPowerSaveSwitch.setChecked(isOn);
        }

        if (isOn) {
            addPowerSavePreference();
        } else {
            removePowerSavePreference();
        }

        if (mHandler.hasMessages(MSG_SET_POWER_SAVE)) {
            mHandler.removeMessages(MSG_SET_POWER_SAVE);
        }
        Message message = Message.obtain(mHandler, MSG_SET_POWER_SAVE);
        message.obj = new Boolean(isOn);
        mHandler.sendMessage(message);
    }

    /**
     * Runs on the worker looper, so it handles every AlarmManager and PowerManager write, while
     * the UI is changed only on the main-thread paths.
     */
    private class HandlerSubClass extends Handler {
        public HandlerSubClass(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            boolean state;
            switch (msg.what) {
                case MSG_SET_ALARM:
                    setAlarm();
                    break;
                case MSG_REMOVE_ALARM:
                    removeAlarm();
                    break;
                case MSG_SET_POWER_SAVE:
                    state = ((Boolean) msg.obj).booleanValue();
                    // The system is written only when its current state differs from the requested
                    // one; a matching request is just logged.
                    boolean isPowerSaveModeOn = mPowerManager.isPowerSaveMode();
                    if (isPowerSaveModeOn != state) {
                        OppoLog.d(TAG, "setPowerSaveModeEnabled");
                        mPowerManager.setPowerSaveModeEnabled(state);
                    } else {
                        OppoLog.d(TAG, "isPowerSaveMode = " + isPowerSaveModeOn
                                + ", state = " + state);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Reads the open and close times as epoch milliseconds, because they are passed to RTC_WAKEUP.
     * A value of -1 means the setting is absent.
     */
    private void setAlarm() {
        long openTime = Settings.System.getLong(mContext.getContentResolver(), "power_save_open_time", -1L);
        long closeTime = Settings.System.getLong(mContext.getContentResolver(), "power_save_close_time", -1L);

        if (openTime < 0 | closeTime < 0) {
            OppoLog.d(TAG, "Can not read from provider PowerSaveProvider!");
        } else {
            // Both broadcasts are explicit to the app's own package. FLAG_INCLUDE_STOPPED_PACKAGES
            // lets them reach it even while it is in the stopped state.
            Intent openIntent = new Intent();
            Intent closeIntent = new Intent();
            openIntent.setAction("oppo.intent.action.ACTION_OPEN_POWER_SAVE_MODE");
            closeIntent.setAction("oppo.intent.action.ACTION_CLOSE_POWER_SAVE_MODE");
            openIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            closeIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            openIntent.setPackage("com.coloros.oppoguardelf");
            closeIntent.setPackage("com.coloros.oppoguardelf");
            // Both use request code 0 but different actions, so they are two distinct
            // PendingIntents and cancelling one leaves the other alone.
            final PendingIntent pOpenIntent = PendingIntent.getBroadcast(mContext, 0, openIntent, 0);
            final PendingIntent pCloseIntent = PendingIntent.getBroadcast(mContext, 0, closeIntent, 0);
            // Existing alarms are cancelled before new ones are set, so only one open and one
            // close alarm are pending after a time change.
            mAlarmManager.cancel(pOpenIntent);
            mAlarmManager.cancel(pCloseIntent);
            mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, openTime, pOpenIntent);
            mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, closeTime, pCloseIntent);
            Log.d(TAG, "set Alarm for power save mode! openTime=" + openTime + " closeTime=" + closeTime);
        }
    }

    /**
     * Rebuilds the same PendingIntents as setAlarm so that cancel can match them; it still needs
     * both times present, or it cancels nothing.
     */
    private void removeAlarm() {
        long openTime = Settings.System.getLong(mContext.getContentResolver(), "power_save_open_time", -1L);
        long closeTime = Settings.System.getLong(mContext.getContentResolver(), "power_save_close_time", -1L);
        if (openTime < 0 | closeTime < 0) {
            OppoLog.d(TAG, "Can not read from provider PowerSaveProvider!");
        } else {
            Intent openIntent = new Intent();
            Intent closeIntent = new Intent();
            openIntent.setAction("oppo.intent.action.ACTION_OPEN_POWER_SAVE_MODE");
            closeIntent.setAction("oppo.intent.action.ACTION_CLOSE_POWER_SAVE_MODE");
            openIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            closeIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            // Extras are ignored when PendingIntents are matched, so these intents still match the
            // ones scheduled in setAlarm.
            openIntent.putExtra("openTime", openTime);
            closeIntent.putExtra("closeTime", closeTime);
            openIntent.setPackage("com.coloros.oppoguardelf");
            closeIntent.setPackage("com.coloros.oppoguardelf");
            final PendingIntent pOpenIntent = PendingIntent.getBroadcast(mContext, 0, openIntent, 0);
            final PendingIntent pCloseIntent = PendingIntent.getBroadcast(mContext, 0, closeIntent, 0);
            mAlarmManager.cancel(pOpenIntent);
            mAlarmManager.cancel(pCloseIntent);
            Log.d(TAG, "remove Alarm for power save mode!");
        }
    }
}
