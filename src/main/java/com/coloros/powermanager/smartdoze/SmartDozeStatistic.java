/*
 * Collects power-saving statistics over one screen-off, not-charging window and uploads them as a
 * single event. Callbacks for screen, charging, idle and sleep-prediction changes open and close
 * timed intervals, measured with elapsed realtime and stored in shared fields guarded by this
 * object's lock. When the screen turns on or charging starts, the open intervals are folded into
 * totals, the totals are packed into a string map and uploaded, and reset() starts a new window.
 * Battery drain is tracked against a baseline capacity that is re-read whenever an interval
 * starts.
 */
package com.coloros.powermanager.smartdoze;

import android.os.SystemClock;

import com.coloros.oppoguardelf.UploadDataUtil;
import com.coloros.powermanager.poweralert.PowerCapacityHelper;
import com.coloros.powermanager.powerusage.PowerUsageManager;
import com.coloros.powermanager.smartdoze.rus.RomUpdateHelper;
import com.coloros.util.OppoLog;

import java.util.HashMap;

public class SmartDozeStatistic implements IStatistic {
    public static final String TAG = "SmartDoze:SmartDozeStatistic";

    public static final String EVENT_SMART_DOZE_STATISTIC = "smart_doze_statistic";
    public static final String REASON_NAVIGATING = "reason_navigating";
    public static final String REASON_CALL = "reason_call";
    public static final String REASON_AUDIO = "reason_audio";
    public static final String REASON_DOWNLOAD = "reason_download";
    public static final String REASON_UNKNOW = "reason_unknow";
    public static final String REASON_PREDICT = "reason_predict";
    public static final String REASON_CONTEXT = "reason_context";
    public static final String REASON_BLE = "reason_ble";
    public static final String REASON_CAN_ENTER = "reason_can_enter";

    private static final String VALUE_SMARTDOZE_FEATURE = "smartdoze_feature";
    private static final String VALUE_DOZE_TIME = "doze_time";
    private static final String VALUE_DOZE_FREQ = "doze_freq";
    private static final String VALUE_SMART_DOZE_FREQ = "smart_doze_freq";
    private static final String VALUE_DOZE_FAIL_FREQ = "doze_fail_freq";
    private static final String VALUE_SCREEN_OFF_TIME = "screen_off_time";
    private static final String VALUE_PREDICT_TIMES = "predict_times";
    private static final String VALUE_PREDICT_SUCESS_TIMES = "predict_sucess_times";
    private static final String VALUE_PREDICT_FAIL_TIMES = "predict_error_times";
    private static final String VALUE_FORBIDDEN_REASON = "forbidden_reason";
    private static final String VALUE_HAS_TRAIN_DATA = "has_train_data";
    private static final String VALUE_START_TIME_ELAPSED = "log_start_time_elapsed";
    private static final String VALUE_END_TIME_ELAPSED = "log_end_time_elapsed";
    private static final String VALUE_START_TIME = "log_start_time";
    private static final String VALUE_END_TIME = "log_end_time";
    private static final String VALUE_START_TIME_UP = "log_start_time_up";
    private static final String VALUE_END_TIME_UP = "log_end_time_up";
    private static final String VALUE_IN_SMART_DOZE_MODE = "in_smartdoze_mode";
    private static final String VALUE_POWER_USAGE = "power_usage";

    private boolean mIsScreenOff = false;
    private boolean mIsCharging = false;
    private boolean mIsInSmartDozeIdle = false;

