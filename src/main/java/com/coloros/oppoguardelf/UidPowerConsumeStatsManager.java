/*
 * Reads power and CPU records from a Bundle as space-separated strings and picks out the uids and
 * processes that use the most battery. parserData reads fifteen fixed keys, resets state through
 * init, and passes each string to parserListString, which routes a record into the per-uid list or
 * one of two process lists by its second token. calHotReason runs on what parserData left: it adds
 * power and per-list CPU time into the total fields, then fills mHotApp. Those totals are cleared
 * only in init, which parserData calls before parsing.
 */
package com.coloros.oppoguardelf;

import android.os.Bundle;
import android.util.Slog;

import com.coloros.util.OppoLog;

import java.util.ArrayList;

public class UidPowerConsumeStatsManager {
    /**
     * Least token count for a per-uid record: index 30 is the last token read, so 31 tokens are
     * needed.
     */
    private static final int DATA_LONTH = 31;
    /**
     * A process is hot when its CPU time is over 40 percent of the summed CPU time of its own
     * list.
     */
    private static final int HIGH_CPU_TIME_THRESHOLD = 40;
    /**
     * A uid is hot when its power is over 20 percent of mTotalPowerMah.
     */
    private static final int HIGH_POWER_THRESHOLD = 20;
    private static final int ONE_HUNDRED = 100;
    private static final int ONE_K = 1000;
    private static final String TAG = "UidPowerConsumeStatsManager";
    private static final int TEN = 10;
    public static final int TYPE_KERNEL_TASK = 1;
    public static final int TYPE_SYSTEM_APP = 2;
    public static final int TYPE_USER_APP = 0;
    /**
     * Sum of every parsed uid's power, screen share included; built up by calTotalPowerMah.
     */
    private float mTotalPowerMah;
    /**
     * CPU time sums of the uid 0 and uid 1000 process lists, built up by calHotReason's helpers
     * and used as the denominators of the 40 percent test.
     */
    private long mUid0TotalcpuTime;
    private long mUid1kTotalcpuTime;
    public ArrayList<UidPower> mUidPowers = new ArrayList<>();
    public ArrayList<ProcessPower> mUid0ProcessPowers = new ArrayList<>();
    public ArrayList<ProcessPower> mUid1kProcessPowers = new ArrayList<>();
    /**
     * Output of calHotReason; cleared there, not in init.
     */
    public ArrayList<HotApp> mHotApp = new ArrayList<>();

    /**
     * One process entry from the uid 0 or uid 1000 list; toString rebuilds mStringNameCache on
     * every call.
     */
    class ProcessPower {
        long mCpuTime;
        long mForegroundTime;
        String mProcessName;
        String mStringNameCache;
        int mUid;

        ProcessPower() {
        }

        public String toString() {
            this.mStringNameCache = "uid " + this.mUid + " processName " + this.mProcessName + " cpuTime " + this.mCpuTime + " foregroundTime " + this.mForegroundTime;
            return this.mStringNameCache;
        }
    }

    /**
     * One entry found by calHotReason; mType holds one of the TYPE_ constants and mIsFg is set
     * false wherever calHotReason builds one.
     */
    public class HotApp {
        long mCpuTime;
        boolean mIsFg;
        String mName;
        float mPowerMah;
        String mStringNameCache;
        int mType;
        int mUid;

        public HotApp() {
        }

        public String toString() {
            this.mStringNameCache = "isFg " + this.mIsFg + " type " + this.mType + " uid " + this.mUid + " name " + this.mName + " cpuTime " + this.mCpuTime + " powerMah " + this.mPowerMah;
            return this.mStringNameCache;
        }
    }

    /**
     * One per-uid record, with power split by component in mAh and CPU times in milliseconds.
     */
    class UidPower {
        float mBtPowerMah;
        float mCameraPowerMah;
        long mCpuFgTimeMs;
        float mCpuPowerMah;
        long mCpuTimeMs;
        float mFlashPowerMah;
        float mGpsPowerMah;
        String mName;
        float mRadioPowerMah;
        float mScreenPowerMah;
        float mSensorPowerMah;
        String mStringNameCache;
        float mTotalPowerMah;
        int mUid;
        float mWakeLockPowerMah;
        float mWifiPowerMah;

        UidPower() {
        }

