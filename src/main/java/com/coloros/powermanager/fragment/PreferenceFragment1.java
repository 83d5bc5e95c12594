/*
 * Shows today's battery usage per app and per hardware part as a preference list, with a loading
 * view in its place until the list is built. onViewCreated hides the list and starts a worker
 * thread. The worker reads live stats from BatteryStatsHelper and small-app rows from a content
 * provider, and combines them with stored hourly data through BatteryPowerHelper. It then sorts
 * the entries, fills a new PreferenceScreen and posts it to mHandler, which shows the screen and
 * swaps the views. Tapping an entry opens PowerControlActivity with that entry's details, and
 * onDestroyView interrupts a worker that is still running.
 */
package com.coloros.powermanager.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.os.BatterySipper;
import com.android.internal.os.BatteryStatsHelper;
import com.color.support.preference.ColorPreferenceFragment;
import com.coloros.oppoguardelf.R;
import com.coloros.powermanager.fuelgaue.PowerControlActivity;
import com.coloros.powermanager.fuelgaue.PowerGaugePreference;
import com.coloros.powermanager.util.BatteryPowerHelper;
import com.coloros.powermanager.util.PowerSipper;
import com.coloros.powermanager.util.PowerUtils;
import com.coloros.powermanager.util.Utils;
import com.coloros.util.OppoLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PreferenceFragment1 extends ColorPreferenceFragment {
    /**
     * Passed as the second argument to each of the three PowerUtils time queries in
     * addPowerGaugeDate.
     */
    private static final int REBOOT_TIME = 0;
    private static final String PROCESS_DEX2OAT = "dex2oat";
    private static String TAG = "PreferenceFragment1";
    /**
     * Holds the first sipper named "dex2oat" seen during one getCurrentBatteryStats pass. Later
     * dex2oat sippers are added into it, and addDex2oatPreference turns the sum into a single
     * entry when the pass ends.
     */
    private BatterySipper mSipperDex2oat = null;
    private BatteryStatsHelper mStatsHelper;
    private Context mContext;
    private Thread mWorkThread;
    /**
     * Created when the fragment is constructed, so it posts to the looper of the constructing
     * thread. The worker uses it to hand the finished screen back to that thread.
     */
    private Handler mHandler = new Handler();
    private View mLoadingView;
    private RecyclerView mListView;
    private View mView;
    /**
     * Written by the worker thread and filled by addPreferenceForList before the screen is posted.
     * It is the only category in each newly built screen.
     */
    private PreferenceGroup mPreferenceGroup;

    /**
     * The helper is created here from the saved state because the worker later calls refreshStats
     * on it in getCurrentBatteryStats.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        OppoLog.d(TAG, "onCreate");
        mContext = getActivity();
        mStatsHelper = new BatteryStatsHelper(mContext);
        mStatsHelper.create(bundle);
    }

    /**
     * Each call assigns a new, unstarted thread to mWorkThread before the isAlive check. If start
     * throws, the error is only logged and the loading view stays visible, because nothing else
     * swaps the views.
     */
    private void updateFragmentContent() {
        mWorkThread = new Thread() {
            @Override
            public void run() {
                // loop() is never called on this looper, so nothing posted to the worker's own
                // thread would run; results go out through mHandler only.
                Looper.prepare();
                OppoLog.d(TAG, "updateFragmentContent 1");
                final PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(mContext);
                mPreferenceGroup = new PreferenceCategory(mContext);
                mPreferenceGroup.setLayoutResource(R.layout.oppo_preference_category_layout_without_divider_local);
                screen.addPreference(mPreferenceGroup);

                ArrayList<PowerSipper> powerUsageList = new ArrayList<>();
                ArrayList<PowerSipper> smallPowerList = new ArrayList<>();

                // System usage is read first. getSmallAppTotalPower searches that list for a
                // small-app total, and the provider is queried only when one is found. The per-app
                // small-app rows are added when any are left after reCalSmallAppPower; otherwise
                // the total entry itself is added.
                getTodayBatteryStats(powerUsageList, false);
                PowerSipper smallAppPower = BatteryPowerHelper.getSmallAppTotalPower(powerUsageList);
                if (smallAppPower != null) {
                    getTodayBatteryStats(smallPowerList, true);
                    if (smallPowerList.size() > 0) {
                        BatteryPowerHelper.reCalSmallAppPower(smallAppPower, smallPowerList);
                        // Checked a second time because reCalSmallAppPower is handed
                        // smallPowerList, and the total must still be added when no row is left
                        // after that call.
                        if (smallPowerList.size() > 0) {
                            powerUsageList.addAll(smallPowerList);
                        } else {
                            powerUsageList.add(smallAppPower);
                        }
                    } else {
                        powerUsageList.add(smallAppPower);
                    }
                }
                // A worker whose view was destroyed stops here, before it fills the group or posts.
                if (isInterrupted()) {
                    return;
                }
                // A PowerSipper instance is used as the Comparator, so the preference order
                // follows PowerSipper's compare method.
                Collections.sort(powerUsageList, new PowerSipper());
                BatteryPowerHelper.addPreferenceForList(mContext, powerUsageList, mPreferenceGroup);

                // Views and the shown screen may only be touched from the thread mHandler was
                // created on, so the built screen and the loading and list swap are posted there.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A view destroyed after this was posted gets no screen.
                        if (getView() == null) {
                            return;
                        }
                        setPreferenceScreen(screen);
                        mLoadingView.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);
                        OppoLog.d(TAG, "updateFragmentContent--1");
                    }
                });
            }
        };
        // A failed start is caught here so that it cannot propagate out of onViewCreated.
        if (!mWorkThread.isAlive()) {
            try {
                mWorkThread.start();
            } catch (Exception e) {
                e.printStackTrace();
                OppoLog.e(TAG, "mWorkThread.start error:" + e);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return super.onCreateView(layoutInflater, viewGroup, bundle);
    }

    /**
     * Order matters here: mListView and mLoadingView must be assigned before updateFragmentContent
     * starts the worker, because the worker's posted runnable reads both fields.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView = getListView();
        setDivider(null);
        ViewCompat.setNestedScrollingEnabled(mListView, true);

        // pm_fragment is inflated against the list's parent with attachToRoot false and then added
        // as a sibling of the list, so its loading view sits in the same container as the list.
        ViewGroup parent = (ViewGroup) mListView.getParent();
        mView = LayoutInflater.from(getContext()).inflate(R.layout.pm_fragment, parent, false);
        if (mView.getParent() == null) {
            parent.addView(mView);
        }

        mLoadingView = mView.findViewById(R.id.loading_view_layout);

        // The list stays hidden and the loading view stays shown until the worker's runnable swaps
        // them.
        mListView.setVisibility(View.GONE);
        mListView.setPadding(0, (int) getResources().getDimension(R.dimen.tab_layout_list_view_padding), 0, (int) getResources().getDimension(R.dimen.list_view_padding_bottom));
        mLoadingView.setVisibility(View.VISIBLE);

        updateFragmentContent();
    }

    /**
     * interrupt only sets a flag. The worker reads that flag once, after the stats queries are
     * finished, so queries already running are not cut short.
     */
    @Override
    public void onDestroyView() {
        if (mWorkThread != null && mWorkThread.isAlive()) {
            mWorkThread.interrupt();
            mWorkThread = null;
        }
        super.onDestroyView();
        OppoLog.d(TAG, "onDestroyView()");
    }

    /**
     * Fills powerUsageList with today's usage. When isSmallApp is true it uses small-app data
     * instead of system battery stats.
     */
    private void getTodayBatteryStats(ArrayList<PowerSipper> powerUsageList, boolean isSmallApp) {
        // realTimeList receives current usage from the stats helper or the small-app provider. The
        // other three lists receive stored hourly data that BatteryPowerHelper fills, and they are
        // merged with realTimeList below.
        ArrayList<PowerSipper> realTimeList = new ArrayList<>();
        ArrayList<PowerSipper> hour24List = new ArrayList<>();
        ArrayList<PowerSipper> hour18List = new ArrayList<>();
        ArrayList<PowerSipper> closeTo24List = new ArrayList<>();

        if (isSmallApp) {
            getCurrentSmallAppBatteryStats(realTimeList);
        } else {
            getCurrentBatteryStats(realTimeList);
        }
        // calendar18 is today at exactly 18:00:00.000 and calendar is the current time. The first
        // branch runs only when now is strictly later: at 18:30 it runs, while at exactly
        // 18:00:00.000 or at 09:15 the else branch runs.
        Calendar calendar18 = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        calendar18.set(Calendar.HOUR_OF_DAY, 18);
        calendar18.set(Calendar.MINUTE, 0);
        calendar18.set(Calendar.SECOND, 0);
        calendar18.set(Calendar.MILLISECOND, 0);
        if (!calendar18.equals(calendar) && !calendar.before(calendar18)) {
            OppoLog.d(TAG, "getTodayBatteryStats after 18");
            // With both 18 and 24 data present, powerDataSub combines them into actualUsageList
            // and powerDataAdd merges that list with live usage. If the 24 data is empty,
            // closeTo24 data is used in its place. If that is empty too, the 18 data is merged
            // with live usage directly.
            BatteryPowerHelper.getHourData(mContext, hour18List, 1, 18, isSmallApp);
            BatteryPowerHelper.getHourData(mContext, hour24List, 1, 24, isSmallApp);
            if (hour18List.size() > 0) {
                if (hour24List.size() > 0) {
                    OppoLog.d(TAG, "getTodayBatteryStats list24.size() > 0");
                    ArrayList<PowerSipper> actualUsageList = new ArrayList();
                    BatteryPowerHelper.powerDataSub(hour18List, hour24List, actualUsageList);
                    BatteryPowerHelper.powerDataAdd(realTimeList, actualUsageList, powerUsageList);
                } else {
                    OppoLog.d(TAG, "getTodayBatteryStats list24.size() < = 0");
                    BatteryPowerHelper.getCloseTo24Data(mContext, closeTo24List, 1, isSmallApp);
                    if (closeTo24List.size() > 0) {
                        OppoLog.d(TAG, "getTodayBatteryStats listCloseTo24.size() > 0");
                        ArrayList<PowerSipper> actualUsageList = new ArrayList();
                        BatteryPowerHelper.powerDataSub(hour18List, closeTo24List, actualUsageList);
                        BatteryPowerHelper.powerDataAdd(realTimeList, actualUsageList, powerUsageList);
                    } else {
                        OppoLog.d(TAG, "getTodayBatteryStats listCloseTo24.size() > 0");
                        BatteryPowerHelper.powerDataAdd(realTimeList, hour18List, powerUsageList);
                    }
                }
            } else {
                // Without 18 data, live usage is combined with the 24 data through powerDataSub.
                // When the 24 data is empty as well, live usage is copied unchanged.
                OppoLog.d(TAG, "getTodayBatteryStats list18.size() < 0");
                if (hour24List.size() > 0) {
                    OppoLog.d(TAG, "getTodayBatteryStats list24.size() > 0");
                    BatteryPowerHelper.powerDataSub(realTimeList, hour24List, powerUsageList);
                } else {
                    OppoLog.w(TAG, "getTodayBatteryStats bad action !! change time !!");
                    powerUsageList.addAll(realTimeList);
                }
            }
        } else {
            // Before 18:00 only the 24 data is consulted, then the closeTo24 data. Live usage
            // copied unchanged is the last fallback.
            OppoLog.d(TAG, "getTodayBatteryStats before 18");
            BatteryPowerHelper.getHourData(mContext, hour24List, 1, 24, isSmallApp);
            if (hour24List.size() > 0) {
                OppoLog.d(TAG, "getTodayBatteryStats list24.size() > 0");
                BatteryPowerHelper.powerDataSub(realTimeList, hour24List, powerUsageList);
            } else {
                OppoLog.d(TAG, "getTodayBatteryStats list24.size() < = 0");
                BatteryPowerHelper.getCloseTo24Data(mContext, closeTo24List, 1, isSmallApp);
                if (closeTo24List.size() > 0) {
                    OppoLog.d(TAG, "getTodayBatteryStats listCloseTo24.size() > 0");
                    BatteryPowerHelper.powerDataSub(realTimeList, closeTo24List, powerUsageList);
                } else {
                    OppoLog.d(TAG, "getTodayBatteryStats it is impossible!");
                    powerUsageList.addAll(realTimeList);
                }
            }
        }
    }

    private void getCurrentBatteryStats(ArrayList<PowerSipper> powerData) {
        // Each load sums its own dex2oat sippers.
        mSipperDex2oat = null;
        try {
            // On any Throwable the method returns before addDex2oatPreference, so powerData gets
            // neither app, hardware nor dex2oat entries.
            mStatsHelper.refreshStats(0, -1);
        } catch (Throwable re) {
            OppoLog.d(TAG, "getCurrentBatteryStats: refreshStats exception");
            return;
        }
        List<BatterySipper> usageList = Utils.getCoalescedUsageList(mStatsHelper.getUsageList());
        double power = Utils.calcTotalPower(usageList, mContext);
        // A NaN total or a total of 0.0 returns here and leaves powerData empty, so the later
        // merge in getTodayBatteryStats works on an empty live list.
        if (Double.isNaN(power)) {
            OppoLog.d(TAG, "getCurrentBatteryStats: totalPower isNaN, return!");
            return;
        } else if (power <= 0) {
            OppoLog.d(TAG, "getCurrentBatteryStats: totalPower = " + power + ", return!");
            return;
        }
        OppoLog.d(TAG, String.format(Locale.getDefault(), "getCurrentBatteryStats: [Refresh-Power 1] totalPower=%.2f", power));
        for (BatterySipper sipper : usageList) {
            // NaN <= 0 is false, so a NaN sipper passes the first test and is caught by the
            // second. Non-APP drains go to addHardwarePowerDate before the root check, so ROOT_UID
            // filters only app sippers.
            if (sipper.totalSmearedPowerMah <= 0) {
                continue;
            } else if (Double.isNaN(sipper.totalSmearedPowerMah)) {
                OppoLog.d(TAG, "getCurrentBatteryStats: power=" + sipper.totalSmearedPowerMah + ", ignore!");
                continue;
            } else if (sipper.drainType != BatterySipper.DrainType.APP) {
                addHardwarePowerDate(powerData, sipper);
                continue;
            } else if (sipper.getUid() == Process.ROOT_UID) {
                OppoLog.d(TAG, "getCurrentBatteryStats: ignore ROOT_UID");
                continue;
            }
            String name = null;
            String packageName = null;
            // For SYSTEM_UID the helper's highest-drain package is kept; every other uid asks
            // Utils for a default package name. A non-empty result is written back to
            // packageWithHighestDrain, which addPowerGaugeDate later uses as both name and
            // package.
            if (sipper.getUid() == Process.SYSTEM_UID) {
                packageName = sipper.packageWithHighestDrain;
            } else {
                packageName = Utils.getDefaultPackageName(mContext, sipper);
            }
            if (packageName != null && !"".equals(packageName)) {
                sipper.packageWithHighestDrain = packageName;
                ApplicationInfo ai = null;
                try {
                    // A lookup failure is only logged. ai stays null, so the package name becomes
                    // the display name below.
                    ai = mContext.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException nnfe) {
                    OppoLog.d(TAG, "getCurrentBatteryStats: NameNotFoundException.sipper uid=" + sipper.getUid() + ", packgeName=" + packageName + String.format(Locale.getDefault(), ", power=%.2f", sipper.totalSmearedPowerMah));
                }
                if (ai != null) {
                    // A disabled package is skipped unless Utils.isOppoDisable returns true for
                    // it, in which case it is listed as usual.
                    if (!ai.enabled && !Utils.isOppoDisable(ai, mContext.getPackageManager())) {
                        OppoLog.d(TAG, "getCurrentBatteryStats: disabled pkg=" + packageName);
                        continue;
                    }
                    CharSequence label = ai.loadLabel(mContext.getPackageManager());
                    if (label != null) {
                        name = Utils.deleteMessyCode(label.toString().trim());
                    }
                }
                // An empty or missing label falls back to the package name. For example, a label
                // of "  " trims to "" and the package name is used instead.
                if (name == null || "".equals(name)) {
                    name = packageName;
                    OppoLog.d(TAG, "getCurrentBatteryStats: label us packageName.sipper uid=" + sipper.getUid() + ", packgeName=" + packageName + String.format(Locale.getDefault(), ", power=%.2f", sipper.totalSmearedPowerMah));
                }
                // A name rejected by isNameValid survives only when it equals "dex2oat"; it is
                // then merged into mSipperDex2oat. Any other rejected name is dropped with a log
                // line.
                if (Utils.isNameValid(name, sipper)) {
                    addPowerGaugeDate(powerData, sipper);
                } else if (!handleDex2oat(name, sipper)) {
                    OppoLog.d(TAG, "getCurrentBatteryStats: ignore sipper. uid=" + sipper.getUid() + ", packgeName=" + packageName + String.format(Locale.getDefault(), ", power=%.2f", sipper.totalSmearedPowerMah));
                }
            } else { //default pkgName
                // With no resolved package, the helper's own packageWithHighestDrain is checked
                // the same way and left unchanged.
                if (Utils.isNameValid(sipper.packageWithHighestDrain, sipper)) {
                    addPowerGaugeDate(powerData, sipper);
                } else if (!handleDex2oat(sipper.packageWithHighestDrain, sipper)) {
                    OppoLog.d(TAG, "getCurrentBatteryStats: ignore sipper. uid=" + sipper.getUid() + ", packgeName=" + packageName);
                }
            }
        }
        // Called after the loop so that the single dex2oat entry carries the sum of every merged
        // sipper.
        addDex2oatPreference(powerData);
    }

    /**
     * Each provider row becomes a "SMALLAPP" PowerSipper holding its name, package, icon bytes and
     * duration, with the other numeric fields set to 0. Any exception ends the read without a log,
     * rows already added stay in powerData, and the cursor is closed on both paths.
     */
    private void getCurrentSmallAppBatteryStats(ArrayList<PowerSipper> powerData) {
        Cursor cr = null;
        try {
            cr = mContext.getContentResolver().query(BatteryPowerHelper.SMALL_APP_URI, null, null, null, null);
            if (cr != null && cr.getCount() != 0) {
                while (cr.moveToNext()) {
                    String name = cr.getString(cr.getColumnIndex("name"));
                    String pkg = cr.getString(cr.getColumnIndex("pkg"));
                    byte[] icon = cr.getBlob(cr.getColumnIndex("icon"));
                    long duration = cr.getLong(cr.getColumnIndex("duration"));
                    PowerSipper ps = new PowerSipper("SMALLAPP", name, pkg, 0, 0, duration, 0, icon);
                    powerData.add(ps);
                }
            } else {
                OppoLog.e(TAG, "getCurrentSmalAppBatteryStats do not find match data");
            }
            if (cr != null) {
                cr.close();
            }
        } catch (Exception e) {
            if (cr != null) {
                cr.close();
            }
        }
    }

    /**
     * Only PHONE, SCREEN, CELL, WIFI, IDLE and BLUETOOTH drains produce an entry; any other
     * non-app type adds nothing. WIFI and BLUETOOTH use their own running-time fields and the rest
     * use usageTimeMs. Each hardware entry carries the one-byte array {0} as its icon, while app
     * entries pass null.
     */
    private void addHardwarePowerDate(ArrayList<PowerSipper> powerData, BatterySipper sipper) {
        OppoLog.d(TAG, "addHardwarePowerDate");
        PowerSipper ps = null;
        byte[] iconByte = new byte[] {0};
        if (sipper.drainType == BatterySipper.DrainType.PHONE) {
            ps = new PowerSipper("PHONE", sipper.packageWithHighestDrain,
                    "PHONE", sipper.usageTimeMs, 0, 0, sipper.totalSmearedPowerMah, iconByte);
        } else if (sipper.drainType == BatterySipper.DrainType.SCREEN) {
            ps = new PowerSipper("SCREEN", sipper.packageWithHighestDrain,
                    "SCREEN", sipper.usageTimeMs, 0, 0, sipper.totalSmearedPowerMah, iconByte);
        } else if (sipper.drainType == BatterySipper.DrainType.CELL) {
            ps = new PowerSipper("CELL", sipper.packageWithHighestDrain,
                    "CELL", sipper.usageTimeMs, 0, 0, sipper.totalSmearedPowerMah, iconByte);
        } else if (sipper.drainType == BatterySipper.DrainType.WIFI) {
            ps = new PowerSipper("WIFI", sipper.packageWithHighestDrain,
                    "WIFI", sipper.wifiRunningTimeMs, 0, 0, sipper.totalSmearedPowerMah, iconByte);
        } else if (sipper.drainType == BatterySipper.DrainType.IDLE) {
            ps = new PowerSipper("IDLE", sipper.packageWithHighestDrain,
                    "IDLE", sipper.usageTimeMs, 0, 0, sipper.totalSmearedPowerMah, iconByte);
        } else if (sipper.drainType == BatterySipper.DrainType.BLUETOOTH) {
            ps = new PowerSipper("BLUETOOTH", sipper.packageWithHighestDrain,
                    "BLUETOOTH", sipper.bluetoothRunningTimeMs, 0, 0, sipper.totalSmearedPowerMah, iconByte);
        }
        if (ps != null) {
            powerData.add(ps);
        }
    }

    /**
     * Null sippers and sippers that Utils.ignoreDisplay flags are skipped. The foreground-service,
     * background and foreground-activity times read from the sipper's uid object fill the fourth,
     * fifth and sixth constructor arguments, in that order.
     */
    private void addPowerGaugeDate(ArrayList<PowerSipper> powerData, BatterySipper sipper) {
        OppoLog.d(TAG, "addPowerGaugeDate");
        if (sipper == null) {
            return;
        }
        if (Utils.ignoreDisplay(sipper)) {
            OppoLog.d(TAG, "addPowerGaugeDate: ignore name:" + sipper.packageWithHighestDrain + ", uid=" + sipper.getUid());
            return;
        }
        long processFgTime = PowerUtils.getForegroundServiceTimeMs(sipper.uidObj, REBOOT_TIME);
        long processBgTime = PowerUtils.getProcessBackgroundTimeMs(sipper.uidObj, REBOOT_TIME);
        long processBsTime = PowerUtils.getForegroundActivityTimeMs(sipper.uidObj, REBOOT_TIME);
        PowerSipper ps = new PowerSipper("APP", sipper.packageWithHighestDrain,
                sipper.packageWithHighestDrain, processFgTime, processBgTime, processBsTime, sipper.totalSmearedPowerMah, null);
        powerData.add(ps);
    }

    /**
     * Returns true whenever the name equals "dex2oat", so the caller does not log the sipper as
     * ignored. The first match is kept as the object itself and later matches are added into it
     * with BatterySipper.add, so that first sipper's totals grow.
     */
    private boolean handleDex2oat(String name, BatterySipper sipper) {
        if (PROCESS_DEX2OAT.equals(name)) {
            if (mSipperDex2oat == null) {
                mSipperDex2oat = sipper;
                OppoLog.d(TAG, "hanleDex2oat: find sipperDex2oat. uid=" + sipper.getUid() + String.format(Locale.getDefault(), ", power=%.2f", sipper.totalSmearedPowerMah));
            } else {
                mSipperDex2oat.add(sipper);
                OppoLog.d(TAG, "hanleDex2oat: add(sipper); uid=" + sipper.getUid() + String.format(Locale.getDefault(), ",total power=%.2f", mSipperDex2oat.totalSmearedPowerMah));
            }
            return true;
        }
        return false;
    }

    /**
     * The merged sipper goes through addPowerGaugeDate, so ignoreDisplay can still keep it off the
     * list.
     */
    private void addDex2oatPreference(ArrayList<PowerSipper> powerUsageList) {
        if (mSipperDex2oat == null) {
            return;
        } else {
            addPowerGaugeDate(powerUsageList, mSipperDex2oat);
        }
    }

    /**
     * Only PowerGaugePreference taps open PowerControlActivity. The intent carries the detail
     * bundle from PowerUtils.getBatteryDetail plus the title, drain type, package and
     * callingSource 0. SINGLE_TOP with CLEAR_TOP makes an existing instance in the task receive
     * the intent instead of a new copy being stacked. super is called for every preference.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        if (preference instanceof PowerGaugePreference) {
            String title = (String) preference.getTitle();
            Bundle batteryStateBundle;
            Intent intent = new Intent(mContext, PowerControlActivity.class);
            PowerGaugePreference pgPreference = (PowerGaugePreference) preference;
            batteryStateBundle = PowerUtils.getBatteryDetail(title, pgPreference.getBatteryPower());
            intent.putExtras(batteryStateBundle);
            intent.putExtra("navigate_title_id", R.string.power_usage_details);
            intent.putExtra("drainType", pgPreference.getBatteryPower().mDrainType);
            intent.putExtra("title", title);
            intent.putExtra("pkgName", pgPreference.getBatteryPower().mPackageName);
            intent.putExtra("callingSource", 0);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        return super.onPreferenceTreeClick(preference);
    }


    /**
     * All three overrides have empty bodies, so an instance draws nothing and leaves outRect as it
     * was passed in.
     */
    public class MyDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        }
    }
}
