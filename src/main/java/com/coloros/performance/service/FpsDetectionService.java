/*
 * Measures frame rate for an app named in a start intent and captures a trace around slow game
 * frames. onStartCommand stores the app and posts STAR_APP. MyHandler polls the surface package
 * property until that app is in front, then runFps schedules an FpsTimerTask on a Timer, or stops
 * measuring. The task reports junk through a callback that posts message codes back to MyHandler.
 * Capture begin and end messages switch tracing on and off through a kernel notification file, and
 * a long enough capture logs CPU, memory and battery details and raises that app's log count. All
 * capture state lives in static flags that the handler changes on the main thread.
 */
package com.coloros.performance.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;

import com.android.internal.os.ProcessCpuTracker;
import com.coloros.performance.utils.FpsTimerTask;
import com.coloros.performance.utils.MemUtils;
import com.coloros.powermanager.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

public class FpsDetectionService extends Service {
    private static final String TAG = "FpsDetectionService";
    private static final boolean DEBUG = true;

    private static final String S_ROOT_PERF_FOLDER = "data/perform/";
    private static final String TAG_GAME = "FpsGameJunkLog";

    /**
     * Message codes for MyHandler. The timer task's callback posts whatever code it is given, so
     * these values must agree with the ones FpsTimerTask sends.
     */
    public static final int STAR_APP = 1;
    public static final int STATE_CAPTURE_BEGIN = 2;
    public static final int STATE_CAPTURE_END = 3;
    public static final int STATE_CAPTURE_CANCLE = 4;
    public static final int STATE_NOMARL_LOG = 5;
    public static final int COLLECT_LOG_WAIT = 6;
    public static final int MSG_TRACKER_UPDATE = 7;
    /**
     * Per-app cap on collected game logs. Once an app's count in mGameCollectLogMap reaches it,
     * runFps and updateGameCollectLogMap turn collection off for that app.
     */
    private static final int MAX_GAME_LOG_NUM = 4;
    /**
     * captureFtrace writes begin and end records into this file, but only when the file is
     * writable.
     */
    private static final String NOTIFICATION_INFO_DIR = "/sys/kernel/hypnus";
    private static final String NOTIFICATION_INFO_FILE = "notification_info";
    private Context mContext;
    private MyHandler mHandler;
    private final Object mLock = new Object();
    /**
     * Static, so stopFps calls from any instance are serialized while the timer fields are
     * cancelled and cleared.
     */
    private static final Object sLockStopfps = new Object();
    /**
     * Cleared by screen on and by runFps, and set by screen off and by killProcess. killProcess
     * reads it twice, so it stops the timer only once until the flag is cleared again.
     */
    private volatile boolean mKilled = false;
    private Timer mFpsTimer;
    private FpsTimerTask mFpsTimerTask;
    private ProcessCpuTracker mTracker;
    /**
     * Read once in onCreate and passed to each new timer task as its GPU detection switch.
     */
    private boolean mIsQcom = false;
    private static final String PLATFORM_QCOM_STRING = "oppo.hw.manufacturer.qualcomm";
    /**
     * Counts the logs collected per package for the life of the service, unless
     * clearGameCollectLogMap empties it.
     */
    private Map<String, Integer> mGameCollectLogMap = new HashMap<>();

    //for game junk log
    private static long sBeginTime = 0;
    /**
     * sCollectLogIng is true from a capture begin until end or cancel. sCollectLogWait is true for
     * three minutes after a long capture, and it blocks new begins while set.
     */
    private static boolean sCollectLogIng = false;
    private static boolean sCollectLogWait = false;
    /**
     * Set once the atrace tag property has been written for the current run. stopFps clears it, so
     * the next capture writes the property again.
     */
    private static boolean sEnableFtraceflags = false;
    /**
     * Retry counter for STAR_APP polling. Each start resets it to 0.
     */
    private static int sCounts = 0;
    //for next app
    private static String sNextApp = null;