        public String toString() {
            this.mStringNameCache = "uid " + this.mUid + " name " + this.mName + " totalPowerMah " + this.mTotalPowerMah + " cpuPowerMah " + this.mCpuPowerMah + " wakeLockPowerMah " + this.mWakeLockPowerMah + " radioPowerMah " + this.mRadioPowerMah + " wifiPowerMah " + this.mWifiPowerMah + " btPowerMah " + this.mBtPowerMah + " gpsPowerMah " + this.mGpsPowerMah + " sensorPowerMah " + this.mSensorPowerMah + " cameraPowerMah " + this.mCameraPowerMah + " flashPowerMah " + this.mFlashPowerMah + " screenPowerMah " + this.mScreenPowerMah + " cpuFgTimeMs " + this.mCpuFgTimeMs + " cpuTimeMs " + this.mCpuTimeMs;
            return this.mStringNameCache;
        }
    }

    /**
     * Clears the parsed lists and totals, but leaves mHotApp untouched.
     */
    public void init() {
        this.mTotalPowerMah = 0.0f;
        this.mUid0TotalcpuTime = 0;
        this.mUid1kTotalcpuTime = 0;
        this.mUidPowers.clear();
        this.mUid0ProcessPowers.clear();
        this.mUid1kProcessPowers.clear();
    }

    /**
     * Bundle.getString gives null for an absent key, and parserListString skips nulls, so any of
     * the fifteen keys may be missing; list order follows the call order below.
     */
    public void parserData(Bundle data) {
        String uid0 = data.getString("UidTop0");
        String uid1 = data.getString("UidTop1");
        String uid2 = data.getString("UidTop2");
        String uid3 = data.getString("UidTop3");
        String uid4 = data.getString("UidTop4");
        String app0 = data.getString("Uid0PrcTop0");
        String app1 = data.getString("Uid0PrcTop1");
        String app2 = data.getString("Uid0PrcTop2");
        String app3 = data.getString("Uid0PrcTop3");
        String app4 = data.getString("Uid0PrcTop4");
        String sys0 = data.getString("Uid1kPrcTop0");
        String sys1 = data.getString("Uid1kPrcTop1");
        String sys2 = data.getString("Uid1kPrcTop2");
        String sys3 = data.getString("Uid1kPrcTop3");
        String sys4 = data.getString("Uid1kPrcTop4");
        // Reset happens after the strings are read and before any parsing, so each call replaces
        // the previous data instead of adding to it.
        init();
        try {
            parserListString(uid0);
            parserListString(uid1);
            parserListString(uid2);
            parserListString(uid3);
            parserListString(uid4);
            parserListString(app0);
            parserListString(app1);
            parserListString(app2);
            parserListString(app3);
            parserListString(app4);
            parserListString(sys0);
            parserListString(sys1);
            parserListString(sys2);
            parserListString(sys3);
            parserListString(sys4);
        } catch (Exception e) {
            // Parse failures are logged and rethrown; records parsed before the failing string
            // stay in the lists. A string with no space splits into one token, so reading index 1
            // throws.
            Slog.d(TAG, "parserData error");
            throw e;
        }
        // Dumps each parsed record to the log for diagnosis; no state changes here.
        for (int i = 0; i < this.mUidPowers.size(); i++) {
            OppoLog.d(TAG, " uid " + this.mUidPowers.get(i).mUid + " name " + this.mUidPowers.get(i).mName + " totalPowerMah " + this.mUidPowers.get(i).mTotalPowerMah + " cpuPowerMah " + this.mUidPowers.get(i).mCpuPowerMah + " wakeLockPowerMah " + this.mUidPowers.get(i).mWakeLockPowerMah + " radioPowerMah " + this.mUidPowers.get(i).mRadioPowerMah + " wifiPowerMah " + this.mUidPowers.get(i).mWifiPowerMah + " btPowerMah " + this.mUidPowers.get(i).mBtPowerMah + " gpsPowerMah " + this.mUidPowers.get(i).mGpsPowerMah + " sensorPowerMah " + this.mUidPowers.get(i).mSensorPowerMah + " cameraPowerMah " + this.mUidPowers.get(i).mCameraPowerMah + " flashPowerMah " + this.mUidPowers.get(i).mFlashPowerMah + " screenPowerMah " + this.mUidPowers.get(i).mScreenPowerMah + " cpuFgTimeMs " + this.mUidPowers.get(i).mCpuFgTimeMs + " cpuTimeMs " + this.mUidPowers.get(i).mCpuTimeMs);
        }
        for (int j = 0; j < this.mUid0ProcessPowers.size(); j++) {
            OppoLog.d(TAG, " uid " + this.mUid0ProcessPowers.get(j).mUid + " name " + this.mUid0ProcessPowers.get(j).mProcessName + " cpuTime " + this.mUid0ProcessPowers.get(j).mCpuTime + " foregroundTime " + this.mUid0ProcessPowers.get(j).mForegroundTime);
        }
        for (int k = 0; k < this.mUid1kProcessPowers.size(); k++) {
            OppoLog.d(TAG, " uid " + this.mUid1kProcessPowers.get(k).mUid + " name " + this.mUid1kProcessPowers.get(k).mProcessName + " cpuTime " + this.mUid1kProcessPowers.get(k).mCpuTime + " foregroundTime " + this.mUid1kProcessPowers.get(k).mForegroundTime);
        }
    }