    /**
     * Counters that are folded into the upload and cleared back to zero by reset().
     */
    private int mDozeFreq;
    private int mSmartDozeFreq;
    private int mEnterDozeFailFreq;
    private int mPowerUsage;
    private int mCurrentPower;
    /**
     * Elapsed-realtime start of the open screen-off interval; -1 means no interval is open, and
     * readers test for a value greater than 0 before using it.
     */
    private long mLastSreenOffTime;
    private long mLastIdleTime;
    private int mPredictTimes;
    /**
     * Elapsed-realtime mark of the prediction being judged; a run of repeated short-sleep
     * predictions keeps the first mark (see onSleepPredict).
     */
    private long mLastPredictTime;
    private boolean mCurrentPredictLongSleep;
    private int mPredictFailureTimes;
    private int mPredictSucessTimes;
    private long mDozeTime;
    private long mScreenOffTime;
    /**
     * Prediction window in milliseconds, e.g. 30 forecast minutes gives 30 * 60 * 1000 =
     * 1,800,000.
     */
    private int mPridictTime;

    /**
     * The window's bounds on three clocks: elapsed realtime, wall clock and uptime; the end values
     * stay -1 until an upload fills them in.
     */
    private long mLogStartTimeElapsed;
    private long mLogEndTimeElapsed;
    private long mLogStartTime;
    private long mLogEndTime;
    private long mLogStartTimeUp;
    private long mLogEndTimeUp;

    /**
     * True from a sleep prediction until it has been judged a success or failure, or the screen
     * turns on or charging starts.
     */
    private boolean mIsInPredictDuration;

    /**
     * Maps each reason that kept the device out of doze to how many times it was reported.
     */
    private HashMap<String, Integer> mForbiddenEnterDozeReasons;
    private SmartDozeService mService;
    private UploadDataUtil mUploadUtil;
    private SmartDozeConfig mConfig;
    private RomUpdateHelper mRomUpdateHelper;

    public SmartDozeStatistic(SmartDozeService service) {
        mForbiddenEnterDozeReasons = new HashMap<String, Integer>();
        mService = service;
        mRomUpdateHelper = RomUpdateHelper.getInstance(mService);
        mUploadUtil = UploadDataUtil.getInstance(mService);
        mConfig = SmartDozeConfig.getInstance();
        mPridictTime = mConfig.mPredictForcastMinutes * 60 * 1000;
        // Opens the first window right away, so the counters and baseline are set before any
        // callback arrives.
        reset();
    }

    /**
     * Starts a new window: stamps the start time on all three clocks, clears every counter and the
     * reason map, and takes a new power baseline. It then re-reads screen, charging and idle state
     * from the service so that intervals already in progress are opened at the current time.
     */
    public synchronized void reset() {
        long currentElapsedTime = SystemClock.elapsedRealtime();
        long currentTime = System.currentTimeMillis();
        long currentUpTime = SystemClock.uptimeMillis();
        mLogStartTime = currentTime;
        mLogStartTimeElapsed = currentElapsedTime;
        mLogStartTimeUp = currentUpTime;
        mLogEndTimeElapsed = -1;
        mLogEndTime = -1;
        mLogEndTimeUp = -1;
        mLastSreenOffTime = -1;
        mLastIdleTime = -1;
        mDozeFreq = 0;
        mSmartDozeFreq = 0;
        mEnterDozeFailFreq = 0;
        mDozeTime = 0;
        mScreenOffTime = 0;
        mPredictTimes = 0;
        mPredictFailureTimes = 0;
        mPredictSucessTimes = 0;
        mCurrentPower = getCurrentRealPower();
        mPowerUsage = 0;

        mForbiddenEnterDozeReasons.clear();
        if (mService != null) {
            mIsScreenOff = mService.isDeviceScreenOff();
            mIsCharging = mService.isDeviceCharging();
            mIsInSmartDozeIdle = mService.isDeviceIdled();
            if (mIsScreenOff && !mIsCharging){ // statistic begins when screen is off and not charging
                mLastSreenOffTime = currentElapsedTime;
            }
            if (mIsInSmartDozeIdle) {
                mLastIdleTime = currentElapsedTime;
            }
        }
        OppoLog.d(TAG, "reset,mLastScreenoff= " + mLastSreenOffTime + ",mLastIdle =" + mLastIdleTime);
    }

