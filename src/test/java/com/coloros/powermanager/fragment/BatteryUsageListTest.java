/*
 * Builds PowerUsageActivity with a fixed device usage list, installed packages and small-app
 * durations, then reads the rows its three list fragments show for today, yesterday and the day
 * before. Each fragment computes its rows on a worker thread and posts the finished screen to the
 * UI thread, so openList polls and idles the main looper until the list view shows. setLocalTime
 * sets the time of day by swapping the default time zone, and it must come before saveMidnight,
 * because midnight and snapshot times are taken in that zone. Snapshots saved through
 * BatteryPowerHelper supply the earlier totals that the fragments add and subtract.
 */
package com.coloros.powermanager.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.test.core.app.ApplicationProvider;

import com.android.internal.os.BatterySipper;
import com.android.internal.os.BatterySipper.DrainType;
import com.android.internal.os.BatteryStatsHelper;
import com.coloros.oppoguardelf.R;
import com.coloros.powermanager.fuelgaue.FakeUid;
import com.coloros.powermanager.fuelgaue.PowerControlActivity;
import com.coloros.powermanager.fuelgaue.PowerGaugePreference;
import com.coloros.powermanager.fuelgaue.PowerUsageActivity;
import com.coloros.powermanager.util.BatteryPowerHelper;
import com.coloros.powermanager.util.PowerSipper;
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
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The today / yesterday / day-before lists through the real fragments in the tabs screen,
 * and a tap opening the detail screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryUsageListTest {
    private static final long HOUR = 3600000L;
    /**
     * Captured when the test instance is built, so tearDown can restore it after setLocalTime
     * changes the default.
     */
    private final TimeZone mDefaultZone = TimeZone.getDefault();
    private Context mContext;
    private long mMidnight;

    /** Makes the local time of day hour:minute now. */
    public static void setLocalTime(int hour, int minute) {
        long day = 24 * HOUR;
        // Offset from UTC that turns the current UTC time of day into the requested one, kept in
        // [0, day). Example: at 10:00 UTC a target of 20:30 gives (20.5 h - 10 h + 24 h) mod 24 h
        // = 10.5 h.
        long offset = ((hour * HOUR + minute * 60000L) - System.currentTimeMillis() % day + day) % day;
        // Offsets over half a day become negative so the zone stays within 12 hours of UTC: at
        // 02:00 UTC a target of 20:30 gives 18.5 h, used as -5.5 h. SimpleTimeZone has no daylight
        // saving here, so the offset holds all day.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "Test"));
    }

    public static BatterySipper sipper(DrainType type, int uid, String pkg, double power) {
        BatterySipper sipper = new BatterySipper(type, new FakeUid(uid), power);
        sipper.packageWithHighestDrain = pkg;
        // Every sipper reports one minute of use.
        sipper.usageTimeMs = 60000;
        return sipper;
    }

    public static ArrayList<PowerSipper> rows(Object... typePackagePower) {
        ArrayList<PowerSipper> list = new ArrayList<>();
        for (int i = 0; i < typePackagePower.length; i += 3) {
            // Each triple is type, package and power; the package goes in as both the second and
            // the third argument, and the other arguments are zero or null.
            list.add(new PowerSipper((String) typePackagePower[i], (String) typePackagePower[i + 1],
                    (String) typePackagePower[i + 1], 0, 0, 0, (Double) typePackagePower[i + 2], null));
        }
        return list;
    }

    private void install(String pkg, int uid, String label, boolean enabled) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.uid = uid;
        ai.nonLocalizedLabel = label;
        ai.enabled = enabled;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        shadowOf(mContext.getPackageManager()).installPackage(pi);
        // Maps the uid to this package, so a uid from the usage list resolves to it.
        shadowOf(mContext.getPackageManager()).setPackagesForUid(uid, pkg);
    }

    @Before
    public void setUp() {
        mContext = ApplicationProvider.getApplicationContext();
        install("com.example.a", 10050, "App A", true);
        install("com.example.b", 10051, "App B", true);
        // App C is installed but disabled; its 5 mAh row is expected to be left out of the lists.
        install("com.example.c", 10052, "App C", false);
        install(SmallAppUsageProvider.ENGINE_PACKAGE, 10060, "Engine", true);
        BatterySipper wifi = sipper(DrainType.WIFI, 0, null, 3);
        wifi.wifiRunningTimeMs = 7200000;
        // Live totals behind every today list: A 10, B 4, C 5, small-app engine 8, two dex2oat
        // uids at 1.5 and 0.25, screen 12, Wi-Fi 3 and flashlight 2.
        BatteryStatsHelper.setDeviceUsageList(Arrays.asList(
                sipper(DrainType.APP, 10050, "com.example.a", 10), sipper(DrainType.APP, 10051, "com.example.b", 4),
                sipper(DrainType.APP, 10052, "com.example.c", 5), sipper(DrainType.APP, 10060, "com.smallapp.engine", 8),
                sipper(DrainType.APP, 10070, "dex2oat", 1.5), sipper(DrainType.APP, 10071, "dex2oat", 0.25),
                sipper(DrainType.SCREEN, 0, null, 12), wifi, sipper(DrainType.FLASHLIGHT, 0, null, 2)));
        Robolectric.setupContentProvider(SmallAppUsageProvider.class, SmallAppUsageProvider.AUTHORITY);
        // Durations of 3000 and 1000 split the engine's 8 in a 3:1 ratio, giving Mini Game 6 and
        // Mini Shop 2.
        addSmallApp("Mini Game", 3000);
        addSmallApp("Mini Shop", 1000);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mDefaultZone);
    }

    private void addSmallApp(String name, long duration) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // For example "Mini Game" becomes com.mini.minigame.
        values.put("pkg", "com.mini." + name.replace(" ", "").toLowerCase());
        values.put("duration", duration);
        mContext.getContentResolver().insert(BatteryPowerHelper.SMALL_APP_URI, values);
    }

    /** Snapshots of today's 00:00 and 18:00 and of yesterday's 00:00 and 18:00. */
    private void saveSnapshots() {
        saveMidnight();
        // Times are relative to today's local midnight: 00:00:01 today (A 25, screen 15), 18:00
        // today (30, 20), 00:00 yesterday (8, 6) and 18:00 yesterday, six hours before today's
        // midnight (20, 10).
        BatteryPowerHelper.saveSnapshot(mContext, mMidnight + 1000, rows("APP", "com.example.a", 25.0, "SCREEN", "SCREEN", 15.0), false);
        BatteryPowerHelper.saveSnapshot(mContext, mMidnight + 18 * HOUR, rows("APP", "com.example.a", 30.0, "SCREEN", "SCREEN", 20.0), false);
        BatteryPowerHelper.saveSnapshot(mContext, mMidnight - 24 * HOUR, rows("APP", "com.example.a", 8.0, "SCREEN", "SCREEN", 6.0), false);
        BatteryPowerHelper.saveSnapshot(mContext, mMidnight - 6 * HOUR, rows("APP", "com.example.a", 20.0, "SCREEN", "SCREEN", 10.0), false);
    }

    private void saveMidnight() {
        // Calendar.getInstance uses the default zone, so this must run after setLocalTime for the
        // midnight to match the local day set by the test.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        mMidnight = calendar.getTimeInMillis();
    }

    private PreferenceFragmentCompat openList(Class<? extends Fragment> fragmentClass) throws Exception {
        PowerUsageActivity activity = Robolectric.buildActivity(PowerUsageActivity.class).setup().get();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getClass() == fragmentClass) {
                PreferenceFragmentCompat list = (PreferenceFragmentCompat) fragment;
                // Up to 500 polls of 10 ms each: the sleep gives the worker thread time, and the
                // idle runs the screen it posts, after which the list view becomes visible.
                for (int i = 0; i < 500 && list.getListView().getVisibility() != View.VISIBLE; i++) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                assertEquals(View.VISIBLE, list.getListView().getVisibility());
                return list;
            }
        }
        throw new AssertionError("no " + fragmentClass.getSimpleName());
    }

    private static List<String> titlesAndPowers(PreferenceFragmentCompat list) {
        List<String> rows = new ArrayList<>();
        // The rows sit in the first preference of the screen, which is a group; each title is
        // paired with its mPower.
        PreferenceGroup group = (PreferenceGroup) list.getPreferenceScreen().getPreference(0);
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            PowerGaugePreference row = (PowerGaugePreference) group.getPreference(i);
            rows.add(row.getTitle() + "=" + row.getBatteryPower().mPower);
        }
        return rows;
    }

    @Test
    public void todayAfter18AddsTodays18SnapshotLessMidnightsAndSharesTheEngineAmongSmallApps() throws Exception {
        setLocalTime(20, 30);
        saveSnapshots();
        // Screen is 12 + 20 - 15 = 17 and A is 10 + 30 - 25 = 15; the rows come in falling order
        // of power, and the dex2oat row is 1.5 + 0.25 = 1.75.
        PreferenceFragmentCompat list = openList(PreferenceFragment1.class);
        // live + 18:00 - 00:00 for A and the screen; App C is disabled; dex2oat rows are one row;
        // the flashlight row (no row type of its own) is left out.
        assertEquals(Arrays.asList("Screen=17.0", "App A=15.0", "Mini Game=6.0", "App B=4.0", "Wi-Fi=3.0",
                "Mini Shop=2.0", "dex2oat=1.75"), titlesAndPowers(list));
    }

    @Test
    public void todayBefore18SubtractsMidnightsSnapshot() throws Exception {
        setLocalTime(10, 0);
        saveMidnight();
        BatteryPowerHelper.saveSnapshot(mContext, mMidnight + 1000, rows("APP", "com.example.a", 3.0, "SCREEN", "SCREEN", 4.0), false);
        // Before 18:00 only the midnight snapshot is subtracted: screen 12 - 4 = 8 and A 10 - 3 =
        // 7; the other rows keep their live values.
        assertEquals(Arrays.asList("Screen=8.0", "App A=7.0", "Mini Game=6.0", "App B=4.0", "Wi-Fi=3.0", "Mini Shop=2.0",
                "dex2oat=1.75"), titlesAndPowers(openList(PreferenceFragment1.class)));
    }

    @Test
    public void yesterdayIsMidnightPlusYesterdays18LessYesterdaysMidnight() throws Exception {
        setLocalTime(20, 30);
        saveSnapshots();
        // Today's 00:00 snapshot plus yesterday's 18:00 less yesterday's 00:00: A 25 + 20 - 8 = 37
        // and screen 15 + 10 - 6 = 19; no live rows appear.
        assertEquals(Arrays.asList("App A=37.0", "Screen=19.0"), titlesAndPowers(openList(PreferenceFragment2.class)));
    }

    @Test
    public void leftWhileLoadingAndOpenedAgainShowsTheRows() throws Exception {
        setLocalTime(20, 30);
        saveSnapshots();
        PreferenceFragmentCompat list = openList(PreferenceFragment2.class);
        // detached at once after a reload starts, then after a reload has posted its screen
        for (int i = 0; i < 6; i++) {
            // The steps run detach, attach, detach, attach, detach, attach. Steps 0 and 1 switch
            // without waiting; from step 2 on the worker finishes each time, but at step 3 the
            // main looper is not idled, so the posted screen is still pending when step 4
            // detaches. The final attach must still show yesterday's rows.
            FragmentTransaction transaction = list.getParentFragmentManager().beginTransaction();
            (i % 2 == 0 ? transaction.detach(list) : transaction.attach(list)).commitNow();
            if (i >= 2) {
                waitForWorkers();
                if (i != 3) {
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
        }
        assertEquals(Arrays.asList("App A=37.0", "Screen=19.0"), titlesAndPowers(list));
    }

    private static void waitForWorkers() throws InterruptedException {
        // Polls for up to 5 s while any live thread's class name contains PreferenceFragment,
        // which is how the fragments' worker threads are recognised.
        for (int i = 0; i < 500 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getClass().getName().contains("PreferenceFragment")); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void yesterdayWithoutTheEarlierSnapshotsIsItsBaseAlone() throws Exception {
        setLocalTime(20, 30);
        saveMidnight();
        // With only a 02:00 snapshot today, yesterday shows A 9 from it alone; adding a 00:00:01
        // snapshot then makes it 25, so the earlier of today's snapshots is used.
        BatteryPowerHelper.saveSnapshot(mContext, mMidnight + 2 * HOUR, rows("APP", "com.example.a", 9.0), false);
        assertEquals(Arrays.asList("App A=9.0"), titlesAndPowers(openList(PreferenceFragment2.class)));
        BatteryPowerHelper.saveSnapshot(mContext, mMidnight + 1000, rows("APP", "com.example.a", 25.0), false);
        assertEquals(Arrays.asList("App A=25.0"), titlesAndPowers(openList(PreferenceFragment2.class)));
    }

    @Test
    public void dayBeforeYesterdayIsYesterdaysMidnightSnapshotAloneWithoutItsOwn() throws Exception {
        setLocalTime(20, 30);
        saveSnapshots();
        // The day before yesterday is yesterday's 00:00 snapshot alone (A 8, screen 6), with
        // nothing taken from the 18:00 snapshots.
        assertEquals(Arrays.asList("App A=8.0", "Screen=6.0"), titlesAndPowers(openList(PreferenceFragment3.class)));
    }

    @Test
    public void reloadShowsItsScreenFromTheUiThreadWithOneDex2oatRow() throws Exception {
        setLocalTime(10, 0);
        PreferenceFragmentCompat list = openList(PreferenceFragment1.class);
        PreferenceScreen shown = list.getPreferenceScreen();
        list.getParentFragmentManager().beginTransaction().detach(list).commitNow();
        list.getParentFragmentManager().beginTransaction().attach(list).commitNow();
        waitForWorkers();
        // the worker is done; its screen waits for the UI thread
        assertSame(shown, list.getPreferenceScreen());
        // Idling runs the screen the worker posted, which replaces the one shown before.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(titlesAndPowers(list).contains("dex2oat=1.75"));
    }

    @Test
    public void tapOpensDetailScreenWithTheRow() throws Exception {
        setLocalTime(20, 30);
        saveSnapshots();
        PreferenceFragmentCompat list = openList(PreferenceFragment1.class);
        ((PreferenceGroup) list.getPreferenceScreen().getPreference(0)).getPreference(1).performClick();
        Intent intent = shadowOf(list.getActivity()).getNextStartedActivity();
        assertEquals(PowerControlActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("APP", intent.getStringExtra("drainType"));
        assertEquals("com.example.a", intent.getStringExtra("pkgName"));
        assertEquals(0, intent.getIntExtra("callingSource", -1));
        PowerControlActivity detail = Robolectric.buildActivity(PowerControlActivity.class, intent).setup().get();
        assertEquals("App A", ((TextView) detail.findViewById(R.id.power_detail_title)).getText().toString());
        assertEquals("Today", ((TextView) detail.findViewById(R.id.power_detail_day)).getText().toString());
        // 15 is App A's figure for today at 20:30, shown with two decimals.
        assertEquals("Power used: 15.00 mAh", ((TextView) detail.findViewById(R.id.power_detail_power)).getText().toString());
        assertEquals("Battery usage details", detail.getTitle().toString());
    }
}