    /**
     * The exact names match ignoring case. The last three tests are case-sensitive substring
     * matches, so any package containing "video" counts. appName must not be null.
     */
    private static boolean isSpecialApp(String appName) {
        return appName.equalsIgnoreCase("com.android.browser")
                || appName.equalsIgnoreCase("com.coloros.gallery3d")
                || appName.equalsIgnoreCase("com.baidu.BaiduMap")
                || appName.equalsIgnoreCase("com.tencent.mobileqq")
                || appName.equalsIgnoreCase("com.tencent.mm")
                || appName.equalsIgnoreCase("com.oppo.camera")
                || appName.equalsIgnoreCase("com.coloros.video")
                || appName.equalsIgnoreCase("com.qiyi.video")
                || appName.equalsIgnoreCase("com.oppo.reader")
                || appName.contains("video")
                || appName.contains("com.netease.newsreader")
                || appName.contains("com.sina.weibo");
    }

    /**
     * Screen on resumes a paused task. Screen off is registered only when DEBUG is set. Setting
     * mKilled there also makes a later killProcess skip stopFps until the screen turns on again or
     * runFps runs.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                mKilled = false;
                if(mFpsTimerTask != null) {
                    mFpsTimerTask.setPaused(false);
                }
            } else if (DEBUG) {
                if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    mKilled = true;
                    if(mFpsTimerTask != null) {
                        mFpsTimerTask.setPaused(true);
                    }
                }
            }
        }
    };

    /**
     * Handler is created in onCreate without a looper argument, so messages run on the service's
     * main thread. The sCollectLog, sBeginTime and sCounts flags are changed only here, except that
     * each start resets sCounts.
     */
    private static class MyHandler extends Handler {
        WeakReference<FpsDetectionService> mService;
        /**
         * Resolved once in the constructor. handleMessage uses this field, not mService.
         */
        FpsDetectionService mFpsDetectionService;

        MyHandler(FpsDetectionService service) {
            mService = new WeakReference<FpsDetectionService>(service);
            mFpsDetectionService = mService.get();
        }