    /**
     * Folds the still-open screen-off and idle intervals into their totals without moving their
     * start marks, so it must be followed by reset(), as upLoadStatitic does, or the same time
     * would be counted twice. Power drop since the baseline is added only when positive, e.g. a
     * baseline of 3000 and a current value of 2950 add 50. A pending long-sleep prediction older
     * than the window counts as a success here.
     */
    public synchronized void beforeUpLoad() {
        OppoLog.d(TAG, "beforeUpLoad, mIsScreenOff = " + mIsScreenOff + ",mScreenOffTime = " + mScreenOffTime);
        if (mIsScreenOff && !mIsCharging) {
            long currentElapsedTime = SystemClock.elapsedRealtime();
            boolean screenOffTimeValid = mLastSreenOffTime > 0;
            long addScreenOffTime = currentElapsedTime - mLastSreenOffTime;
            if (addScreenOffTime > 0 && screenOffTimeValid) {
                mScreenOffTime += addScreenOffTime;
                int power = mCurrentPower - getCurrentRealPower();
                if (power > 0) {
                    mPowerUsage += power;
                }
                OppoLog.d(TAG, "beforeUpLoad, addScreenOffTime = "
                        + addScreenOffTime + ",mScreenOffTime = " + mScreenOffTime);
                OppoLog.d(TAG, "beforeUpLoad, powerUsage = " + mPowerUsage);
            }

            if (mIsInSmartDozeIdle && mLastIdleTime > 0) {
                long addDozeTime = currentElapsedTime - mLastIdleTime;
                // Guards the total against a negative value before adding to it.
                if (mDozeTime < 0) {
                    mDozeTime = 0;
                }
                if (addDozeTime > 0) {
                    mDozeTime += addDozeTime;
                    OppoLog.d(TAG, "beforeUpLoad, addDozeTime = "
                            + addDozeTime + "mDozeTime = " + mDozeTime);
                }
            }

            if (mIsInPredictDuration) {
                if (mCurrentPredictLongSleep && (currentElapsedTime
                        - mLastPredictTime > mPridictTime)) {
                    mPredictSucessTimes++;
                    mLastPredictTime = currentElapsedTime;
                    mIsInPredictDuration = false;
                }
            }
        }
        OppoLog.d(TAG, "beforeUpLoad,mLastScreenoff= "
                + mLastSreenOffTime + ",mLastIdle =" + mLastIdleTime + ",mLogEnd=" + mLogEndTime);
    }

