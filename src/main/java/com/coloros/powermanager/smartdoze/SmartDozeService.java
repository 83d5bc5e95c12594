/*
 * A started, unbound service that tracks screen, charging and device-idle state from broadcasts
 * and runs prediction on its own HandlerThread. Screen off while unplugged, or unplugging with the
 * screen off, queues MSG_PREDICT after mWaitTimeForPredict. predict either marks smart doze set
 * and queues MSG_CHECK_IDLE, or queues itself again. Screen on or charging cancels both messages
 * and clears mIsSetDeviceIdle. MSG_CHECK_IDLE reports a failure when smart doze was set but device
 * idle has not begun.
 */
package com.coloros.powermanager.smartdoze;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.coloros.oppoguardelf.OppoGuardElfConstants;
import com.coloros.powermanager.smartdoze.model.DataRecord;
import com.coloros.powermanager.smartdoze.rus.RomUpdateHelper;
import com.coloros.util.OppoLog;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Owns smart doze: loads the config, follows screen, charging and device-idle changes, predicts
 * from the screen-event history whether the phone will sleep long, sets smart doze when it will
 * and the feature switch is open, and feeds all of it to the statistic.
 */
public class SmartDozeService extends Service {
    public static final String TAG = SmartDozeConfig.PRE_TAG + "SmartDozeService";

