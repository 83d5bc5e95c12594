/*
 * Opens PowerSaveActivity under Robolectric and checks the power save screen's rules end to end:
 * the main switch, a reaction to low_power written elsewhere, the auto close flag, a daily time
 * window served by two alarms, and a battery level rule that still works after the screen is gone.
 * The nested shadow makes setPowerSaveModeEnabled both flip isPowerSaveMode and write low_power.
 * Each user action goes through click, pick or sendBattery, and each of these ends with settle.
 * That way, work on the main thread and on the PowerSaveHandler thread has finished before the
 * asserts read settings, preferences and the mode.
 */
package com.coloros.powermanager.fuelgaue.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TimePicker;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;
import androidx.test.core.app.ApplicationProvider;

import com.coloros.oppoguardelf.R;
import com.coloros.powermanager.fragment.BatteryUsageListTest;
import com.coloros.powermanager.fragment.LocalOppoTimePicker;
import com.coloros.powermanager.fuelgaue.PowerSaveActivity;
import com.coloros.powermanager.fuelgaue.PowerSaveSecondActivity;
import com.coloros.powermanager.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The power-save screen and its rules (main switch, auto close, time window, battery level).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PowerSaveFragmentTest.ShadowPowerManagerService.class)
public class PowerSaveFragmentTest {

    /** The device's power manager service: setPowerSaveModeEnabled switches the mode and writes low_power. */
    @Implements(PowerManager.class)
    public static class ShadowPowerManagerService extends ShadowPowerManager {
        /**
         * Writing low_power here closes the loop: a switch click reaches this method, and the
         * setting change then comes back to the fragment the same way as the direct writes in
         * lowPowerChangedElsewhereMovesTheSwitchAndAutoCloseIsStored.
         */
        @Implementation
        protected boolean setPowerSaveModeEnabled(boolean mode) {
            setIsPowerSaveMode(mode);
            Settings.Global.putInt(ApplicationProvider.getApplicationContext().getContentResolver(),
                    "low_power", mode ? 1 : 0);
            return true;
        }
    }

    private Application mApp;
    private ContentResolver mResolver;
    private PowerManager mPowerManager;
    /**
     * mController and mFragment stay null until open runs, so any helper that touches the screen
     * must run after it.
     */
    private ActivityController<PowerSaveActivity> mController;
    private PowerSaveFragment mFragment;

    @Before
    public void setUp() {
        mApp = ApplicationProvider.getApplicationContext();
        mResolver = mApp.getContentResolver();
        mPowerManager = mApp.getSystemService(PowerManager.class);
    }

    private void open() {
        // setup() takes the activity through create, start, resume and visible. The fragment in
        // android.R.id.content therefore exists, with its preferences bound, before it is looked
        // up.
        mController = Robolectric.buildActivity(PowerSaveActivity.class).setup();
        mFragment = (PowerSaveFragment) mController.get().getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        settle();
    }