    @Override
    public void upLoadStatitic(boolean hasTrainData) {
        synchronized (this) {
            // The guard is read under the lock, but the lock is released before beforeUpLoad(),
            // which takes it again on its own.
            if (mIsCharging || !mIsScreenOff) { //only can upload data while screen off and without charging
                OppoLog.d(TAG, "in charging or screen on do not upload data");
                return;
            }
        }
        beforeUpLoad();
        HashMap<String, String> data = new HashMap<String, String>();
        // Both switch and idle state are queried outside the lock, so the report records their
        // value at upload time.
        boolean featureOn = mRomUpdateHelper.isMainSwitchOpen();
        boolean isSmartDozeIdle = mService.isSetDeviceIdle();
        synchronized (this) {
            mLogEndTimeElapsed = SystemClock.elapsedRealtime();
            mLogEndTime = System.currentTimeMillis();
            mLogEndTimeUp = SystemClock.uptimeMillis();

            data.put(VALUE_SMARTDOZE_FEATURE, String.valueOf(featureOn));
            data.put(VALUE_DOZE_TIME, Long.toString(mDozeTime));
            data.put(VALUE_DOZE_FREQ, Integer.toString(mDozeFreq));
            data.put(VALUE_SMART_DOZE_FREQ, Integer.toString(mSmartDozeFreq));
            data.put(VALUE_DOZE_FAIL_FREQ, Integer.toString(mEnterDozeFailFreq));
            data.put(VALUE_SCREEN_OFF_TIME, Long.toString(mScreenOffTime));
            data.put(VALUE_PREDICT_TIMES, Integer.toString(mPredictTimes));
            data.put(VALUE_PREDICT_SUCESS_TIMES, Integer.toString(mPredictSucessTimes));
            data.put(VALUE_PREDICT_FAIL_TIMES, Integer.toString(mPredictFailureTimes));
            // The map's toString form, e.g. {reason_call=2, reason_predict=1}, is sent as one
            // string value.
            data.put(VALUE_FORBIDDEN_REASON, mForbiddenEnterDozeReasons.toString());
            data.put(VALUE_HAS_TRAIN_DATA, String.valueOf(hasTrainData));
            data.put(VALUE_START_TIME_ELAPSED, Long.toString(mLogStartTimeElapsed));
            data.put(VALUE_END_TIME_ELAPSED, Long.toString(mLogEndTimeElapsed));
            data.put(VALUE_START_TIME, Long.toString(mLogStartTime));
            data.put(VALUE_END_TIME, Long.toString(mLogEndTime));
            data.put(VALUE_START_TIME_UP, Long.toString(mLogStartTimeUp));
            data.put(VALUE_END_TIME_UP, Long.toString(mLogEndTimeUp));
            data.put(VALUE_IN_SMART_DOZE_MODE, Boolean.toString(isSmartDozeIdle));
            data.put(VALUE_POWER_USAGE, Integer.toString(mPowerUsage));
        }
        // The upload runs outside this method's own lock, but onCharging and onScreenOn call this
        // method while already holding it, since Java monitors are reentrant.
        mUploadUtil.realUploadOnCommon(EVENT_SMART_DOZE_STATISTIC, data, false);
        // Starts a new window right after the upload, so each event covers only the span since the
        // last reset.
        reset();
        OppoLog.d(TAG, "uploadData=" + data);
    }

    /**
     * Converts the manager's battery level into a capacity value through the helper; all power
     * usage figures are differences between two of these values.
     */
    public int getCurrentRealPower(){
        int batteryLevel = PowerUsageManager.getInstance(mService).getBatteryLevel();
        return PowerCapacityHelper.getBatteryRealtimeCapacity(mService, batteryLevel);
    }

    @Override
    public synchronized void onPhoneInUse(String reason) {
        Integer hit = mForbiddenEnterDozeReasons.get(reason);
        Integer count = hit == null ? 1 : hit + 1;
        mForbiddenEnterDozeReasons.put(reason, count);
        OppoLog.d(TAG, "onPhoneInUse,reason=" + reason + ",num=" + count);
    }

    @Override
    public synchronized void onDeviceIdle() {
        mIsInSmartDozeIdle = true;
        // Opens an idle interval; onDeviceExitIdle or beforeUpLoad measures it from this mark.
        mLastIdleTime = SystemClock.elapsedRealtime();
        mDozeFreq++;
        OppoLog.d(TAG, "onDeviceIdle,mDozeFreq =" + mDozeFreq);
    }

    @Override
    public synchronized void onSmartDozeSet() {
        mSmartDozeFreq++;
        OppoLog.d(TAG, "smartdoze set,mSmartDozeFreq =" + mSmartDozeFreq);
    }

    @Override
    public synchronized void onDeviceExitIdle() {
        long addDozeTime = SystemClock.elapsedRealtime() - mLastIdleTime;
        if (addDozeTime < 0) {
            return;
        }

        if (mIsInSmartDozeIdle || mLastIdleTime >= 0) {
            mDozeTime += addDozeTime;
            mLastIdleTime = -1;
        }
        mIsInSmartDozeIdle = false;
        OppoLog.d(TAG, "onDeviceExitIdle,mDozeTime =" + mDozeTime + ",addDozeTime=" + addDozeTime);
    }