        @Override
        public void handleMessage(Message msg) {
            String packageName = null;
            long mEndTime = 0;
            long duration = 0;
            switch (msg.what) {
                case STAR_APP:
                    if (DEBUG) {
                        if (mFpsDetectionService != null) {
                            packageName = SystemProperties
                                    .get("debug.surface.package.name");
                            // Retries while no app is named or a different package is in front.
                            // Example: a start sets sCounts to 0. Checks at about 0, 1, 2 and 3 s
                            // raise it to 4, and the check at about 4 s takes the else branch.
                            // That gives five checks in all before the handler gives up.
                            if ((sNextApp == null)
                                    || (!sNextApp
                                            .equalsIgnoreCase(packageName))) {
                                // Drops any pending poll, so only one polling chain runs even when
                                // a new start arrives mid-poll.
                                removeMessages(STAR_APP);
                                if (sCounts < 4) {
                                    sCounts++;
                                    sendEmptyMessageDelayed(STAR_APP, 1000);
                                } else {
                                    if ("com.antutu.benchmark.full".equalsIgnoreCase(sNextApp)) {
                                        // After the retries run out, this benchmark is still
                                        // measured, under the requested name rather than the
                                        // foreground one.
                                        mFpsDetectionService.runFps(sNextApp);
                                    } else {
                                        mFpsDetectionService.killProcess();
                                    }
                                }
                            } else {
                                // A match that is a special app stops measuring instead of
                                // starting it.
                                if (isSpecialApp(sNextApp)) {
                                    removeMessages(STAR_APP);
                                    mFpsDetectionService.killProcess();
                                } else {
                                    // packageName equals sNextApp ignoring case here, so the task
                                    // gets the name as the property reports it.
                                    mFpsDetectionService.runFps(packageName);
                                }
                            }
                        }
                    }
                    break;
                case STATE_CAPTURE_BEGIN:
                    Log.i(TAG_GAME, "handleMessaget: STATE_CAPTURE_BEGIN");
                    // During the wait window a begin is ignored entirely.
                    if (sCollectLogWait) {
                        Log.i(TAG_GAME,
                                "-CollectGameJunkLog no start----------only once in 5 minute------: ");
                        return;
                    }
                    if (!sCollectLogIng) {
                        sCollectLogIng = true;
                        // Drops end or cancel messages left from an earlier capture, so they
                        // cannot end this new one.
                        removeMessages(STATE_CAPTURE_END);
                        removeMessages(STATE_CAPTURE_CANCLE);
                        removeMessages(COLLECT_LOG_WAIT);
                        Log.i(TAG_GAME, "has start mCollectLogIng: "
                                + sCollectLogIng);
                        sBeginTime = System.currentTimeMillis();
                        captureFtrace(sNextApp, true);
                        // Takes a CPU sample at capture start, which the update inside
                        // printDefaultInfo later follows.
                        sendEmptyMessage(MSG_TRACKER_UPDATE);
                    } else {
                        Log.i(TAG_GAME, "not start mCollectLogIng: "
                                + sCollectLogIng);
                    }
                    break;
                case STATE_CAPTURE_END:
                    mEndTime = System.currentTimeMillis();
                    Log.i(TAG_GAME, "handleMessaget: STATE_CAPTURE_END");
                    if (sCollectLogIng) {
                        sCollectLogIng = false;
                        if (sBeginTime != 0) {
                            duration = mEndTime - sBeginTime;
                        }
                        // duration holds the elapsed capture time in ms. For example, a begin at
                        // 10000 and an end at 10600 give 600, which is under 900. A capture that
                        // short, or one with no recorded begin, only ends tracing and does not
                        // start the wait window or the log.
                        if (duration < 900 || sBeginTime == 0) {
                            Log.i(TAG_GAME, "-too short duration: "
                                    + duration);
                            captureFtrace(sNextApp, false);
                        } else {
                            captureFtrace(sNextApp, false);
                            // The window is 3*60*1000 = 180000 ms. COLLECT_LOG_WAIT clears it, and
                            // the log is gathered at once.
                            sCollectLogWait = true;
                            sendEmptyMessageDelayed(COLLECT_LOG_WAIT, 3*60*1000);
                            sendEmptyMessage(STATE_NOMARL_LOG);
                        }
                    } else {
                        // An end with no capture running only clears the begin time.
                        sBeginTime = 0;
                    }
                    break;
                case STATE_CAPTURE_CANCLE:
                    Log.i(TAG_GAME, "handleMessaget: STATE_CAPTURE_CANCLE");
                    // A cancel stops tracing but opens no wait window and collects no log.
                    if (sCollectLogIng) {
                        sCollectLogIng = false;
                        sBeginTime = 0;
                        captureFtrace(sNextApp, false);
                        Log.i(TAG_GAME, "---------captureFtrace, mNextApp"
                                + sNextApp + " , false");
                    }
                    break;
                case STATE_NOMARL_LOG:
                    Log.i(TAG_GAME,
                            "handleMessaget: -----------STATE_NOMARL_LOG");
                    sBeginTime = 0;
                    // Writes only a log line.
                    startAndroidLogImpl(sNextApp);
                    if (mFpsDetectionService != null) {
                        //infomation也要抓取
                        mFpsDetectionService.printDefaultInfo();
                        mFpsDetectionService.updateGameCollectLogMap(sNextApp);
                    }
                    break;
                case COLLECT_LOG_WAIT:
                    Log.i(TAG_GAME, "handleMessaget: COLLECT_LOG_WAIT");
                    // Ends the wait window. Clearing sCollectLogIng too lets the next begin start
                    // a capture.
                    sCollectLogWait = false;
                    sCollectLogIng = false;
                    break;
                case MSG_TRACKER_UPDATE:
                    Log.i(TAG_GAME, "handleMessaget: MSG_TRACKER_UPDATE");
                    if (mFpsDetectionService != null) {
                        mFpsDetectionService.updateTracker();
                    }
                    break;
                default:
                    Log.i(TAG, "msg.what: " + msg.what);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported. The service is driven only through start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start that names the next app measures it once it reaches the front.
        if (intent != null && intent.getStringExtra(Intent.EXTRA_PACKAGE_NAME) != null) {
            sNextApp = intent.getStringExtra(Intent.EXTRA_PACKAGE_NAME);
            sCounts = 0;
            mHandler.sendEmptyMessage(STAR_APP);
        }
        // START_STICKY restarts the service with a null intent, which the check above ignores.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        if (DEBUG) {
            // Screen off is delivered only when DEBUG is set, so only then does the task pause.
            filter.addAction(Intent.ACTION_SCREEN_OFF);
        }
        registerReceiver(mBroadcastReceiver, filter);
        mHandler = new MyHandler(this);
        mIsQcom = getPackageManager().hasSystemFeature(PLATFORM_QCOM_STRING);
        // init takes the first sample, so later updates have a baseline to compare against.
        mTracker = new ProcessCpuTracker(true);
        mTracker.init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
        // Cancels any running timer so the task stops after the service is gone.
        stopFps();
    }

