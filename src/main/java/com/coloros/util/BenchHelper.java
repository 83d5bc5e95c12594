/*
 * Runs a high-performance boost whose work happens on its own HandlerThread. The public
 * enableBenchBoost(boolean) only posts enable, disable and timeout messages, and BenchHandler
 * carries them out one at a time on that thread. Turning the boost on sends a Hypnus notification,
 * sets a system property to 1, asks a cleaning service to clear background apps (at most once per
 * 30 seconds) and puts DisplayManager into benchmark mode. Turning it off undoes the property,
 * notification and display mode and writes 0 to a proc file. mBoostStat makes repeated calls
 * no-ops; its value is read from and written through CommonUtil so a new instance starts from the
 * stored state.
 */
package com.coloros.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;

import com.coloros.oppoguardelf.CommonUtil;
import com.coloros.oppoguardelf.OppoGuardElfHandler;
import com.oppo.hypnus.HypnusManager;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

public final class BenchHelper {
    private static final String BENCH_JEPG = "sys.oppo.high.performance.spec";
    private static final String BENCH_MARK_CPU_MULTI_THREAD_PROC = "/proc/sys/kernel/cpu_multi_thread";
    private static final int BENCH_MODE_TIMEOUT = 2700000;
    private static final String CALLER_NAME = "com.coloros.oppoguardelf.highperform";
    private static final String CLASS_NAME_OPPOSCREENMODEINJECTOR = "android.hardware.display.DisplayManager";
    private static final String EXTRA_CLEARNEEDCLEAR_SYS_TASK = "clear_system";
    private static final String EXTRA_CLEAR_CALLER_PKG = "caller_package";
    private static final String EXTRA_CLEAR_NEED_CLEAR_TASK = "clear_task";
    private static final String EXTRA_CLEAR_NEED_CLEAR_TRASH = "clean_trash";
    private static final String EXTRA_CLEAR_NEED_SHOW_TOAST = "IsShowCleanFinishToast";
    /**
     * Message codes handled by BenchHandler; MSG_BENCH_TIMEOUT is also removed by value whenever a
     * new enable or disable is posted.
     */
    private static final int MSG_BENCH_DISABLE = -1;
    private static final int MSG_BENCH_ENABLE = 1;
    private static final int MSG_BENCH_TIMEOUT = -999;
    private static final int NOTIF_SRC_BENCH_MODE = 17;
    private static final int NOTIF_SRC_BENCH_MODE_CLOSE = 51;
    private static final int NOTIF_SRC_BENCH_MODE_OPEN = 50;
    private static final String PERF_RPOP = "sys.oppo.high.performance.spec";
    private static final int REFRESH_RATE_120 = 3;
    private static final int REFRESH_RATE_60 = 2;
    private static final int REFRESH_RATE_90 = 1;
    private static final int REFRESH_RATE_AUTO = 0;
    private static final String SETTINGS_BENCH_BOOST = "enable_bench_boost";
    private static final String TAG = "PS mode-Helper";
    /**
     * Shared instance created lazily by getInstance.
     */
    private static BenchHelper benchHelper = null;
    /**
     * True while the boost is applied; after construction only the handler thread changes it,
     * through the private enable and disable methods.
     */
    private boolean mBoostStat = false;
    private Context context;
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private HypnusManager mHypnusManager;
    /**
     * Wall-clock time of the last clean request, used by backgroundClear; 0 means no request has
     * been sent yet.
     */
    private long mTimeInMills = 0;

    /**
     * The Context of the first call is kept; the contexts of later calls are ignored.
     */
    public static BenchHelper getInstance(Context context) {
        if (benchHelper == null) {
            benchHelper = new BenchHelper(context);
        }
        return benchHelper;
    }

    public BenchHelper(Context context) {
        if (OppoGuardElfHandler.getHighPerDiaFlag()) {
            OppoLog.d(TAG, "PS mode Helper init start");
            // This null check runs only when the diagnostic flag is on, and returning here leaves
            // the thread and handler uncreated.
            if (context == null) {
                Log.e(TAG, "PS mode Helper init with null Context");
                return;
            }
        }
        this.context = context;
        // Every enable, disable and timeout runs on this one looper, so they are handled in the
        // order they were posted and never at the same time.
        this.mHandlerThread = new HandlerThread("BenchHelper");
        this.mHandlerThread.start();
        this.mHandler = new BenchHandler(this.mHandlerThread.getLooper());
        this.mHypnusManager = HypnusManager.getHypnusManager();
        // Starts from the stored status, so an enable after a restart does nothing if the boost
        // was already recorded as on.
        this.mBoostStat = CommonUtil.getBenchBoostStatus(context);
        if (OppoGuardElfHandler.getHighPerDiaFlag()) {
            OppoLog.d(TAG, "PS mode Helper init end");
        }
    }

