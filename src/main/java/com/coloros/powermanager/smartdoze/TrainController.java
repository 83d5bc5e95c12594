/*
 * Runs notification-habit training on the thread of a given looper, over and over, through one
 * self-reposting runnable. start posts it at once, and each run trains and then schedules the next
 * run after the current period. stop only drops the pending run. The result of each training is
 * kept in a volatile flag, which other threads read through hasTrainDataUsed.
 */
package com.coloros.powermanager.smartdoze;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.coloros.util.OppoLog;

/**
 * Runs the smart-doze training: the notification habits are trained at start and then once per
 * training period of the config (five hours in debug mode).
 */
public class TrainController {
    public static final String TAG = SmartDozeConfig.PRE_TAG + "TrainController";
    public static final String EXTRA_TRAIN_RESULT = "result";

    private static TrainController sInstance;

    private Context mContext;
    private SmartDozeConfig mConfig;
    private WhiteListManager mWhiteListManager;
    private NotificationHabitManager mNotificationHabitManager;
    private Handler mHandler;
    /**
     * It is written on the looper thread by train and read from any thread, so it is volatile
     * rather than guarded by the lock.
     */
    private volatile boolean mHasTrainDataUsed;

    private final Runnable mTrainRunnable = new Runnable() {
        @Override
        public void run() {
            train();
            // The period is measured from the end of each training and read again on each run, so
            // a change of the debug property takes effect at the next scheduling.
            mHandler.postDelayed(this, getTrainPeriod());
        }
    };

    private TrainController(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mConfig = SmartDozeConfig.getInstance();
        mWhiteListManager = new WhiteListManager(mContext);
        mNotificationHabitManager = new NotificationHabitManager(mWhiteListManager);
    }

    /**
     * Only the first caller's context is used; later calls return the same instance.
     */
    public static synchronized TrainController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TrainController(context);
        }
        return sInstance;
    }

    /**
     * Trains now on the looper's thread and again after each training period.
     */
    public synchronized void start(Looper looper) {
        if (mHandler != null) {
            // Dropping pending runs on the old handler keeps a second start from leaving two
            // self-reposting chains running.
            mHandler.removeCallbacks(mTrainRunnable);
        }
        mHandler = new Handler(looper);
        // It is posted instead of called, so even the first training runs on the looper's thread.
        mHandler.post(mTrainRunnable);
    }

    public synchronized void stop() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mTrainRunnable);
        }
    }

    private long getTrainPeriod() {
        return mWhiteListManager.isDebugMode()
                ? SmartDozeConfig.DEBUG_TIME_TRAIN_JOB_PERIOD : mConfig.mTrainJobPeriod;
    }

    private void train() {
        mHasTrainDataUsed = mNotificationHabitManager.startTrain();
        OppoLog.d(TAG, "train finished, hasTrainData = " + mHasTrainDataUsed
                + ", white list = " + mWhiteListManager.getImportantWhiteList());
        if (mWhiteListManager.isDebugMode()) {
            // The debug broadcast carries the boolean result under EXTRA_TRAIN_RESULT.
            Intent intent = new Intent(SmartDozeConfig.DEBUG_ACTION_TRAIN_RESULT);
            intent.putExtra(EXTRA_TRAIN_RESULT, mHasTrainDataUsed);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * True when the last training had enough data and its white list is in use.
     */
    public boolean hasTrainDataUsed() {
        return mHasTrainDataUsed;
    }

    public WhiteListManager getWhiteListManager() {
        return mWhiteListManager;
    }
}
