/*
 * A single instance counts the key/value events it uploads per calendar day and hands each one to
 * UploadDataUtil, and needToRecordKVEvent reads that count so callers can hold back once the daily
 * cap is reached. recordActiveEvent skips the active event when its own preferences file already
 * records today, and scheduleAlarm sets a broadcast a day ahead to prompt the next attempt. A date
 * change passed to recordActiveEvent also resets the daily count. The remaining methods are
 * stateless lookups of package, locale, storage and root details for report maps, next to public
 * game jank fields with their defaults.
 */
package com.coloros.performance.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemProperties;
import android.text.format.Formatter;

import com.coloros.oppoguardelf.UploadDataUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Performance helpers shared by the EAP collection and the frame-rate detection: the app and
 * system figures of a crash or ANR report, the uploads, the daily active event and its alarm, and
 * the game jank settings.
 */
public class FrameUtils {
    private static final String TAG = "FrameUtils";
    private static final String ACTION_FRAME_ACTIVE_UPLOAD = "android.intent.action.FRAME_ACTIVE_UPLOAD";
    private static final String ACTIVE_EVENT_ID = "performance_active";
    private static final String PREF_NAME = "frame_utils";
    private static final String KEY_ACTIVE_DAY = "active_day";
    private static final String KEY_REASON = "reason";
    private static final String KEY_OTA_VERSION = "otaVersion";
    private static final String USER_ID = "userId";
    private static final String APP_INFO_VERSION_NAME = "appInfoVersionName";
    private static final String APP_INFO_VERSION_CODE = "appInfoVersionCode";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long ACTIVE_UPLOAD_INTERVAL = 24 * 60 * 60 * 1000L;
    /**
     * Cap checked only by needToRecordKVEvent; onCommon itself keeps uploading and counting past
     * it.
     */
    private static final int MAX_KV_EVENT_PER_DAY = 100;
    /**
     * isRoot returns true as soon as any one of these files exists.
     */
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su"};

    private static FrameUtils sInstance;

    // game jank settings, read by FpsDetectionService and FpsTimerTask
    public boolean mGameLogEnable = true;
    public List<String> mGameAppList = new ArrayList<>();
    public long mGameJudgeFrequency = 1000L;
    public double mGameLogLimitFrame = 10;
    public int mGameLogLimitNum = 2;
    public boolean mGameHypnusEnable = true;

    private Context mContext;
    /**
     * SimpleDateFormat is not thread-safe, so it is used only inside the synchronized getToday.
     */
    private SimpleDateFormat mDayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
    /**
     * Day the count belongs to; null until the first upload or date change, so the first check
     * treats every day as new.
     */
    private String mKVEventDay;
    /**
     * Events uploaded on mKVEventDay; it and the day change only under the instance lock.
     */
    private int mKVEventCount;