    /**
     * Replaces any running measurement with a new timer task for packageName. Collection is
     * switched on when game logging is enabled and the app is in the game list, unless its count
     * has reached the cap. When logging is enabled but the app is not listed, the task keeps its
     * own default.
     */
    private void runFps(String packageName) {
        mKilled = false;
        if (mFpsTimer != null) {
            mFpsTimer.cancel();
            mFpsTimer = null;
        }
        if (mFpsTimerTask != null) {
            mFpsTimerTask = null;
        }
        mFpsTimer = new Timer();
        mFpsTimerTask = new FpsTimerTask(mContext);
        mFpsTimerTask.setAPPChanged(packageName);

        // Game detection
        mFpsTimerTask.setOnCollectGameJunkLogCallback(new FpsTimerTask.OnCollectGameJunkLogCallback() {
            @Override
            public void onCollectGameJunkLog(int what) {
                // Timer runs the task on its own thread. Posting the code hands every state change
                // to the handler on the main thread.
                mHandler.sendEmptyMessage(what);
            }
        });
        Log.i(TAG, "------runFps------GameLogEnable: "
                + mFpsTimerTask.getFrameUtils().mGameLogEnable);
        if (mFpsTimerTask.getFrameUtils().mGameLogEnable) {
            Log.i(TAG, "------runFps------mGameAppList: "
                    + mFpsTimerTask.getFrameUtils().mGameAppList);
            if (mFpsTimerTask.getFrameUtils().mGameAppList
                    .contains(packageName)) {
                mFpsTimerTask.setCollectLogEnable(true);
                if (mGameCollectLogMap.containsKey(packageName)) {
                    // Example: an app with 4 collected logs is measured with collection off.
                    if (mGameCollectLogMap.get(packageName) >= MAX_GAME_LOG_NUM) {
                        mFpsTimerTask.setCollectLogEnable(false);
                    }
                }
            }
        } else {
            mFpsTimerTask.setCollectLogEnable(false);
        }
        mFpsTimerTask.setGpuDetectionEnable(mIsQcom);
        Log.i(TAG, "------runFps------GameJudgeFrequency: "
                + mFpsTimerTask.getFrameUtils().mGameJudgeFrequency);
        // The first run starts at once, and later runs repeat every mGameJudgeFrequency ms. Timer
        // rejects a period that is zero or negative.
        mFpsTimer.schedule(mFpsTimerTask, 0, mFpsTimerTask.getFrameUtils().mGameJudgeFrequency);
    }

    /**
     * The outer check skips the lock in the common case. The inner check makes sure that two
     * callers stop the timer only once.
     */
    private void killProcess() {
        if (mKilled == false) {
            synchronized (mLock) {
                if (mKilled == false) {
                    stopFps();
                    mKilled = true;
                }
            }
        }
    }

    /**
     * Lets later runs of each app collect up to the cap again.
     */
    public void clearGameCollectLogMap() {
        if (mGameCollectLogMap != null) {
            mGameCollectLogMap.clear();
        }
    }

    private void stopFps() {
        synchronized (sLockStopfps) {
            if (mFpsTimer != null) {
                mFpsTimer.cancel();
                mFpsTimer = null;
            }
            if (mFpsTimerTask != null) {
                // The task is stopped as well as unscheduled, and the ftrace flag resets so the
                // next capture re-enables the atrace tags.
                mFpsTimerTask.stopCurrentTask();
                mFpsTimerTask = null;
            }
            sEnableFtraceflags = false;
        }
    }

    private static void startAndroidLogImpl(String appName) {
        try {
            Log.i(TAG_GAME, "------startCollectGameJunkLogImpl------: ");
        } catch (Error e) {
            Log.d(TAG_GAME, e.toString());
        }
    }

