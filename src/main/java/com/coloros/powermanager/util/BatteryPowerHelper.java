package com.coloros.powermanager.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Process;
import android.text.TextUtils;

import androidx.preference.PreferenceGroup;

import com.android.internal.os.BatterySipper;
import com.android.internal.os.BatteryStatsHelper;
import com.coloros.oppoguardelf.R;
import com.coloros.powermanager.fuelgaue.PowerGaugePreference;
import com.coloros.util.OppoLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The battery-usage history: snapshots of the usage list saved at 18:00 and 24:00, their reads by
 * day, the arithmetic the screens combine them with, and the small-app rules.
 *
 * A snapshot is every row of the usage list at one moment, all with that moment's time. Day
 * offset n names the date n - 1 days before today: its hour 24 is the snapshot saved at the
 * midnight that begins it (the 24:00 of the date before) and its hour 18 the one saved at 18:00.
 * The reads fill the given list and leave it empty when no snapshot fits.
 */
public class BatteryPowerHelper {
    private static final String TAG = "BatteryPowerHelper";

    /** The small-app engine's provider: one row per small app (name, pkg, icon, duration). */
    public static final Uri SMALL_APP_URI = Uri.parse("content://com.smallapp.usage.provider/usage");
    /** The engine whose process runs the small apps; its row is their total. */
    public static final String SMALL_APP_PACKAGE = "com.smallapp.engine";

    public static final String DRAIN_TYPE_APP = "APP";
    public static final String DRAIN_TYPE_SMALL_APP = "SMALLAPP";

    private static final long HOUR_MS = 60 * 60 * 1000L;
    private static final long DAY_MS = 24 * HOUR_MS;
    /** A snapshot written within this time after its hour counts as that hour's. */
    private static final long SLOT_WINDOW_MS = 10 * 60 * 1000L;
    private static final long KEEP_MS = 4 * DAY_MS;
    private static final int REBOOT_TIME = 0;

    private static final String TABLE = "power_snapshot";
    private static final String[] COLUMNS = {"drain_type", "package_with_highest_drain",
            "package_name", "foreground_time", "background_time", "fore_act_time", "power", "icon"};

    public static void getHourData(Context context, ArrayList<PowerSipper> list, int day, int hour,
            boolean isSmall) {
        long slot = getDayStart(day) + (hour == 24 ? 0 : hour * HOUR_MS);
        readSnapshot(context, list, isSmall, slot, slot + SLOT_WINDOW_MS, slot);
    }

    public static void getHour18Data(Context context, ArrayList<PowerSipper> list, int day,
            boolean isSmall) {
        getHourData(context, list, day, 18, isSmall);
    }

    /**
     * The snapshot nearest to the day's midnight, from the evening before to 18:00.
     */
    public static void getCloseTo24Data(Context context, ArrayList<PowerSipper> list, int day,
            boolean isSmall) {
        long midnight = getDayStart(day);
        readSnapshot(context, list, isSmall, midnight - 6 * HOUR_MS + SLOT_WINDOW_MS,
                midnight + 18 * HOUR_MS, midnight);
    }

    /**
     * The first snapshot after the day's midnight and before its 18:00.
     */
    public static void getCloseTo24Before18Data(Context context, ArrayList<PowerSipper> list, int day,
            boolean isSmall) {
        long midnight = getDayStart(day);
        readSnapshot(context, list, isSmall, midnight + SLOT_WINDOW_MS, midnight + 18 * HOUR_MS,
                midnight);
    }

    /**
     * The first snapshot after 18:00 of the evening before the day's midnight.
     */
    public static void getCloseTo18Before24Data(Context context, ArrayList<PowerSipper> list, int day,
            boolean isSmall) {
        long midnight = getDayStart(day);
        readSnapshot(context, list, isSmall, midnight - 6 * HOUR_MS + SLOT_WINDOW_MS, midnight,
                midnight - 6 * HOUR_MS);
    }