    // Field 1 selects the record kind: 0 = per-uid power, 1 = uid 0 process, 2 = uid 1000 process.
    public void parserListString(String uidString) {
        if (uidString != null) {
            // Records are space-separated tokens; the parser reads values only at fixed indices
            // and ignores the tokens between them.
            String[] uidStringArray = uidString.split(" ");
            UidPower uidPower;
            // Records shorter than the required length are dropped without any log entry.
            if (uidStringArray[1].equals("0")) {
                if (uidStringArray.length >= DATA_LONTH) {
                    uidPower = new UidPower();
                    // For a per-uid record, uid is at index 3, name at 4, and the numeric values
                    // sit at even indices 6 to 30.
                    uidPower.mUid = Integer.parseInt(uidStringArray[3]);
                    uidPower.mName = uidStringArray[4];
                    uidPower.mTotalPowerMah = Float.parseFloat(uidStringArray[6]);
                    uidPower.mCpuPowerMah = Float.parseFloat(uidStringArray[8]);
                    uidPower.mWakeLockPowerMah = Float.parseFloat(uidStringArray[10]);
                    uidPower.mRadioPowerMah = Float.parseFloat(uidStringArray[12]);
                    uidPower.mWifiPowerMah = Float.parseFloat(uidStringArray[14]);
                    uidPower.mBtPowerMah = Float.parseFloat(uidStringArray[16]);
                    uidPower.mGpsPowerMah = Float.parseFloat(uidStringArray[18]);
                    uidPower.mSensorPowerMah = Float.parseFloat(uidStringArray[20]);
                    uidPower.mCameraPowerMah = Float.parseFloat(uidStringArray[22]);
                    uidPower.mFlashPowerMah = Float.parseFloat(uidStringArray[24]);
                    uidPower.mScreenPowerMah = Float.parseFloat(uidStringArray[26]);
                    uidPower.mCpuFgTimeMs = Long.parseLong(uidStringArray[28]);
                    uidPower.mCpuTimeMs = Long.parseLong(uidStringArray[30]);
                    // Screen power is added on top of the parsed total, e.g. total 8.0 and screen
                    // 2.0 give 10.0, which then feeds mTotalPowerMah and the 20 percent test.
                    uidPower.mTotalPowerMah += uidPower.mScreenPowerMah;
                    this.mUidPowers.add(uidPower);
                }
            } else if (uidStringArray[1].equals("1")) {
                // Process records need 10 tokens: uid at 3, name at 5, CPU time at 7 and
                // foreground time at 9.
                if (uidStringArray.length >= 10) {
                    ProcessPower processPower = new ProcessPower();
                    processPower.mUid = Integer.parseInt(uidStringArray[3]);
                    processPower.mProcessName = uidStringArray[5];
                    processPower.mCpuTime = Long.parseLong(uidStringArray[7]);
                    processPower.mForegroundTime = Long.parseLong(uidStringArray[9]);
                    this.mUid0ProcessPowers.add(processPower);
                }
            } else if (uidStringArray[1].equals("2") && uidStringArray.length >= 10) {
                ProcessPower processPower = new ProcessPower();
                processPower.mUid = Integer.parseInt(uidStringArray[3]);
                processPower.mProcessName = uidStringArray[5];
                processPower.mCpuTime = Long.parseLong(uidStringArray[7]);
                processPower.mForegroundTime = Long.parseLong(uidStringArray[9]);
                this.mUid1kProcessPowers.add(processPower);
            }
        }
    }

