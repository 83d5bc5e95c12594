/*
 * Runs as a service that collects app crash and ANR reports arriving by broadcast, adds device,
 * storage, memory and app details to each, and passes it either to a per-type merge uploader or to
 * a direct event upload. onCreate starts two background handler threads. Broadcasts and
 * content-change callbacks run on the profile thread, which copies error extras into a Bundle and
 * forwards them to the frame thread. On the frame thread, recordAppErrorEvent and config reloads
 * run one after another. The merge configuration is reread whenever the watched config file is
 * closed after a write, and dump prints the config or merger state for commands prefixed with
 * "eap".
 */
package com.coloros.performance.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;

import com.coloros.performance.ExceptionMergeUploader;
import com.coloros.performance.utils.EapConfig;
import com.coloros.performance.utils.EapConfigManager;
import com.coloros.performance.utils.EapLog;
import com.coloros.performance.utils.FrameUtils;
import com.coloros.performance.utils.MemUtils;
import com.coloros.util.OppoLog;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/*
 * EAP Log Collect Service
 *    - monitor app exception
 *    - receive app exception broadcast
 */
public class FrameCollectService extends Service{
    private static final String TAG = "EAP";
    /**
     * Read once when the class loads from a system property that defaults to false; here it only
     * gates the debug log in startQualityProtect.
     */
    private static final boolean DEBUG = SystemProperties.getBoolean("persist.sys.assert.panic", false);

    /**
     * Holds default values until the first MSG_READ_EAP_CONFIG is handled, then is replaced on the
     * frame thread on each reload; dump reads it from whatever thread calls dump.
     */
    private EapConfig mEapConfig = new EapConfig();
    private EapConfigObserver mEapConfigObserver;

    /**
     * Delivered to this receiver when the alarm set by scheduleAlarm fires; handling it records an
     * active event and schedules the alarm again.
     */
    public static final String ACTION_FRAME_ACTIVE_UPLOAD = "android.intent.action.FRAME_ACTIVE_UPLOAD";
    private static final String ACTION_APP_ERROR = "oppo.intent.action.EAP_APP_ERROR";
    private static final String KEY_REASON = "reason";
    private static final String APP_QUALITY = "com.oppo.qualityprotect";
    private static final String APP_QUALITY_ACTION = APP_QUALITY + ".QualityProtectService";

    private static final String REASON_ANR = "eap_log_anr";
    private static final String REASON_CRASH = "eap_log_crash";

    // msg
    private static final int MSG_RECORD_APP_ERROR_DATA = 3;
    /**
     * Posted once at startup and again on each CLOSE_WRITE of the config file, always to the frame
     * handler.
     */
    private static final int MSG_READ_EAP_CONFIG = 102;     // Read EapConfig Info

    // tag
    private static final String SDCARD = "sdcard";
    private static final String STORAGE = "storage";
    private static final String MEMORY = "memory";
    private static final String ROOT = "root";
    private static final String OTAVERSION = "otaVersion";
    private static final String PROCESSNAME = "processName";
    private static final String FOREGROUND = "foreground";
    private static final String STACKTRACE = "stackTrace";
    private static final String SIGNAL = "signal";
    private static final String ACTIVITY = "activity";
    private static final String TYPE = "eventType"; // Error type, crash|anr
    private static final String SUBTYPE = "subtype";    // Error sub type
    private static final String TIME = "time";  // Current time
    private static final String USER_ID = "userId";
    /**
     * Used as the intent extra name, the Bundle key, the report map key and the extra passed to
     * the quality service, so renaming it changes all four.
     */
    private static final String NAME = "packageName";
    private static final String CLASSNAME = "className";
    private static final String MESSAGE = "message";
    private static final String FILEID = "fileId";