    /**
     * result = lhs + rhs, row by row (rows match on drain type and package).
     */
    public static void powerDataAdd(ArrayList<PowerSipper> lhs, ArrayList<PowerSipper> rhs,
            ArrayList<PowerSipper> result) {
        for (PowerSipper sipper : lhs) {
            addTo(result, sipper, 1);
        }
        for (PowerSipper sipper : rhs) {
            addTo(result, sipper, 1);
        }
    }

    /**
     * result = lhs - rhs, row by row. Rows only rhs has are not counted, and a row that comes out
     * with neither power nor use left (the stats started again since rhs) is dropped.
     */
    public static void powerDataSub(ArrayList<PowerSipper> lhs, ArrayList<PowerSipper> rhs,
            ArrayList<PowerSipper> result) {
        ArrayList<PowerSipper> temp = new ArrayList<>();
        for (PowerSipper sipper : lhs) {
            addTo(temp, sipper, 1);
        }
        for (PowerSipper sipper : rhs) {
            if (find(temp, sipper) != null) {
                addTo(temp, sipper, -1);
            }
        }
        for (PowerSipper sipper : temp) {
            if (sipper.mPower > 0 || sipper.mForeActTime > 0) {
                sipper.mPower = Math.max(sipper.mPower, 0);
                sipper.mForegroundTime = Math.max(sipper.mForegroundTime, 0);
                sipper.mBackgroundTime = Math.max(sipper.mBackgroundTime, 0);
                sipper.mForeActTime = Math.max(sipper.mForeActTime, 0);
                result.add(sipper);
            }
        }
    }

    /**
     * Takes the small-app engine's row out of the list and returns it, or null when it has none.
     */
    public static PowerSipper getSmallAppTotalPower(ArrayList<PowerSipper> list) {
        for (PowerSipper sipper : list) {
            if (DRAIN_TYPE_APP.equals(sipper.mDrainType) && SMALL_APP_PACKAGE.equals(sipper.mPackageName)) {
                list.remove(sipper);
                return sipper;
            }
        }
        return null;
    }

    /**
     * Shares the engine's power among the small apps by their time of use. Small apps without use
     * are dropped; when none is left the list is empty and the engine's row stands alone.
     */
    public static void reCalSmallAppPower(PowerSipper total, ArrayList<PowerSipper> smallList) {
        long totalTime = 0;
        for (int i = smallList.size() - 1; i >= 0; i--) {
            if (smallList.get(i).mForeActTime <= 0) {
                smallList.remove(i);
            } else {
                totalTime += smallList.get(i).mForeActTime;
            }
        }
        for (PowerSipper sipper : smallList) {
            sipper.mPower = total.mPower * sipper.mForeActTime / totalTime;
        }
    }

    /**
     * One row per sipper, in list order, each with its share of the list's power.
     */
    public static void addPreferenceForList(Context context, ArrayList<PowerSipper> list,
            PreferenceGroup group) {
        double totalPower = 0;
        for (PowerSipper sipper : list) {
            totalPower += sipper.mPower;
        }
        for (PowerSipper sipper : list) {
            double share = totalPower > 0 ? sipper.mPower * 100 / totalPower : 0;
            group.addPreference(new PowerGaugePreference(context, getTitle(context, sipper), share, sipper));
        }
    }

    private static String getTitle(Context context, PowerSipper sipper) {
        if (DRAIN_TYPE_APP.equals(sipper.mDrainType)) {
            PackageManager pm = context.getPackageManager();
            try {
                ApplicationInfo ai = pm.getApplicationInfo(sipper.mPackageName, 0);
                String label = Utils.deleteMessyCode(ai.loadLabel(pm).toString().trim());
                if (!"".equals(label)) {
                    return label;
                }
            } catch (PackageManager.NameNotFoundException e) {
                OppoLog.d(TAG, "getTitle: no app " + sipper.mPackageName);
            }
            return sipper.mPackageWithHighestDrain;
        } else if (DRAIN_TYPE_SMALL_APP.equals(sipper.mDrainType)) {
            return sipper.mPackageWithHighestDrain;
        }
        int id = 0;
        if ("PHONE".equals(sipper.mDrainType)) {
            id = R.string.power_phone;
        } else if ("SCREEN".equals(sipper.mDrainType)) {
            id = R.string.power_screen;
        } else if ("CELL".equals(sipper.mDrainType)) {
            id = R.string.power_cell;
        } else if ("WIFI".equals(sipper.mDrainType)) {
            id = R.string.power_wifi;
        } else if ("IDLE".equals(sipper.mDrainType)) {
            id = R.string.power_idle;
        } else if ("BLUETOOTH".equals(sipper.mDrainType)) {
            id = R.string.power_bluetooth;
        }
        return id != 0 ? context.getString(id) : sipper.mDrainType;
    }