    /**
     * These message codes are also what removeMessages uses to cancel pending work.
     */
    private static final int MSG_PREDICT = 1;
    private static final int MSG_CHECK_IDLE = 2;
    /**
     * The modulus, 1440, that wraps time-of-day differences past midnight in predictLongSleep.
     */
    private static final int MINUTES_OF_DAY = 24 * 60;
    /**
     * Format of the screen table's date column. It is parsed in the default time zone.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private SmartDozeConfig mConfig;
    private RomUpdateHelper mRomUpdateHelper;
    private TrainController mTrainController;
    private SmartDozeStatistic mStatistic;
    private PowerManager mPowerManager;
    private HandlerThread mHandlerThread;
    private Handler mHandler;

    /**
     * Volatile because the receiver writes these on the main thread while predict reads them on
     * the handler thread.
     */
    private volatile boolean mIsScreenOff;
    private volatile boolean mIsCharging;
    private volatile boolean mIsDeviceIdled;
    /**
     * True from the moment predict sets smart doze until screen on or charging. While it is true,
     * predict does nothing.
     */
    private volatile boolean mIsSetDeviceIdle;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            OppoLog.d(TAG, "onReceive " + action);
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                handleScreenOff();
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                handleScreenOn();
            } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                handleCharging();
            } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                handleExitCharging();
            } else if (PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED.equals(action)) {
                // The broadcast carries no state, so the current mode is read from PowerManager.
                handleDeviceIdleChanged(mPowerManager.isDeviceIdleMode());
            }
        }
    };

    private class SmartDozeHandler extends Handler {
        SmartDozeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PREDICT:
                    predict();
                    break;
                case MSG_CHECK_IDLE:
                    // A set smart doze that has not reached device idle by now is a failure.
                    // Screen on or charging removes this message beforehand.
                    if (mIsSetDeviceIdle && !mIsDeviceIdled) {
                        mStatistic.onEnterDozeFail();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Makes sure the XML directory exists. mkdirs just returns false when it is already there.
        new File(OppoGuardElfConstants.XMLPATH).mkdirs();
        mConfig = SmartDozeConfig.getInstance();
        mConfig.loadConfigFromXML();
        mRomUpdateHelper = RomUpdateHelper.getInstance(this);

        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The starting state is read directly, because the broadcasts report only later changes.
        mIsScreenOff = !mPowerManager.isInteractive();
        mIsDeviceIdled = mPowerManager.isDeviceIdleMode();
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Any nonzero plugged source counts as charging. With no sticky battery intent, the device
        // counts as not charging.
        mIsCharging = battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        mStatistic = new SmartDozeStatistic(this);

        mHandlerThread = new HandlerThread(SmartDozeConfig.SMARTDOZE_THREAD_NAME);
        mHandlerThread.start();
        mHandler = new SmartDozeHandler(mHandlerThread.getLooper());
        mTrainController = TrainController.getInstance(this);
        // TrainController shares this looper, so its work and prediction run one after the other
        // on the same thread.
        mTrainController.start(mHandlerThread.getLooper());

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        registerReceiver(mReceiver, filter);
        // Covers starting with the screen already off and unplugged, when no screen-off broadcast
        // will come to start prediction.
        if (mIsScreenOff && !mIsCharging) {
            mHandler.sendEmptyMessageDelayed(MSG_PREDICT, mConfig.mWaitTimeForPredict);
        }
        OppoLog.d(TAG, "onCreate, screenOff = " + mIsScreenOff + ", charging = " + mIsCharging
                + ", idle = " + mIsDeviceIdled + ", switch = " + mRomUpdateHelper.isMainSwitchOpen());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. onCreate then
        // rereads every state.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // The receiver goes first, so no event posts to the handler after its thread quits.
        // quitSafely drops messages not yet due.
        unregisterReceiver(mReceiver);
        mTrainController.stop();
        mHandlerThread.quitSafely();
        super.onDestroy();
    }

    private void handleScreenOff() {
        mIsScreenOff = true;
        mStatistic.onScreenOff();
        if (!mIsCharging) {
            // Removing first keeps at most one pending prediction. A repeated screen-off restarts
            // the wait instead of queueing another.
            mHandler.removeMessages(MSG_PREDICT);
            mHandler.sendEmptyMessageDelayed(MSG_PREDICT, mConfig.mWaitTimeForPredict);
        }
    }

    private void handleScreenOn() {
        mIsScreenOff = false;
        stopSmartDoze();
        mStatistic.onScreenOn();
        // Clearing the flag lets the next screen-off predict again.
        mIsSetDeviceIdle = false;
    }

    private void handleCharging() {
        mIsCharging = true;
        stopSmartDoze();
        mStatistic.onCharging();
        mIsSetDeviceIdle = false;
    }

    private void handleExitCharging() {
        mIsCharging = false;
        mStatistic.onExitCharging();
        // A screen-off that arrived while charging queued nothing, so unplugging with the screen
        // off starts prediction here.
        if (mIsScreenOff) {
            mHandler.removeMessages(MSG_PREDICT);
            mHandler.sendEmptyMessageDelayed(MSG_PREDICT, mConfig.mWaitTimeForPredict);
        }
    }

    private void handleDeviceIdleChanged(boolean idle) {
        // The broadcast can repeat a mode already known. Only real transitions reach the
        // statistic.
        if (idle == mIsDeviceIdled) {
            return;
        }
        mIsDeviceIdled = idle;
        if (idle) {
            mStatistic.onDeviceIdle();
        } else {
            mStatistic.onDeviceExitIdle();
        }
    }

    private void stopSmartDoze() {
        mHandler.removeMessages(MSG_PREDICT);
        mHandler.removeMessages(MSG_CHECK_IDLE);
    }

    /**
     * Predicts while the screen is off without charging. A long sleep sets smart doze when the
     * switch is open and no call or audio keeps the phone in use; otherwise it predicts again after
     * the wait time.
     */
    private void predict() {
        // Drops messages that outlived a state change, and stops further predictions once smart
        // doze is set.
        if (!mIsScreenOff || mIsCharging || mIsSetDeviceIdle) {
            return;
        }
        Boolean longSleep = predictLongSleep(queryScreenRecords());
        // null means there is no earlier day to judge by. The statistic is skipped and prediction
        // simply retries later.
        if (longSleep != null) {
            mStatistic.onSleepPredict(longSleep);
            if (longSleep && mRomUpdateHelper.isMainSwitchOpen()) {
                String inUseReason = getPhoneInUseReason();
                if (inUseReason == null) {
                    mIsSetDeviceIdle = true;
                    mStatistic.onSmartDozeSet();
                    OppoLog.d(TAG, "smart doze set");
                    // The idle check uses the same delay as prediction. If device idle has not
                    // begun by then, MSG_CHECK_IDLE records a failure.
                    mHandler.sendEmptyMessageDelayed(MSG_CHECK_IDLE, mConfig.mWaitTimeForPredict);
                    return;
                }
                mStatistic.onPhoneInUse(inUseReason);
            }
        }
        // A short sleep, a closed switch or a phone in use all end here and retry after the same
        // wait. The loop stops only on screen on, charging or smart doze set.
        mHandler.sendEmptyMessageDelayed(MSG_PREDICT, mConfig.mWaitTimeForPredict);
    }

    private String getPhoneInUseReason() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing or off-hook counts as in use, and is checked before audio.
        if (telephonyManager != null && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            return SmartDozeStatistic.REASON_CALL;
        }
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && audioManager.isMusicActive()) {
            return SmartDozeStatistic.REASON_AUDIO;
        }
        return null;
    }

    /**
     * Long sleep when, on at least the fixed ratio of the earlier days recorded, the screen was not
     * turned on within the forecast minutes after this time of day. Null when there is no earlier
     * day to judge by.
     */
    private Boolean predictLongSleep(ArrayList<DataRecord> records) {
        Calendar now = Calendar.getInstance();
        int today = getDayNum(now.getTimeInMillis());
        int minuteOfDay = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        Set<Integer> days = new HashSet<Integer>();
        Set<Integer> wakeDays = new HashSet<Integer>();
        Calendar time = Calendar.getInstance();
        for (DataRecord record : records) {
            // Records from today or later are skipped, so only complete earlier days count.
            if (record.getDayNum() >= today) {
                continue;
            }
            days.add(record.getDayNum());
            time.setTimeInMillis(record.getUnixtime());
            int minute = time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);
            // Minutes from now's time of day to the event's, wrapped into 0..1439. For example,
            // now 23:30 (1410) and an event at 00:20 (20) give (20 − 1410 + 1440) % 1440 = 50.
            int after = (minute - minuteOfDay + MINUTES_OF_DAY) % MINUTES_OF_DAY;
            // One event of 1 inside the window marks the whole day as a wake day. A HashSet counts
            // each day once, however many events it has.
            if (record.getEvent() == 1 && after < mConfig.mPredictForcastMinutes) {
                wakeDays.add(record.getDayNum());
            }
        }
        if (days.isEmpty()) {
            OppoLog.d(TAG, "predict: no screen history");
            return null;
        }
        // Float division avoids an integer result. For example, 7 earlier days with 2 wake days
        // give (7 − 2) / 7 ≈ 0.714.
        float sleepRatio = (days.size() - wakeDays.size()) / (float) days.size();
        OppoLog.d(TAG, "predict: days = " + days.size() + ", sleepRatio = " + sleepRatio);
        // A ratio equal to the threshold counts as a long sleep.
        return sleepRatio >= mConfig.mPredictThresholdFixedRatio;
    }

    private ArrayList<DataRecord> queryScreenRecords() {
        ArrayList<DataRecord> records = new ArrayList<DataRecord>();
        boolean debug = mTrainController.getWhiteListManager().isDebugMode();
        // The white-list manager's debug mode switches the query to the debug screen table.
        Uri uri = Uri.parse(debug ? SmartDozeConfig.SCREEN_DB_TABLE_PATH_DEBUG : SmartDozeConfig.SCREEN_DB_TABLE_PATH);
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, new String[]{SmartDozeConfig.DATE, SmartDozeConfig.EVENT},
                    null, null, SmartDozeConfig.DATE + " ASC");
            while (cursor != null && cursor.moveToNext()) {
                String date = cursor.getString(0);
                try {
                    long unixtime = format.parse(date).getTime();
                    calendar.setTimeInMillis(unixtime);
                    records.add(new DataRecord(date, unixtime, getDayNum(unixtime), cursor.getInt(1),
                            calendar.get(Calendar.DAY_OF_WEEK)));
                } catch (ParseException e) {
                    OppoLog.d(TAG, "skip screen record " + date);
                }
            }
        } catch (Exception e) {
            OppoLog.e(TAG, "query screen events error " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return records;
    }

    private static int getDayNum(long time) {
        // Adds the default zone's offset at that instant before dividing, so day numbers follow
        // local rather than UTC time.
        return (int) ((time + TimeZone.getDefault().getOffset(time)) / SmartDozeConfig.ONE_DAY);
    }

    /**
     * These getters read the volatile flags, so any thread sees the latest values.
     */
    public boolean isSetDeviceIdle() {
        return mIsSetDeviceIdle;
    }

    public boolean isDeviceScreenOff() {
        return mIsScreenOff;
    }

    public boolean isDeviceCharging() {
        return mIsCharging;
    }

    public boolean isDeviceIdled() {
        return mIsDeviceIdled;
    }
}