    private FrameUtils(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized FrameUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FrameUtils(context);
        }
        return sInstance;
    }

    public static String getVersionNameAsUser(Context context, String packageName, int userId) {
        try {
            // Looks the package up for the given user; when the lookup throws, the result is an
            // empty string.
            PackageInfo info = context.getPackageManager().getPackageInfoAsUser(packageName, 0, userId);
            return info.versionName;
        } catch (Exception e) {
            EapLog.d(TAG, "getVersionNameAsUser " + packageName + ": " + e);
            return "";
        }
    }

    public void addAppInfo(Context context, Map<String, String> map, String packageName, int userId) {
        // The user id goes in even when the lookup fails, so the map always carries it; the two
        // version keys are then simply absent.
        map.put(USER_ID, String.valueOf(userId));
        try {
            PackageInfo info = context.getPackageManager().getPackageInfoAsUser(packageName, 0, userId);
            map.put(APP_INFO_VERSION_NAME, info.versionName);
            // getLongVersionCode folds the major version into the high 32 bits, so this is the
            // full 64-bit code as decimal text.
            map.put(APP_INFO_VERSION_CODE, String.valueOf(info.getLongVersionCode()));
        } catch (Exception e) {
            EapLog.d(TAG, "addAppInfo " + packageName + ": " + e);
        }
    }

    public String getAppName(String packageName) {
        try {
            PackageManager pm = mContext.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return pm.getApplicationLabel(info).toString();
        } catch (Exception e) {
            // Falls back to the package name itself whenever the lookup or label load throws.
            return packageName;
        }
    }

    public String getSysCountry() {
        return Locale.getDefault().getCountry();
    }

    public String getSysLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public String getStorageAvailSize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Formatted for display with the context's locale and a size unit, so these storage
        // figures are text, not numbers.
        return Formatter.formatFileSize(mContext, stat.getAvailableBytes());
    }

    public String getStorageTotalSize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return Formatter.formatFileSize(mContext, stat.getTotalBytes());
    }

    public String getStorageUsedSize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Used space is derived as total minus available bytes, e.g. 64 GB total with 20 GB
        // available gives 44 GB.
        return Formatter.formatFileSize(mContext, stat.getTotalBytes() - stat.getAvailableBytes());
    }

    public String getSdcardAvailSize() {
        // External storage, read and formatted the same way as the data partition above.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return Formatter.formatFileSize(mContext, stat.getAvailableBytes());
    }

    public String getSdcardTotalSize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return Formatter.formatFileSize(mContext, stat.getTotalBytes());
    }

    public String getSdcardUsedSize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return Formatter.formatFileSize(mContext, stat.getTotalBytes() - stat.getAvailableBytes());
    }

    public boolean isRoot() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Game logs are collected only while fewer than MAX_KV_EVENT_PER_DAY events went out today.
     */
    public synchronized boolean needToRecordKVEvent() {
        // True on a new day even before the count is reset, since only onCommon or
        // recordActiveEvent reset it; e.g. with 100 events counted yesterday, the first check
        // today still allows recording.
        return !getToday().equals(mKVEventDay) || mKVEventCount < MAX_KV_EVENT_PER_DAY;
    }

    public void onCommon(Context context, String eventId, Map<String, String> map) {
        // The day check, the reset and the increment share the lock, so two uploads across a date
        // change cannot both reset or lose a count; the upload itself runs outside it.
        synchronized (this) {
            String today = getToday();
            if (!today.equals(mKVEventDay)) {
                mKVEventDay = today;
                mKVEventCount = 0;
            }
            mKVEventCount++;
        }
        // The upload gets its own copy of the map, so the caller may keep changing its map
        // afterwards; the immediate-upload flag is off.
        UploadDataUtil.getInstance(context).realUploadOnCommon(eventId, new HashMap<>(map), false);
    }

    public void onCommon(Context context, String eventId, Map<String, String> map, String packageName,
            int userId) {
        // Package and user only go to the log; the upload is the same as the three-argument form.
        EapLog.d(TAG, "onCommon " + eventId + " for " + packageName + " user " + userId);
        onCommon(context, eventId, map);
    }

    /**
     * Uploads the active event once a day. A date change also starts a new day of game log events.
     */
    public void recordActiveEvent(boolean dateChanged, String reason) {
        String today = getToday();
        // Resetting here starts the new day's count at 0 before any event, so needToRecordKVEvent
        // allows game logs again.
        if (dateChanged) {
            synchronized (this) {
                mKVEventDay = today;
                mKVEventCount = 0;
            }
        }
        SharedPreferences sp = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A missing entry reads as null and never equals today, so the first run always uploads.
        if (today.equals(sp.getString(KEY_ACTIVE_DAY, null))) {
            EapLog.d(TAG, "active event already recorded today, " + reason);
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put(KEY_REASON, reason);
        // SystemProperties.get returns an empty string when the property is unset.
        map.put(KEY_OTA_VERSION, SystemProperties.get("ro.build.version.ota"));
        onCommon(mContext, ACTIVE_EVENT_ID, map);
        // The day is stored only after the event has been handed on, and apply writes it to disk
        // in the background.
        sp.edit().putString(KEY_ACTIVE_DAY, today).apply();
    }

    /**
     * Sets the alarm that sends FRAME_ACTIVE_UPLOAD to FrameCollectService a day from now.
     */
    public void scheduleAlarm() {
        Intent intent = new Intent(ACTION_FRAME_ACTIVE_UPLOAD);
        intent.setPackage(mContext.getPackageName());
        // Request code 0 and no flags give the same PendingIntent on each call, so a new alarm
        // replaces the pending one instead of adding a second.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device; an alarm that falls due while asleep is delivered when the
        // device next wakes.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + ACTIVE_UPLOAD_INTERVAL, pendingIntent);
    }

    private synchronized String getToday() {
        // Current date in the default time zone as eight digits, year then month then day.
        return mDayFormat.format(new Date());
    }
}