    /**
     * The writer: saves the usage list and the small apps' use as they are now, and drops
     * snapshots older than the screens read.
     */
    public static void saveSnapshot(Context context) {
        long now = System.currentTimeMillis();
        saveSnapshot(context, now, getCurrentPowerList(context), false);
        saveSnapshot(context, now, getCurrentSmallAppList(context), true);
    }

    public static void saveSnapshot(Context context, long time, ArrayList<PowerSipper> list,
            boolean isSmall) {
        SnapshotDbHelper helper = new SnapshotDbHelper(context);
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();
            try {
                db.delete(TABLE, "time < ?", new String[] {String.valueOf(time - KEEP_MS)});
                for (PowerSipper sipper : list) {
                    ContentValues values = new ContentValues();
                    values.put("time", time);
                    values.put("small", isSmall ? 1 : 0);
                    values.put("drain_type", sipper.mDrainType);
                    values.put("package_with_highest_drain", sipper.mPackageWithHighestDrain);
                    values.put("package_name", sipper.mPackageName);
                    values.put("foreground_time", sipper.mForegroundTime);
                    values.put("background_time", sipper.mBackgroundTime);
                    values.put("fore_act_time", sipper.mForeActTime);
                    values.put("power", sipper.mPower);
                    values.put("icon", sipper.mIcon);
                    db.insert(TABLE, null, values);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            OppoLog.d(TAG, "saveSnapshot: time=" + time + ", small=" + isSmall + ", rows=" + list.size());
        } catch (Exception e) {
            OppoLog.e(TAG, "saveSnapshot error:" + e);
        } finally {
            helper.close();
        }
    }

    /**
     * The live usage list keyed as the today screen keys it: apps by package (dex2oat and the
     * like by process name), hardware by drain type.
     */
    private static ArrayList<PowerSipper> getCurrentPowerList(Context context) {
        ArrayList<PowerSipper> list = new ArrayList<>();
        BatteryStatsHelper statsHelper = new BatteryStatsHelper(context);
        statsHelper.create(null);
        statsHelper.refreshStats(0, -1);
        for (BatterySipper sipper : Utils.getCoalescedUsageList(statsHelper.getUsageList())) {
            if (!(sipper.totalSmearedPowerMah > 0)) {
                continue;
            }
            if (sipper.drainType != BatterySipper.DrainType.APP) {
                String type = sipper.drainType.name();
                long time = sipper.drainType == BatterySipper.DrainType.WIFI ? sipper.wifiRunningTimeMs
                        : sipper.drainType == BatterySipper.DrainType.BLUETOOTH ? sipper.bluetoothRunningTimeMs
                        : sipper.usageTimeMs;
                addTo(list, new PowerSipper(type, sipper.packageWithHighestDrain, type, time, 0, 0,
                        sipper.totalSmearedPowerMah, null), 1);
            } else if (sipper.getUid() != Process.ROOT_UID) {
                String packageName = sipper.getUid() == Process.SYSTEM_UID
                        ? sipper.packageWithHighestDrain : Utils.getDefaultPackageName(context, sipper);
                if (packageName == null || "".equals(packageName)) {
                    continue;
                }
                addTo(list, new PowerSipper(DRAIN_TYPE_APP, packageName, packageName,
                        PowerUtils.getForegroundServiceTimeMs(sipper.uidObj, REBOOT_TIME),
                        PowerUtils.getProcessBackgroundTimeMs(sipper.uidObj, REBOOT_TIME),
                        PowerUtils.getForegroundActivityTimeMs(sipper.uidObj, REBOOT_TIME),
                        sipper.totalSmearedPowerMah, null), 1);
            }
        }
        return list;
    }

    private static ArrayList<PowerSipper> getCurrentSmallAppList(Context context) {
        ArrayList<PowerSipper> list = new ArrayList<>();
        try (Cursor cr = context.getContentResolver().query(SMALL_APP_URI, null, null, null, null)) {
            while (cr != null && cr.moveToNext()) {
                list.add(new PowerSipper(DRAIN_TYPE_SMALL_APP, cr.getString(cr.getColumnIndex("name")),
                        cr.getString(cr.getColumnIndex("pkg")), 0, 0,
                        cr.getLong(cr.getColumnIndex("duration")), 0, cr.getBlob(cr.getColumnIndex("icon"))));
            }
        } catch (Exception e) {
            OppoLog.e(TAG, "getCurrentSmallAppList error:" + e);
        }
        return list;
    }

    /**
     * Midnight at the start of the date day - 1 days before today, local time.
     */
    private static long getDayStart(int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, 1 - day);
        return calendar.getTimeInMillis();
    }