    /**
     * Writes a begin record (state true) or an end record, each stamped with the same nanoTime
     * value twice. Only the first begin after a stopFps sets the atrace tag property and pokes
     * services to reload it.
     */
    private static void captureFtrace(String appName, final boolean state) {
        File notificationFile = null;
        String command = null;
        OutputStreamWriter outputStreamWriter = null;
        notificationFile = new File(NOTIFICATION_INFO_DIR, NOTIFICATION_INFO_FILE);
        long timeStamp = System.nanoTime();
        if (!sEnableFtraceflags && state) {
            SystemProperties.set("debug.atrace.tags.enableflags", "15");
            sEnableFtraceflags = true;
            transactProperty();
        }
        if (notificationFile.canWrite()) {
            try {
                if (state) {
                    command = "0 " + timeStamp + " 16 " + timeStamp + " 2000";
                } else {
                    command = "0 " + timeStamp + " 17 " + timeStamp + " 0";
                }
                outputStreamWriter = new OutputStreamWriter(
                        new FileOutputStream(notificationFile), "utf-8");
                outputStreamWriter.write(command);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (outputStreamWriter != null) {
                    try {
                        outputStreamWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Sends SYSPROPS_TRANSACTION to every registered binder service so each one reloads system
     * properties and picks up the new atrace tags.
     */
    private static void transactProperty() {
        String[] services;
        try {
            services = ServiceManager.listServices();
            if (services == null) {
                return;
            }
        } catch (Exception e) {
            // If the service list cannot be read, the property is set but no service is notified.
            return;
        }
        for (String service : services) {
            IBinder binder = ServiceManager.checkService(service);
            if (binder != null) {
                Parcel data = Parcel.obtain();
                try {
                    // An exception from one service is swallowed, so the loop still reaches the
                    // rest, and the parcel is recycled either way.
                    binder.transact(IBinder.SYSPROPS_TRANSACTION, data, null, 0);
                } catch (RemoteException e) {
                } catch (Exception e) {
                    Log.i(TAG, "Someone wrote a bad service '" + service
                            + "' that doesn't like to be poked: " + e);
                }
                data.recycle();
            }
        }
    }

    /**
     * Counts only while a timer task exists. Example: an absent app is stored as 1, and an app at
     * 3 becomes 4, which disables collection on the running task.
     */
    private void updateGameCollectLogMap(String appName) {
        if (mFpsTimerTask != null) {
            if (mGameCollectLogMap.containsKey(appName)) {
                int logForApp = mGameCollectLogMap.get(appName) + 1;
                if (logForApp >= MAX_GAME_LOG_NUM) {
                    mFpsTimerTask.setCollectLogEnable(false);
                    Log.i(TAG_GAME,
                            "updateGameCollectLogMap :has collect 4 log");
                }
                mGameCollectLogMap.put(appName, logForApp);
            } else {
                mGameCollectLogMap.put(appName, 1);
            }
        }
    }

    private void printDefaultInfo() {
        if (mFpsTimerTask == null) {
            return;
        }
        // The pid comes from the running task and labels the process in the first log entry.
        final int mPid = mFpsTimerTask.getCurrentAppPid();
        StringBuilder mPrintStateBuffer = new StringBuilder("");
        mPrintStateBuffer.setLength(0);
        String mProcessName = sNextApp + "(" + mPid + ")";
        mPrintStateBuffer.append("skippedFrames in ").append(mProcessName)
                .append(", print information:").append("\n");
        // Samples CPU again, so the load printed reflects the time since the previous update, such
        // as the one made at capture start.
        mTracker.update();
        long now = SystemClock.uptimeMillis();
        String mTempCPUState = mTracker.printCurrentState(now);
        mPrintStateBuffer.append(mTracker.printCurrentLoad());
        mPrintStateBuffer.append(mTempCPUState);
        Log.d(TAG, mPrintStateBuffer + "");

        mPrintStateBuffer.setLength(0);
        // A second log entry carries system memory, the app's private dirty memory and PSS, and
        // the current battery level.
        mPrintStateBuffer.append(MemUtils.getMemoryInfo(mContext)).append("\n");
        mPrintStateBuffer.append("MEMINFO in process ")
                .append(sNextApp + " :").append("\n");
        mPrintStateBuffer.append(MemUtils.getPrivDirtyInfo(mContext, mPid))
                .append("\n");
        mPrintStateBuffer.append(MemUtils.getPSSInfo(mContext, mPid)).append(
                "\n");
        int battery = Utils.getBatteryLevelNow(mContext);
        mPrintStateBuffer.append("Battery : ").append(battery).append("%")
                .append("\n");
        Log.d(TAG, mPrintStateBuffer + "");
    }

    /**
     * Called on capture begin so CPU use is sampled from the start of the capture.
     */
    private void updateTracker() {
        mTracker.update();
    }
}