    public void enableBenchBoost(boolean enable) {
        if (enable) {
            // Removing the old timeout before posting a new one restarts the window: enable at 0
            // min and again at 10 min gives a single timeout at 55 min.
            this.mHandler.removeMessages(MSG_BENCH_TIMEOUT);
            this.mHandler.sendEmptyMessage(MSG_BENCH_ENABLE);
            // BENCH_MODE_TIMEOUT (2700000 ms) is 45 minutes. When it fires, BenchHandler turns the
            // boost off even if no disable call arrives.
            this.mHandler.sendEmptyMessageDelayed(MSG_BENCH_TIMEOUT, BENCH_MODE_TIMEOUT);
            return;
        }
        // A disable drops the pending timeout too, so it cannot close high performance mode later.
        this.mHandler.removeMessages(MSG_BENCH_TIMEOUT);
        this.mHandler.sendEmptyMessage(MSG_BENCH_DISABLE);
    }

    /**
     * Runs on the handler thread. Each step is skipped when the boost is already on, so a repeated
     * enable never triggers a second clean or notification.
     */
    private void enableBenchBoost() {
        if (OppoGuardElfHandler.getHighPerDiaFlag()) {
            OppoLog.i(TAG, "Enable PS mode");
        }
        if (!this.mBoostStat) {
            this.mHypnusManager.hypnusSetNotification(NOTIF_SRC_BENCH_MODE, NOTIF_SRC_BENCH_MODE_OPEN);
            // Setting the property throws without permission; the exception is caught so the
            // clean, the refresh-rate request and the state update still happen.
            try {
                SystemProperties.set(PERF_RPOP, String.valueOf(1));
            } catch (RuntimeException e) {
                OppoLog.e(TAG, "you do not have the permission to set the prop");
            }
            backgroundClear();
            requestRefreshRate(true);
            this.mBoostStat = true;
            CommonUtil.setBenchBoostStatus(this.context, this.mBoostStat);
            logP("Quality", "Bentch: " + this.mBoostStat);
        }
    }

    /**
     * Runs on the handler thread, from an explicit disable or from the timeout.
     */
    private void disableBenchBoost() {
        if (OppoGuardElfHandler.getHighPerDiaFlag()) {
            OppoLog.i(TAG, "Disable PS mode");
        }
        // Only acts while the boost is on.
        if (this.mBoostStat) {
            try {
                SystemProperties.set(PERF_RPOP, String.valueOf(0));
            } catch (RuntimeException e) {
                OppoLog.e(TAG, "you do not have the permission to set the prop");
            }
            this.mHypnusManager.hypnusSetNotification(NOTIF_SRC_BENCH_MODE, NOTIF_SRC_BENCH_MODE_CLOSE);
            requestRefreshRate(false);
            // Only the disable path writes this proc file.
            enableMBMultiThread(false);
            this.mBoostStat = false;
            CommonUtil.setBenchBoostStatus(this.context, this.mBoostStat);
            logP("Quality", "Bentch: " + this.mBoostStat);
        }
    }

    // Switches the display benchmark mode through DisplayManager via reflection.
    private void requestRefreshRate(Boolean mode) {
        Boolean refresh = false;
        // Builds a new DisplayManager from this.context through its Context constructor and
        // invokes enterBenchmarkMode with the flag. Any failure, such as a missing class,
        // constructor or method or an exception thrown by the call, is logged at info level and
        // swallowed. The finally block logs on every path.
        try {
            Class<?> displayManager = Class.forName(CLASS_NAME_OPPOSCREENMODEINJECTOR);
            Constructor<?> displayManagerConstructor = displayManager.getDeclaredConstructor(new Class[]{Context.class});
            Method enterDisplayBenchMarkModeMRtd = displayManager.getMethod("enterBenchmarkMode", new Class[]{Boolean.TYPE});
            enterDisplayBenchMarkModeMRtd.setAccessible(true);
            enterDisplayBenchMarkModeMRtd.invoke(displayManagerConstructor.newInstance(new Object[]{this.context}), new Object[]{mode});
        } catch (Exception e) {
            Log.i(TAG, "requestRefreshRate exception : " + e.getMessage());
        } finally {
            Log.d(TAG, "do requestRefreshRate right");
        }
    }