    /**
     * Fills list with the rows of the snapshot in [from, to) whose time is nearest to anchor.
     */
    private static void readSnapshot(Context context, ArrayList<PowerSipper> list, boolean isSmall,
            long from, long to, long anchor) {
        String small = isSmall ? "1" : "0";
        SnapshotDbHelper helper = new SnapshotDbHelper(context);
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            long time;
            try (Cursor cr = db.rawQuery("SELECT time FROM " + TABLE
                    + " WHERE small = ? AND time >= ? AND time < ? ORDER BY abs(time - ?) LIMIT 1",
                    new String[] {small, String.valueOf(from), String.valueOf(to),
                            String.valueOf(anchor)})) {
                if (!cr.moveToFirst()) {
                    return;
                }
                time = cr.getLong(0);
            }
            try (Cursor cr = db.query(TABLE, COLUMNS, "small = ? AND time = ?",
                    new String[] {small, String.valueOf(time)}, null, null, null)) {
                while (cr.moveToNext()) {
                    list.add(new PowerSipper(cr.getString(0), cr.getString(1), cr.getString(2),
                            cr.getLong(3), cr.getLong(4), cr.getLong(5), cr.getDouble(6), cr.getBlob(7)));
                }
            }
        } catch (Exception e) {
            OppoLog.e(TAG, "readSnapshot error:" + e);
        } finally {
            helper.close();
        }
    }

    private static PowerSipper find(ArrayList<PowerSipper> list, PowerSipper sipper) {
        for (PowerSipper item : list) {
            if (TextUtils.equals(item.mDrainType, sipper.mDrainType)
                    && TextUtils.equals(item.mPackageName, sipper.mPackageName)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Adds sign * sipper into its row of list, or a copy of it as a new row.
     */
    private static void addTo(ArrayList<PowerSipper> list, PowerSipper sipper, int sign) {
        PowerSipper item = find(list, sipper);
        if (item == null) {
            list.add(new PowerSipper(sipper.mDrainType, sipper.mPackageWithHighestDrain,
                    sipper.mPackageName, sign * sipper.mForegroundTime, sign * sipper.mBackgroundTime,
                    sign * sipper.mForeActTime, sign * sipper.mPower, sipper.mIcon));
        } else {
            item.mForegroundTime += sign * sipper.mForegroundTime;
            item.mBackgroundTime += sign * sipper.mBackgroundTime;
            item.mForeActTime += sign * sipper.mForeActTime;
            item.mPower += sign * sipper.mPower;
        }
    }

    /**
     * The snapshot store: one row per sipper of a snapshot, all rows of one snapshot sharing its
     * time; small is 1 for the small apps' rows.
     */
    private static class SnapshotDbHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "battery_power.db";
        private static final int DATABASE_VERSION = 1;

        SnapshotDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " time INTEGER, small INTEGER, drain_type TEXT, package_with_highest_drain TEXT,"
                    + " package_name TEXT, foreground_time INTEGER, background_time INTEGER,"
                    + " fore_act_time INTEGER, power REAL, icon BLOB)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