    @Override
    public synchronized void onEnterDozeFail() {
        mEnterDozeFailFreq++;
        OppoLog.d(TAG, "onEnterDozeFail,mEnterDozeFailFreq=" + mEnterDozeFailFreq);
    }

    @Override
    public void onCharging() {
        boolean hasTrainData = TrainController.getInstance(mService).hasTrainDataUsed();
        synchronized (this) {
            boolean isFirstCharging = !mIsCharging;
            int curPower = getCurrentRealPower();
            if (isFirstCharging && mIsScreenOff && mLastSreenOffTime > 0) {
                long addScreenOffTime = SystemClock.elapsedRealtime() - mLastSreenOffTime;
                if (addScreenOffTime >= 0) {
                    mScreenOffTime += addScreenOffTime;
                    // Charging ends the pending prediction, so it is never judged.
                    mIsInPredictDuration = false;
                    mLastSreenOffTime = SystemClock.elapsedRealtime(); // set last screen off time = current time
                    int power = mCurrentPower - curPower;
                    if (power > 0) {
                        mPowerUsage += power;
                    }
                    mCurrentPower = curPower;
                    OppoLog.d(TAG, "onCharging, mCurrentPower = " + curPower +",powerusage = " + mPowerUsage);
                    OppoLog.d(TAG, "onCharging, update screen off time = " + addScreenOffTime);
                    // Runs while mIsCharging is still false, which lets the guard in
                    // upLoadStatitic pass; reset() inside it then re-reads the charging state from
                    // the service. The message below is logged whether or not the upload ran.
                    upLoadStatitic(hasTrainData); // upload data when charging
                }
                OppoLog.d(TAG, "onCharging, do not update mScreenOffTime because screen on");
            }
            // Set last, so a repeated charging callback sees isFirstCharging false and does not
            // upload again.
            mIsCharging = true;
        }
    }

    @Override
    public synchronized void onExitCharging() {
        boolean wasCharging = mIsCharging;
        mIsCharging = false;
        mCurrentPower = getCurrentRealPower();
        OppoLog.d(TAG, "onExitCharging, mCurrentPower = " + mCurrentPower);
        // Restarts the screen-off interval from now, because time spent charging is not counted.
        if (wasCharging && mIsScreenOff) {
            mLastSreenOffTime = SystemClock.elapsedRealtime();
            OppoLog.d(TAG, "onExitCharging, change mLastScreenOff time = " + mLastSreenOffTime);
        } else {
            OppoLog.d(TAG, "onExitCharging, dont change mLastScreenOff, because screen on");
        }
    }

    @Override
    public synchronized void onScreenOff() {
        boolean isScreenOn = !mIsScreenOff;
        mIsScreenOff = true;
        mCurrentPower = getCurrentRealPower();
        OppoLog.d(TAG, "onScreenOff, mCurrentPower = " + mCurrentPower);
        // Only a move from screen on to screen off while not charging starts a new window; a
        // repeated screen-off event or a screen-off while charging leaves the window open with no
        // interval.
        if (isScreenOn && !mIsCharging) {
            reset();
            mLastSreenOffTime = SystemClock.elapsedRealtime();
            OppoLog.d(TAG, "onScreenOff, change mLastScreenOffTime = " + mLastSreenOffTime);
        } else {
            // With the mark at -1, a later screen-on will not add time or upload.
            mLastSreenOffTime = -1;
            OppoLog.d(TAG, "onScreenOff, dont change mLastScreenOffTime, because charging");
        }
    }