    private void backgroundClear() {
        // Runs when no clean has been sent yet, or when at least 30000 ms have passed since the
        // last one. Example: last clean at 100000, now 120000 gives 20000 and is skipped; at
        // 130000 it runs.
        if (this.mTimeInMills <= 0 || System.currentTimeMillis() - this.mTimeInMills >= 30000) {
            if (OppoGuardElfHandler.getHighPerDiaFlag()) {
                Log.i(TAG, "start background clear.");
            }
            try {
                Intent intent = new Intent("oppo.intent.action.REQUEST_APP_CLEAN_RUNNING");
                Intent explicitIntent = getExplicitIntent(this.context, intent);
                if (explicitIntent != null) {
                    explicitIntent.putExtra(EXTRA_CLEAR_CALLER_PKG, CALLER_NAME);
                    Log.i(TAG, "start to call app clean service except");
                    // The timestamp is taken only once a single matching service was found, so a
                    // failed lookup does not start the 30-second window.
                    this.mTimeInMills = System.currentTimeMillis();
                    this.context.startService(explicitIntent);
                } else {
                    Log.i(TAG, "getExplicitIntent, resolveInfo == null or more than one service have same intent action, return null");
                }
            } catch (NullPointerException e) {
                Log.e(TAG, "clearALLTasksExcept NullPointerException: " + e);
                e.printStackTrace();
            } catch (Exception e2) {
                Log.e(TAG, "clearALLTasksExcept Exception: " + e2);
                e2.printStackTrace();
            }
        } else {
            Log.d(TAG, "Clear too frequently. return.");
        }
    }

    /**
     * Returns null unless exactly one service answers the implicit intent, whether none match or
     * several do. Otherwise it copies the intent, targets the matched service's component and sets
     * the package to the calling app's own package name.
     */
    private static Intent getExplicitIntent(Context context, Intent implicitIntent) {
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentServices(implicitIntent, 0);
        if (resolveInfos == null || resolveInfos.size() != 1) {
            Log.i(TAG, "getExplicitIntent, resolveInfo == null or more than one service have same intent action, return null");
            return null;
        }
        String packageName = resolveInfos.get(0).serviceInfo.packageName;
        ComponentName component = new ComponentName(packageName, resolveInfos.get(0).serviceInfo.name);
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);
        explicitIntent.setPackage(context.getPackageName());
        return explicitIntent;
    }

    // Calls the hidden android.util.Log.p through reflection.
    private int logP(String tag, String content) {
        // Returns the int that Log.p returns. An Exception is printed and yields 0; any other
        // Throwable yields 0 silently.
        try {
            return ((Integer) Class.forName("android.util.Log").getMethod("p", new Class[]{String.class, String.class}).invoke(null, new Object[]{tag, content})).intValue();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } catch (Throwable th) {
            return 0;
        }
    }

    /**
     * Writes "1" or "0" as UTF-8 to the proc file. Open or write failures are logged, and the
     * stream is closed in finally with any close error ignored.
     */
    private void enableMBMultiThread(boolean enable) {
        OutputStreamWriter output = null;
        try {
            output = new OutputStreamWriter(new FileOutputStream(BENCH_MARK_CPU_MULTI_THREAD_PROC), "UTF-8");
            if (enable) {
                output.write(String.valueOf(1));
                OppoLog.d(TAG, "enable BMultiThread");
            } else {
                output.write(String.valueOf(0));
                OppoLog.d(TAG, "disable BMultiThread");
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Non-static inner class, so it calls the private boost methods of the owning instance.
     */
    private class BenchHandler extends Handler {
        BenchHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_BENCH_TIMEOUT:
                    if (OppoGuardElfHandler.getHighPerDiaFlag()) {
                        OppoLog.d(BenchHelper.TAG, "PS mode Helper time out");
                    }
                    // High performance mode is closed through CommonUtil only when getPreHighFlag
                    // is false; the boost itself is turned off in either case.
                    if (!OppoGuardElfHandler.getPreHighFlag()) {
                        CommonUtil.closeHighPerformanceMode(BenchHelper.this.context);
                    }
                    BenchHelper.this.disableBenchBoost();
                    return;
                case MSG_BENCH_DISABLE:
                    BenchHelper.this.disableBenchBoost();
                    return;
                case MSG_BENCH_ENABLE:
                    BenchHelper.this.enableBenchBoost();
                    return;
                default:
                    OppoLog.w(BenchHelper.TAG, "Unexpected PS mode Helper handler message.");
                    return;
            }
        }
    }
}