    /**
     * Adds onto the current value without resetting it first.
     */
    private void calTotalPowerMah() {
        for (int i = 0; i < this.mUidPowers.size(); i++) {
            this.mTotalPowerMah += this.mUidPowers.get(i).mTotalPowerMah;
        }
    }

    private void calTotalUid0TotalCpuTime() {
        for (int i = 0; i < this.mUid0ProcessPowers.size(); i++) {
            this.mUid0TotalcpuTime += this.mUid0ProcessPowers.get(i).mCpuTime;
        }
    }

    private void calTotalUid1kTotalCpuTime() {
        for (int i = 0; i < this.mUid1kProcessPowers.size(); i++) {
            this.mUid1kTotalcpuTime += this.mUid1kProcessPowers.get(i).mCpuTime;
        }
    }

    /**
     * Sums must be computed before the loop since each threshold test divides by or scales against
     * them.
     */
    public void calHotReason() {
        calTotalPowerMah();
        calTotalUid0TotalCpuTime();
        calTotalUid1kTotalCpuTime();
        this.mHotApp.clear();
        for (int i = 0; i < this.mUidPowers.size(); i++) {
            UidPower uidPower = this.mUidPowers.get(i);
            // Worked example: a uid at 3.0 mAh of a 10.0 mAh total gives 300 / 10 = 30, above 20,
            // so it is hot; exactly 20 percent is not.
            if (((uidPower.mTotalPowerMah * ONE_HUNDRED) / this.mTotalPowerMah) > HIGH_POWER_THRESHOLD) {
                // A hot uid 0 is not reported itself; its process list is searched instead.
                if (uidPower.mUid == 0) {
                    for (int j = 0; j < this.mUid0ProcessPowers.size(); j++) {
                        ProcessPower processPower = this.mUid0ProcessPowers.get(j);
                        // Compared by cross-multiplying in long math, so no division is needed:
                        // CPU 500 of total 1000 gives 50000 against 40000, so it is hot; with an
                        // empty list nothing is compared.
                        if (ONE_HUNDRED * processPower.mCpuTime > this.mUid0TotalcpuTime * HIGH_CPU_TIME_THRESHOLD && !processPower.mProcessName.contains("surfaceflinger")) {
                            HotApp hotApp = new HotApp();
                            hotApp.mType = TYPE_KERNEL_TASK;
                            hotApp.mUid = processPower.mUid;
                            hotApp.mCpuTime = processPower.mCpuTime;
                            hotApp.mName = processPower.mProcessName;
                            hotApp.mIsFg = false;
                            this.mHotApp.add(hotApp);
                        }
                    }
                } else if (uidPower.mUid == 1000 && uidPower.mName.equals("android")) {
                    for (int k = 0; k < this.mUid1kProcessPowers.size(); k++) {
                        ProcessPower processPower = this.mUid1kProcessPowers.get(k);
                        if (ONE_HUNDRED * processPower.mCpuTime > this.mUid1kTotalcpuTime * HIGH_CPU_TIME_THRESHOLD && !processPower.mProcessName.contains("android.hardware.graphics.composer")) {
                            // A process named exactly "system" is skipped even when it passes the
                            // CPU test, while other names go through.
                            if (!processPower.mProcessName.equals("system")) {
                                HotApp hotApp = new HotApp();
                                hotApp.mType = TYPE_SYSTEM_APP;
                                hotApp.mUid = processPower.mUid;
                                hotApp.mCpuTime = processPower.mCpuTime;
                                hotApp.mName = processPower.mProcessName;
                                hotApp.mIsFg = false;
                                this.mHotApp.add(hotApp);
                            }
                        }
                    }
                } else {
                    // A hot uid other than the two handled above is reported as a whole with type
                    // 0 and its power. Process entries leave mPowerMah at zero.
                    HotApp hotApp = new HotApp();
                    hotApp.mType = TYPE_USER_APP;
                    hotApp.mUid = uidPower.mUid;
                    // CPU time here is the uid's total CPU milliseconds, not a per-process value.
                    hotApp.mCpuTime = uidPower.mCpuTimeMs;
                    hotApp.mName = uidPower.mName;
                    hotApp.mPowerMah = uidPower.mTotalPowerMah;
                    hotApp.mIsFg = false;
                    this.mHotApp.add(hotApp);
                }
            }
        }
    }
}