    @Override
    public void onScreenOn() {
        boolean hasTrainData = TrainController.getInstance(mService).hasTrainDataUsed();
        synchronized (this) {
            boolean wasScreenOff = mIsScreenOff;
            boolean screenOffTimeValid = mLastSreenOffTime > 0;
            if (!screenOffTimeValid) {
                OppoLog.d(TAG, "onScreenOn, mLastSreenOffTime is invalid");
            }
            if (wasScreenOff && !mIsCharging && screenOffTimeValid) {
                long addScreenOffTime = SystemClock.elapsedRealtime() - mLastSreenOffTime;
                // Cleared before use so the interval is not counted again later in this method.
                mLastSreenOffTime = -1;
                if (addScreenOffTime >= 0 && screenOffTimeValid) {
                    mScreenOffTime += addScreenOffTime;
                    int curPower = getCurrentRealPower();
                    int power = mCurrentPower - curPower;
                    if (power > 0) {
                        mPowerUsage += power;
                    }
                    mCurrentPower = curPower;
                    OppoLog.d(TAG, "onScreenOn, mCurrentPower = " + mCurrentPower);
                    OppoLog.d(TAG, "onScreenOn, add screen off time=" + addScreenOffTime
                            + ",mScreenOffTime=" + mScreenOffTime + ",add Power =" + power);

                    // With a 30-minute window: a long-sleep prediction and a screen-on after 10
                    // minutes is a failure; a long-sleep prediction after 40 minutes is a success.
                    // A short-sleep prediction after 10 minutes is a success, and after 40 minutes
                    // counts as neither.
                    if (mLastPredictTime > 0) {
                        long addPredictTime = SystemClock.elapsedRealtime() - mLastPredictTime;
                        if (mIsInPredictDuration) {
                            if (addPredictTime < mPridictTime && mCurrentPredictLongSleep) {
                                mPredictFailureTimes++;
                            } else if (addPredictTime <= mPridictTime || mCurrentPredictLongSleep) {
                                mPredictSucessTimes++;
                            }
                            mIsInPredictDuration = false;
                        }
                    }
                }
                upLoadStatitic(hasTrainData); // upload
            } else {
                OppoLog.d(TAG, "onScreenOn, not add screen off time,because charging");
            }
            // Set after the upload, whose reset() may have read the screen state from the service.
            mIsScreenOff = false; // set screenoff to false
            mIsInPredictDuration = false;
            mLastSreenOffTime = -1;
        }
    }

    @Override
    public synchronized void onSleepPredict(boolean longSleep) {
        boolean changed = mCurrentPredictLongSleep != longSleep;
        boolean oldValueLongSleep = mCurrentPredictLongSleep;
        mCurrentPredictLongSleep = longSleep;

        OppoLog.d(TAG, "onSleepPredict,before,mPredictSucessTimes ="
                + mPredictSucessTimes + ",mPredictFailureTimes=" + mPredictFailureTimes);
        long curTime = SystemClock.elapsedRealtime();
        if (mIsInPredictDuration && mLastPredictTime > 0) {
            if (oldValueLongSleep && (curTime - mLastPredictTime > mPridictTime)) {
                mPredictSucessTimes++;
            }
        }
        OppoLog.d(TAG, "onSleepPredict,after,mPredictSucessTimes ="
                + mPredictSucessTimes + ",mPredictFailureTimes=" + mPredictFailureTimes);
        mIsInPredictDuration = true;
        // The mark moves when the prediction changes, when it is long sleep, or when no mark
        // exists yet; repeated short-sleep predictions keep the first mark, so onScreenOn measures
        // from it.
        if (changed || mCurrentPredictLongSleep || mLastPredictTime <= 0) {
            mLastPredictTime = curTime;
        }
        mPredictTimes++;
        if (!mCurrentPredictLongSleep) {
            // A short-sleep prediction also counts as a reason that kept the device out of doze;
            // the nested call takes the same lock again, which is allowed because the lock is
            // reentrant.
            onPhoneInUse(REASON_PREDICT);
        }
        OppoLog.d(TAG, "onSleepPredict,longSleep=" + longSleep
                + ",mPredictTimes=" + mPredictTimes + ",mlastPredictTime =" + mLastPredictTime);
    }

}