    private static final String SYS_INFO_STORAGE_DEVICE_TOTAL = "sysInfoStorageDeviceTotal";
    private static final String SYS_INFO_STORAGE_DEVICE_USED = "sysInfoStorageDeviceUsed";
    private static final String SYS_INFO_STORAGE_SDCARD_TOTAL = "sysInfoStorageSdcardTotal";
    private static final String SYS_INFO_STORAGE_SDCARD_USED = "sysInfoStorageSdcardUsed";
    private static final String SYS_INFO_COUNTRY = "sysInfoCountry";
    private static final String SYS_INFO_LANGUAGE = "sysInfoLanguage";
    private static final String SYS_INFO_MEMORY_TOTAL = "sysInfoMemoryTotal";
    private static final String SYS_INFO_MEMORY_USED = "sysInfoMemoryUsed";
    private static final String APP_INFO_APP_NAME = "appInfoAppName";

    // Exception Type
    private static final int TYPE_CRASH = 0;
    /**
     * Passed as the first int argument of the reflective call: 0 for a crash, 1 for an ANR.
     */
    private static final int TYPE_ANR = 1;

    /**
     * Compared with the incoming eventType extra to choose the crash or ANR path, and also set as
     * the type of the matching merge profile.
     */
    private static final String CRASH = "crash";
    private static final String ANR = "anr";

    private static final String OTAVERSION_PROPERTY = "ro.build.version.ota";
    private static final String CRASH_EVENT_ID = "performance_crash";
    private static final String CRASH_MERGE_EVENT_ID = "performance_crash_merge";
    private static final String ANR_EVENT_ID = "performance_anr";
    private static final String ANR_MERGE_EVENT_ID = "performance_anr_merge";

    private static final String CLASS_ACTIVITY_MANAGER = "android.app.ActivityManager";
    /**
     * Looked up by reflection on the ActivityManager class at call time, so its absence is only
     * logged.
     */
    private static final String METHOD_DETECT_EXCEPTION = "detectExceptionsForOIDT";

    private Context mContext;
    private FrameUtils mFrameUtils;

    // Looper and handler
    private Looper mFrameLooper;
    private Looper mProfileLooper;
    /**
     * Both handlers are ServiceHandler instances, but error records and config reads are only sent
     * to mFrameHandler, so they never run at the same time.
     */
    private ServiceHandler mFrameHandler;
    private ServiceHandler mProfileHandler;

    private String mOtaVersion;
    /**
     * Read in onCreate and read again before each error is reported, so the report reflects the
     * state at the time of the error.
     */
    private boolean mRoot;

    // format for time
    private SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private ExceptionMergeUploader mCrashMerger;
    private ExceptionMergeUploader mAnrMerger;

