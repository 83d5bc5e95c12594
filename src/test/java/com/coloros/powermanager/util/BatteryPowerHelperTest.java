/*
 * Tests BatteryPowerHelper's snapshot store. Snapshots are saved at chosen times, and each getter
 * is expected to take one snapshot from a window measured from today's midnight. Further tests
 * cover per-package subtraction and addition of PowerSipper lists, and splitting an engine's power
 * among small apps by time of use. The last test has PowerSnapshotReceiver save the current stats
 * and set its next alarm. Local time is moved with helpers from BatteryUsageListTest, and tearDown
 * puts back the default zone captured at construction so a zone change does not leak into later
 * tests.
 */
package com.coloros.powermanager.util;

import static com.coloros.powermanager.fragment.BatteryUsageListTest.rows;
import static com.coloros.powermanager.fragment.BatteryUsageListTest.setLocalTime;
import static com.coloros.powermanager.fragment.BatteryUsageListTest.sipper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.android.internal.os.BatterySipper.DrainType;
import com.android.internal.os.BatteryStatsHelper;
import com.coloros.powermanager.fuelgaue.PowerSnapshotReceiver;
import com.smallapp.usage.SmallAppUsageProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The snapshot store behind the usage lists: which snapshot each read takes, the list arithmetic,
 * the small-app share and the 18:00 / 24:00 writer.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryPowerHelperTest {
    private static final long HOUR = 3600000L;
    private final TimeZone mDefaultZone = TimeZone.getDefault();
    private Context mContext;

    @Before
    public void setUp() {
        mContext = ApplicationProvider.getApplicationContext();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mDefaultZone);
    }

    /**
     * Start of today in the default zone. Every snapshot window in these tests is measured from
     * here.
     */
    private static long midnight() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static List<String> show(ArrayList<PowerSipper> list) {
        List<String> rows = new ArrayList<>();
        for (PowerSipper sipper : list) {
            rows.add(sipper.mPackageName + "=" + sipper.mPower);
        }
        return rows;
    }

    private void save(long time, double power) {
        // Saves one non-small-app row for package a with the given power.
        BatteryPowerHelper.saveSnapshot(mContext, time, rows("APP", "a", power), false);
    }

    @Test
    public void readsTakeTheSnapshotOfTheirWindow() {
        // At 20:30, both of today's snapshots, at 00:01 and 18:02, lie in the past.
        setLocalTime(20, 30);
        long today = midnight();
        long yesterday = today - 24 * HOUR;
        save(today + 60000, 1);
        save(today + 18 * HOUR + 120000, 5);
        // Snapshots for a: today 00:01 = 1, today 18:02 = 5, day-before-yesterday 19:00 = 4,
        // day-before-yesterday 23:30 = 3, and yesterday 03:00 = 2.
        save(yesterday - 5 * HOUR, 4);
        save(yesterday - 30 * 60000, 3);
        save(yesterday + 3 * HOUR, 2);
        // A small-app snapshot at the same time is stored apart. Only reads with the small-app
        // flag true see it, giving s=9.0.
        BatteryPowerHelper.saveSnapshot(mContext, today + 60000, rows("SMALLAPP", "s", 9.0), true);
        ArrayList<PowerSipper> list = new ArrayList<>();
        BatteryPowerHelper.getHourData(mContext, list, 1, 24, false);
        assertEquals(Arrays.asList("a=1.0"), show(list));
        list.clear();
        BatteryPowerHelper.getHour18Data(mContext, list, 1, false);
        assertEquals(Arrays.asList("a=5.0"), show(list));
        list.clear();
        // Yesterday's midnight slot is empty: 03:00 is no 24:00 snapshot.
        BatteryPowerHelper.getHourData(mContext, list, 2, 24, false);
        assertTrue(list.isEmpty());
        // For day 2, the latest snapshot before yesterday's midnight is 23:30, giving 3.
        BatteryPowerHelper.getCloseTo24Data(mContext, list, 2, false);
        assertEquals(Arrays.asList("a=3.0"), show(list));
        list.clear();
        // Day 2 before 18:00 picks yesterday's 03:00 snapshot, giving 2.
        BatteryPowerHelper.getCloseTo24Before18Data(mContext, list, 2, false);
        assertEquals(Arrays.asList("a=2.0"), show(list));
        list.clear();
        // Day 2 near 18:00 before 24:00 picks the 19:00 snapshot of the day before yesterday,
        // giving 4.
        BatteryPowerHelper.getCloseTo18Before24Data(mContext, list, 2, false);
        assertEquals(Arrays.asList("a=4.0"), show(list));
        list.clear();
        BatteryPowerHelper.getHourData(mContext, list, 1, 24, true);
        assertEquals(Arrays.asList("s=9.0"), show(list));
    }

    @Test
    public void subtractionKeepsOnlyWhatIsLeftAndAdditionJoinsRows() {
        ArrayList<PowerSipper> result = new ArrayList<>();
        ArrayList<PowerSipper> lhs = rows("APP", "a", 10.0, "APP", "b", 5.0, "SCREEN", "SCREEN", 2.0);
        // a gives 10 − 4 = 6. SCREEN has no row in the second list, so it passes through at 2.
        BatteryPowerHelper.powerDataSub(lhs, rows("APP", "a", 4.0, "APP", "b", 7.0, "APP", "c", 3.0), result);
        // b used less than the snapshot (the stats started again) and c is only in the snapshot.
        assertEquals(Arrays.asList("a=6.0", "SCREEN=2.0"), show(result));
        // The first list's rows must not be changed in place: a still holds 10.
        assertEquals(10.0, lhs.get(0).mPower, 0);
        result.clear();
        // a gives 1 + 2 = 3. d appears only in the second list and is added unchanged.
        BatteryPowerHelper.powerDataAdd(rows("APP", "a", 1.0), rows("APP", "a", 2.0, "APP", "d", 1.0), result);
        assertEquals(Arrays.asList("a=3.0", "d=1.0"), show(result));
    }

    @Test
    public void engineSharedBySmallAppsTimeOfUse() {
        PowerSipper engine = new PowerSipper("APP", "e", "e", 0, 0, 0, 8, null);
        ArrayList<PowerSipper> small = new ArrayList<>(Arrays.asList(
                new PowerSipper("SMALLAPP", "g", "g", 0, 0, 3000, 0, null),
                new PowerSipper("SMALLAPP", "z", "z", 0, 0, 0, 0, null),
                new PowerSipper("SMALLAPP", "s", "s", 0, 0, 1000, 0, null)));
        // The engine's 8 is split by the times 3000 and 1000 given to g and s. So g gets 8 × 3000
        // / 4000 = 6 and s gets 2. z, with no time, is removed.
        BatteryPowerHelper.reCalSmallAppPower(engine, small);
        assertEquals(Arrays.asList("g=6.0", "s=2.0"), show(small));
        ArrayList<PowerSipper> unused = new ArrayList<>(Arrays.asList(new PowerSipper("SMALLAPP", "z", "z", 0, 0, 0, 0, null)));
        // When the only small app has no time of use, it is removed and the list ends up empty.
        BatteryPowerHelper.reCalSmallAppPower(engine, unused);
        assertTrue(unused.isEmpty());
    }

    @Test
    public void midnightAlarmSavesTheCoalescedStatsAndSetsTheNext18() {
        // 00:03 local time, just after midnight.
        setLocalTime(0, 3);
        // Mapping uid 10050 to a package gives that stats row its package name.
        shadowOf(mContext.getPackageManager()).setPackagesForUid(10050, "com.example.a");
        BatteryStatsHelper.setDeviceUsageList(Arrays.asList(sipper(DrainType.APP, 10050, "com.example.a", 4),
                sipper(DrainType.APP, 1000, "android", 3), sipper(DrainType.APP, 1021, "gps", 2),
                sipper(DrainType.SCREEN, 0, null, 6)));
        Robolectric.setupContentProvider(SmallAppUsageProvider.class, SmallAppUsageProvider.AUTHORITY);
        ContentValues values = new ContentValues();
        values.put("name", "Mini Game");
        values.put("pkg", "com.mini.game");
        values.put("duration", 3000L);
        mContext.getContentResolver().insert(BatteryPowerHelper.SMALL_APP_URI, values);

        // Delivered directly with an empty intent. The receiver is expected to save a snapshot of
        // the stats and the small-app usage set above.
        new PowerSnapshotReceiver().onReceive(mContext, new Intent());

        ArrayList<PowerSipper> list = new ArrayList<>();
        BatteryPowerHelper.getHourData(mContext, list, 1, 24, false);
        // The system's own uids (gps) are counted under the system uid.
        assertEquals(Arrays.asList("SCREEN=6.0", "android=5.0", "com.example.a=4.0"), show(list));
        list.clear();
        BatteryPowerHelper.getHourData(mContext, list, 1, 24, true);
        assertEquals(3000, list.get(0).mForeActTime);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // The next alarm is expected at 18:00 today.
        assertEquals(midnight() + 18 * HOUR, shadowOf(alarmManager).peekNextScheduledAlarm().triggerAtTime);
    }
}