    /** Runs the UI handler and, after its delays, the fragment's PowerSaveHandler thread. */
    private static void settle() {
        // Idling two simulated seconds runs the main looper's delayed posts as well as the ready
        // ones. A plain idle would leave the delayed posts waiting.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only a live thread with this name is drained. The thread of an earlier screen that
            // has been quit is skipped, and the thread name is the only link to the fragment's
            // handler.
            if ("PowerSaveHandler".equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        // The handler thread may post results back to the UI, so the main looper is drained once
        // more after it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SwitchPreference switchOf(String key) {
        return mFragment.findPreference(key);
    }

    private void click(String key) {
        switchOf(key).performClick();
        settle();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(mApp.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /**
     * Sets the capacity that BatteryManager reports. The screen compares this value with the level
     * when the level switch is turned on: capacity 18 stays above 15, but is at or below 20.
     */
    private void setBatteryCapacity(int level) {
        shadowOf(mApp.getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, level);
    }

    private void sendBattery(int level) {
        // With EXTRA_SCALE 100, EXTRA_LEVEL is already a percentage, so sendBattery(20) means 20
        // percent.
        mApp.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        settle();
    }

    @Test
    public void mainSwitchTurnsPowerSaveOnAndOpensDefaultOptimization() {
        open();
        assertEquals("Power saving mode", mController.get().getTitle().toString());
        assertNull(mFragment.findPreference("default_power_optimization"));

        click("power_save_switch");
        assertTrue(mPowerManager.isPowerSaveMode());
        Preference entry = mFragment.findPreference("default_power_optimization");
        // Clicking the entry only records the start request in the shadow activity. The second
        // activity is built separately so its title can be read.
        entry.performClick();
        assertEquals(PowerSaveSecondActivity.class.getName(),
                shadowOf(mController.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Default optimization", Robolectric.buildActivity(PowerSaveSecondActivity.class)
                .setup().get().getActionBar().getTitle().toString());

        click("power_save_switch");
        assertFalse(mPowerManager.isPowerSaveMode());
        // After switch-off the category is still found but hidden, so this checks visibility
        // rather than absence.
        assertFalse(mFragment.findPreference("default_optimization_category").isVisible());
    }

    @Test
    public void lowPowerChangedElsewhereMovesTheSwitchAndAutoCloseIsStored() {
        open();
        // The write bypasses the power manager, as a change made outside this screen would; settle
        // lets the fragment see it.
        Settings.Global.putInt(mResolver, "low_power", 1);
        settle();
        assertTrue(switchOf("power_save_switch").isChecked());
        assertNotNull(mFragment.findPreference("default_power_optimization"));
        // only 0 and 1 are states
        Settings.Global.putInt(mResolver, "low_power", 2);
        settle();
        assertTrue(switchOf("power_save_switch").isChecked());
        Settings.Global.putInt(mResolver, "low_power", 0);
        settle();
        assertFalse(switchOf("power_save_switch").isChecked());

        click("auto_close_switch");
        // Each click toggles the auto close flag where Utils reads it: 1 after the first click, 0
        // after the second.
        assertEquals(1, Utils.getPowerSaveAutoOffSwitchState(mApp));
        click("auto_close_switch");
        assertEquals(0, Utils.getPowerSaveAutoOffSwitchState(mApp));
    }

    @Test
    public void timeWindowStoresTimesSetsAlarmsThatSwitchPowerSave() {
        open();
        click("open_time_switch");
        // The default here is 0, so this passes only if 1 was actually written.
        assertEquals(1, Settings.System.getInt(mResolver, "power_save_auto_open_switch", 0));
        mController.get().findViewById(R.id.open_time_root).performClick();
        settle();
        // a window that began this hour holds now: power save turns on and the list is drawn again
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        pick(R.id.open_time_picker, hour);
        assertTrue(mPowerManager.isPowerSaveMode());
        // the redrawn row still opens its end-time picker; the window ends in the next hour
        mController.get().findViewById(R.id.close_time_root).performClick();
        settle();
        assertEquals(View.VISIBLE, mController.get().findViewById(R.id.close_time_picker).getVisibility());
        // Modulo 24 keeps the end hour valid at 23:xx, where the next hour is 0.
        pick(R.id.close_time_picker, (hour + 1) % 24);
        assertEquals((hour + 1) % 24, mApp.getSharedPreferences("power_save_mode_switch",
                Context.MODE_PRIVATE).getInt("power_save_end_hour", -1));
        assertEquals(hour, mApp.getSharedPreferences("power_save_mode_switch", Context.MODE_PRIVATE)
                .getInt("power_save_start_hour", -1));
        assertEquals(1, Settings.System.getInt(mResolver, "need_to_open_power_save", 0));
        assertTrue(mPowerManager.isPowerSaveMode());
        long now = System.currentTimeMillis();
        long openTime = Settings.System.getLong(mResolver, "power_save_open_time", -1);
        long closeTime = Settings.System.getLong(mResolver, "power_save_close_time", -1);
        // Both stored times lie ahead of now. The close time is at most one hour (3600000 ms) away
        // because the end hour is the next hour.
        assertTrue(openTime > now && closeTime > now && closeTime - now <= 3600000L);
        assertEquals(2, alarms().size());

        // the close alarm, then the open alarm, fire
        fire("oppo.intent.action.ACTION_CLOSE_POWER_SAVE_MODE");
        assertFalse(mPowerManager.isPowerSaveMode());
        fire("oppo.intent.action.ACTION_OPEN_POWER_SAVE_MODE");
        assertTrue(mPowerManager.isPowerSaveMode());

        // a window that has not begun leaves power save off
        pick(R.id.open_time_picker, (hour + 1) % 24);
        pick(R.id.close_time_picker, (hour + 2) % 24);
        // The default here is 1, so the assert needs a 0 that was actually written.
        assertEquals(0, Settings.System.getInt(mResolver, "need_to_open_power_save", 1));
        assertFalse(mPowerManager.isPowerSaveMode());

        click("open_time_switch");
        assertEquals(0, alarms().size());
        assertEquals(0, Settings.System.getInt(mResolver, "power_save_auto_open_switch", 1));
    }

    @Test
    public void overnightWindowBegunYesterdayHoldsAfterMidnight() {
        // The default zone is saved and restored in finally, so whatever setLocalTime does to it
        // does not reach later tests.
        TimeZone zone = TimeZone.getDefault();
        try {
            BatteryUsageListTest.setLocalTime(2, 0);
            open();
            click("open_time_switch");
            mController.get().findViewById(R.id.open_time_root).performClick();
            settle();
            // 23:00 to the default 06:00, at 02:00: on now, and off at 06:00 today
            pick(R.id.open_time_picker, 23);
            assertEquals(1, Settings.System.getInt(mResolver, "need_to_open_power_save", 0));
            assertTrue(mPowerManager.isPowerSaveMode());
            // From 02:00, the close at 06:00 the same day is 4 h = 14,400,000 ms ahead. The delta
            // of 60000 ms allows up to one minute of drift.
            assertEquals(4 * 3600000L, Settings.System.getLong(mResolver, "power_save_close_time", -1)
                    - System.currentTimeMillis(), 60000L);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private void pick(int pickerId, int hour) {
        // LocalOppoTimePicker holds a TimePicker as its first child. setHour on it notifies the
        // picker's time change listener, as a user turn would.
        LocalOppoTimePicker picker = mController.get().findViewById(pickerId);
        ((TimePicker) picker.getChildAt(0)).setHour(hour);
        settle();
    }

    private void fire(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            // Alarms are matched by the action of the intent saved in their PendingIntent. Sending
            // that PendingIntent delivers what the alarm would deliver when due.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                try {
                    alarm.operation.send();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        settle();
    }

    @Test
    public void levelRuleTurnsPowerSaveOnAtOnceOrWhenTheBatteryFalls() {
        // Boot is announced first because the battery broadcasts at the end are sent after the
        // screen is destroyed, so something outside the fragment must handle them.
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(mApp.getPackageName()));
        open();
        setBatteryCapacity(18);
        click("open_level_switch");
        // above the default level 15: nothing yet
        assertFalse(mPowerManager.isPowerSaveMode());
        assertEquals(1, Settings.System.getInt(mResolver, "power_save_open_level_switch", 0));

        // the picker moves the level up one step, to 20: now at or below it
        SeekBar seekBar = mController.get().findViewById(R.id.seekbar);
        seekBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(20, Settings.System.getInt(mResolver, "power_save_open_level", 0));
        // The new level takes effect when the switch goes on. Turning the switch off leaves power
        // save off; turning it on again compares capacity 18 with level 20 and turns power save
        // on.
        click("open_level_switch");
        assertFalse(mPowerManager.isPowerSaveMode());
        click("open_level_switch");
        assertTrue(mPowerManager.isPowerSaveMode());

        // later: the battery falls to the level with the screen closed
        click("power_save_switch");
        mController.pause().stop().destroy();
        sendBattery(50);
        // 50 is above the level 20, so the stored main switch stays 0. 20 equals the level, so the
        // rule is inclusive and switches power save on.
        assertEquals(0, Settings.System.getInt(mResolver, "power_save_mode_switch", 0));
        sendBattery(20);
        assertEquals(1, Settings.System.getInt(mResolver, "power_save_mode_switch", 0));
        assertTrue(mPowerManager.isPowerSaveMode());
    }

    @Test
    public void batteryIsIgnoredWhileTheLevelSwitchIsOff() {
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(mApp.getPackageName()));
        // Even at 5, far below the default 15, nothing happens. The level switch, not the level
        // alone, gates the rule.
        sendBattery(5);
        assertEquals(0, Settings.System.getInt(mResolver, "power_save_mode_switch", 0));
        assertFalse(mPowerManager.isPowerSaveMode());
    }
}