    /**
     * Called on the frame thread after each config read. Both mergers are stopped before their
     * profiles change and restarted afterwards, so neither runs with a half-updated profile. Each
     * profile copies the switch, repeat threshold, period and cache limit for its type from
     * mEapConfig.
     */
    private void updateMergeProfile() {
        if (mEapConfig == null) {
            return;
        }

        mCrashMerger.stop();
        mAnrMerger.stop();

        ExceptionMergeUploader.MergeProfile profile = new ExceptionMergeUploader.MergeProfile();
        profile.type = ANR;
        profile.eventId = ANR_MERGE_EVENT_ID;
        profile.mergeReportedSwitch = mEapConfig.isAnrMergeReportedSwitch();
        profile.mergeRepeatThreshold = mEapConfig.getAnrMergeRepeatThreshold();
        profile.mergePeriod = mEapConfig.getAnrMergePeriod();
        profile.mergeCacheMaxCount = mEapConfig.getAnrMergeCacheMaxCount();
        mAnrMerger.updateProfile(profile);

        profile = new ExceptionMergeUploader.MergeProfile();
        profile.type = CRASH;
        profile.eventId = CRASH_MERGE_EVENT_ID;
        profile.mergeReportedSwitch = mEapConfig.isCrashMergeReportedSwitch();
        profile.mergeRepeatThreshold = mEapConfig.getCrashMergeRepeatThreshold();
        profile.mergePeriod = mEapConfig.getCrashMergePeriod();
        profile.mergeCacheMaxCount = mEapConfig.getCrashMergeCacheMaxCount();
        mCrashMerger.updateProfile(profile);

        mCrashMerger.start();
        mAnrMerger.start();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        mFrameUtils = FrameUtils.getInstance(this);

        HandlerThread thread = new HandlerThread("frameThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mFrameLooper = thread.getLooper();
        mFrameHandler = new ServiceHandler(mFrameLooper);

        HandlerThread profileThread = new HandlerThread("profileThread", Process.THREAD_PRIORITY_BACKGROUND);
        profileThread.start();
        mProfileLooper = profileThread.getLooper();
        mProfileHandler = new ServiceHandler(mProfileLooper);

        mEapConfigObserver = new EapConfigObserver("/data/oppo/coloros/eap_moa/config/eap_config_list.xml");
        mEapConfigObserver.startWatching();

        // Both mergers start with empty default profiles and share the frame handler; real
        // settings arrive when the queued config read below calls updateMergeProfile.
        mCrashMerger = new ExceptionMergeUploader(mContext, new ExceptionMergeUploader.MergeProfile(), mFrameHandler, mFrameUtils);
        mAnrMerger = new ExceptionMergeUploader(mContext, new ExceptionMergeUploader.MergeProfile(), mFrameHandler, mFrameUtils);
        mCrashMerger.start();
        mAnrMerger.start();

        // Queued only after both mergers exist, because updateMergeProfile calls stop and start on
        // them.
        mFrameHandler.sendEmptyMessage(MSG_READ_EAP_CONFIG);

        // register broadcast
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(Intent.ACTION_DATE_CHANGED); // receive date change
        mIntentFilter.addAction(ACTION_APP_ERROR); // receive app error
        mIntentFilter.addAction(ACTION_FRAME_ACTIVE_UPLOAD);

        // Passing mProfileHandler makes onReceive run on the profile thread rather than the main
        // thread.
        registerReceiver(mBroadcastReceiver, mIntentFilter, null, mProfileHandler);

        mOtaVersion = SystemProperties.get(OTAVERSION_PROPERTY);
        mRoot = mFrameUtils.isRoot();

        mFrameUtils.scheduleAlarm();
        getContentResolver().registerContentObserver(
                Uri.parse("content://com.nearme.romupdate.provider.db/update_list"), true,
                new ContentObserver(mProfileHandler) {
                    @Override
                    public void onChange(boolean selfChange) {
                        // Runs on the profile thread whenever the watched provider URI or any of
                        // its descendants changes, because notifyForDescendants is true.
                        EapConfigManager.updateEapConfig(mContext, false);
                    }
                });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent, which this method ignores.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops file watching before the loopers quit, so no reload is posted to a dead queue from
        // that source.
        mEapConfigObserver.stopWatching();
        mFrameLooper.quit();
        mProfileLooper.quit();
        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Watches a single path for CLOSE_WRITE only, so a reload happens once a writer has finished
     * and closed the file, not on each partial write.
     */
    private class EapConfigObserver extends FileObserver {
        private String mPath;

        protected EapConfigObserver(String path) {
            super(path, FileObserver.CLOSE_WRITE);

            mPath = path;
        }

        @Override
        public void onEvent(int event, String path) {
            switch (event) {
                case FileObserver.CLOSE_WRITE: {
                    if ("/data/oppo/coloros/eap_moa/config/eap_config_list.xml".equals(mPath)
                            && mFrameHandler != null) {
                        // The reload is posted instead of done here because FileObserver calls
                        // onEvent on its own thread; posting keeps config reads on the frame
                        // thread with error recording.
                        mFrameHandler.sendEmptyMessage(MSG_READ_EAP_CONFIG);
                    }
                    break;
                }
            }
        }
    }

    /* handler executor msg */
    @SuppressLint("HandlerLeak")
    public final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Both loopers share this class, so the same switch runs on whichever thread owns the
            // handler that received the message.
            switch(msg.what){
                case MSG_RECORD_APP_ERROR_DATA: {
                    Bundle data = msg.getData();
                    recordAppErrorEvent(data);
                    break;
                }
                case MSG_READ_EAP_CONFIG: {
                    // EapConfigManager returns a new config, and updateMergeProfile then pushes it
                    // into both mergers.
                    mEapConfig = EapConfigManager.readEapConfig(mContext);
                    updateMergeProfile();
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Starts the quality-protect service by explicit package with a reason and the app package.
     * Any exception from startService is caught and printed, so a missing or refused service never
     * stops error recording.
     */
    private void startQualityProtect(String reason, String process) {
        Intent intent = new Intent();
        intent.setAction(APP_QUALITY_ACTION);
        intent.setPackage(APP_QUALITY);
        intent.putExtra(KEY_REASON, reason);
        intent.putExtra(NAME, process);
        if (DEBUG) Log.d(TAG, "startQualityProtect: " + reason + ", " + process);
        try {
            mContext.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* obtain broadcast receiver */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            EapLog.d(TAG, "onReceive: action=" + action);
            if (ACTION_APP_ERROR.equals(action)) {
                // The extras are copied into a Bundle here on the profile thread, and all slow
                // collection work is deferred to the frame thread.
                Message msg = mFrameHandler.obtainMessage();
                Bundle data = new Bundle();

                data.putString(NAME, intent.getStringExtra(NAME));
                data.putString(PROCESSNAME, intent.getStringExtra(PROCESSNAME));
                data.putString(TYPE, intent.getStringExtra(TYPE));
                data.putString(SUBTYPE, intent.getStringExtra(SUBTYPE));
                data.putString(CLASSNAME, intent.getStringExtra(CLASSNAME));
                data.putString(MESSAGE, intent.getStringExtra(MESSAGE));
                data.putString(SIGNAL, intent.getStringExtra(SIGNAL));
                data.putString(STACKTRACE, intent.getStringExtra(STACKTRACE));
                // The boolean is turned into "true" or "false" because recordAppErrorEvent
                // compares against the string "true"; a missing extra becomes "false".
                data.putString(FOREGROUND, intent.getBooleanExtra(FOREGROUND, false) + "");
                data.putString(ACTIVITY, intent.getStringExtra(ACTIVITY));
                data.putString(FILEID, intent.getStringExtra(FILEID));
                // A missing userId defaults to this service's own user id.
                data.putInt(USER_ID, intent.getIntExtra(USER_ID, UserHandle.myUserId()));

                msg.setData(data);
                msg.what = MSG_RECORD_APP_ERROR_DATA;
                mFrameHandler.sendMessage(msg);
            } else if (ACTION_FRAME_ACTIVE_UPLOAD.equals(action)) {
                mFrameUtils.recordActiveEvent(false, "alarmReceiver");
                mFrameUtils.scheduleAlarm();
            } else if (Intent.ACTION_DATE_CHANGED.equals(action)) {
                // Passes true for a date change and false for the alarm path; what that flag does
                // lies inside FrameUtils.
                mFrameUtils.recordActiveEvent(true, "dataChange");
            }
        }
    };

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        // Expects at least two arguments, with "eap" first and a command second, for example "eap
        // -config". Fewer arguments, a different first word or an unknown command print nothing.
        if (args.length < 2) {
            return;
        }

        String debugStr = args[0];
        String commandStr = args[1];

        if (!"eap".equals(debugStr)) {
            return;
        }

        switch (commandStr) {
            case "-config": {
                writer.println("" + mEapConfig);
                break;
            }
            case "-crashMergeMap": {
                mCrashMerger.dumpMergeMap(writer);
                break;
            }
            case "-reportedCrashMerge": {
                mCrashMerger.dumpReported(writer);
                break;
            }
            case "-crashCountMap": {
                mCrashMerger.dumpCountMap(writer);
                break;
            }
            case "-anrMergeMap": {
                mAnrMerger.dumpMergeMap(writer);
                break;
            }
            case "-reportedAnrMerge": {
                mAnrMerger.dumpReported(writer);
                break;
            }
            case "-anrCountMap": {
                mAnrMerger.dumpCountMap(writer);
                break;
            }
        }
    }

    /**
     * Returns the current wall-clock time as year-month-day hours:minutes:seconds on a 24-hour
     * clock, formatted with the default locale.
     */
    private String getFormatTime() {
        long time = System.currentTimeMillis();
        Date date = new Date(time);
        return mFormatter.format(date);
    }

    /**
     * Builds one report map per error on the frame thread. The shared fields are the app name,
     * locale, time, storage, memory, root state and OTA version. The crash and ANR branches then
     * add type-specific fields and a merge key. If the merger accepts the key, it takes the event
     * and no direct upload happens. A type that is neither "crash" nor "anr" builds the map but
     * sends nothing.
     */
    private void recordAppErrorEvent(Bundle data) {
        if (data == null)
            return;

        Map<String, String> map = new HashMap<String, String>();
        String packageName = data.getString(NAME);
        String processName = data.getString(PROCESSNAME);
        map.put(NAME, packageName);
        map.put(PROCESSNAME, processName);

        String appPackage;
        // The process name stands in when the package extra is null or empty, for example a report
        // with only a process name set uses that name for app name, version and user lookups.
        if (TextUtils.isEmpty(packageName)) {
            appPackage = processName;
        } else {
            appPackage = packageName;
        }

        map.put(APP_INFO_APP_NAME, mFrameUtils.getAppName(appPackage));
        map.put(SYS_INFO_COUNTRY, mFrameUtils.getSysCountry());
        map.put(SYS_INFO_LANGUAGE, mFrameUtils.getSysLanguage());
        map.put(TIME, getFormatTime());
        map.put(FILEID, data.getString(FILEID));
        String isForeground = data.getString(FOREGROUND);
        map.put(FOREGROUND, isForeground);
        map.put(STORAGE, mFrameUtils.getStorageAvailSize());
        map.put(SYS_INFO_STORAGE_DEVICE_TOTAL, mFrameUtils.getStorageTotalSize());
        map.put(SYS_INFO_STORAGE_DEVICE_USED, mFrameUtils.getStorageUsedSize());
        map.put(SDCARD, mFrameUtils.getSdcardAvailSize());
        map.put(SYS_INFO_STORAGE_SDCARD_TOTAL, mFrameUtils.getSdcardTotalSize());
        map.put(SYS_INFO_STORAGE_SDCARD_USED, mFrameUtils.getSdcardUsedSize());
        map.put(MEMORY, MemUtils.getAvailMemory(mContext));
        map.put(SYS_INFO_MEMORY_TOTAL, MemUtils.getTotalMemory(mContext));
        map.put(SYS_INFO_MEMORY_USED, MemUtils.getUsedMemory(mContext));
        mRoot = mFrameUtils.isRoot();
        map.put(ROOT, "" + mRoot);
        map.put(OTAVERSION, mOtaVersion);

        String type = data.getString(TYPE);
        int userId = data.getInt(USER_ID, UserHandle.myUserId());
        String versionName = FrameUtils.getVersionNameAsUser(mContext, appPackage, userId);

        mFrameUtils.addAppInfo(mContext, map, appPackage, userId);

        if (CRASH.equals(type)) {
            String subType = data.getString(SUBTYPE);
            map.put(SUBTYPE, subType);

            startQualityProtect(REASON_CRASH, appPackage);

            map.put(CLASSNAME, data.getString(CLASSNAME));
            map.put(MESSAGE, data.getString(MESSAGE));
            String stackTrace = data.getString(STACKTRACE);
            // Only foreground crashes are passed to the reflective detector, and they get the raw
            // trace before it is reshaped below.
            if ("true".equals(isForeground)) {
                detectExceptions(TYPE_CRASH, appPackage, versionName, stackTrace);
            }

            try {
                // Drops the first line, the exception header, then turns tabs into spaces and
                // removes newlines. For example, "E: m\n\tat a.b(c)\n\tat d.e(f)" becomes " at
                // a.b(c) at d.e(f)". With no newline, indexOf gives -1 and the whole trace is
                // kept. A null trace throws NullPointerException, which is caught, and the map
                // then stores null.
                stackTrace = stackTrace.substring(stackTrace.indexOf('\n') + 1, stackTrace.length());
                stackTrace = stackTrace.replace("\t", " ");
                stackTrace = stackTrace.replace("\n", "");
            } catch(Exception e) {
                e.printStackTrace();
            }

            map.put(STACKTRACE, stackTrace);

            // The signal is only included for the "native_crash" subtype.
            if ("native_crash".equals(subType)) {
                map.put(SIGNAL, data.getString(SIGNAL));
            }

            String className = data.getString(CLASSNAME);
            String message = data.getString(MESSAGE);
            // The key joins the fields with no separator, and null parts become "null". It uses
            // the raw package extra, not appPackage, and the reshaped trace, so two crashes merge
            // only when all of these match exactly.
            String mergeEventId = type + packageName + className + processName + message + stackTrace;
            if (mCrashMerger.checkMerge(mergeEventId, map)) {
                return;
            }

            mFrameUtils.onCommon(mContext, CRASH_EVENT_ID, map, appPackage, userId);
        }

        if (ANR.equals(type)) {
            startQualityProtect(REASON_ANR, appPackage);

            // Foreground ANRs are also passed to the detector, but with an empty stack string.
            if ("true".equals(isForeground)) {
                detectExceptions(TYPE_ANR, appPackage, versionName, "");
            }
            String className = "anr exception";
            String errorMessage = data.getString(MESSAGE);
            // The checks run in order, and each later match overwrites the earlier one. A message
            // containing both "executing service" and "Broadcast of" is therefore labelled
            // "Broadcast Timeout". A null message keeps "anr exception".
            if (errorMessage != null && errorMessage.contains("Input dispatching timed out")) {
                className = "InputDispatching Timeout";
            }

            if (errorMessage != null && errorMessage.contains("executing service")) {
                className = "Service Timeout";
            }

            if (errorMessage != null && errorMessage.contains("Broadcast of")) {
                className = "Broadcast Timeout";
            }

            map.put(CLASSNAME, className);

            map.put(MESSAGE, errorMessage);
            map.put(ACTIVITY, data.getString(ACTIVITY));

            map.put(STACKTRACE, data.getString(STACKTRACE));

            String stackTrace = data.getString(STACKTRACE);
            // Unlike the crash key, this one leaves out the message and uses the unmodified stack
            // trace, so ANRs that differ only in message text merge together.
            String mergeEventId = type + packageName + className + processName + stackTrace;
            if (mAnrMerger.checkMerge(mergeEventId, map)) {
                return;
            }

            mFrameUtils.onCommon(mContext, ANR_EVENT_ID, map, appPackage, userId);
        }
    }

    /**
     * Catching Error as well as Exception keeps linkage or verification errors from the reflective
     * call from reaching the handler thread.
     */
    private void detectExceptions(int type, String packageName, String version, String stack) {
        try {
            callDeclaredMethod(CLASS_ACTIVITY_MANAGER, METHOD_DETECT_EXCEPTION, new Class[]{int.class, String.class, String.class, String.class}, new Object[]{type, packageName, version, stack}, mContext);
        } catch (Error e) {
            Log.d(TAG, "error: " + e);
        } catch (Exception e) {
            Log.d(TAG, "exception: " + e);
        }
    }

    /**
     * Looks the method up by name on the named class, makes it accessible and invokes it on this
     * context's ActivityManager. The listed reflection failures are logged and yield null. Other
     * runtime exceptions, such as a bad argument, propagate to the caller.
     */
    private Object callDeclaredMethod(String className, String methodName, Class[] parameterTypes, Object[] argsObjects, Context context){
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Service.ACTIVITY_SERVICE);
        Method method = null;
        Object object = null;
        try {
            Class clazz = Class.forName(className);
            method = clazz.getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
            object = method.invoke(manager, argsObjects);
        } catch (ClassNotFoundException e) {
            OppoLog.i(TAG, "ClassNotFoundException : " + e.getMessage());
        } catch (NoSuchMethodException e) {
            OppoLog.i(TAG, "NoSuchMethodException : " + e.getMessage());
        } catch (IllegalAccessException e) {
            OppoLog.i(TAG, "IllegalAccessException : " + e.getMessage());
        } catch (InvocationTargetException e) {
            OppoLog.i(TAG, "InvocationTargetException : " + e.getMessage());
        } catch (SecurityException e) {
            OppoLog.i(TAG, "SecurityException : " + e.getMessage());
        } finally {
            // Runs on success and on failure, so the log line records the target, the resolved
            // method (null if lookup failed) and the result (null if the call did not complete).
            OppoLog.d(TAG, "callDeclareMethod target: " + manager
                    + " method: " + method
                    + " result:" + object);
        }
        return object;
    }
}
