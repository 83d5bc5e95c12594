/*
 * Reads recent notification post and click rows from a content provider, checks that there are
 * enough of them over enough days, and picks packages whose clicks are a large enough share of
 * their posts. startJob fixes the order: queryData, then isDataEnough, which also sorts the list
 * by time, then calculateImportantWhiteList, which counts from the newest end of that sorted list
 * and hands the chosen set to the habit manager. Debug mode, read from the manager, swaps the
 * provider authority, drops the time filter and uses the manager's debug thresholds.
 */
package com.coloros.powermanager.smartdoze.notification;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.coloros.powermanager.smartdoze.NotificationHabitManager;
import com.coloros.powermanager.smartdoze.SmartDozeConfig;
import com.coloros.util.OppoLog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * 该类实现从provider查询数据，并通知管理类进行训练
 */
public class NotificationJob {
    public static final String TAG = "SmartDoze:NotificationJob";

    private static final String AUTHORITY = "com.coloros.atom.db_default";
    private static final String DEBUG_AUTHORITY = "com.coloros.idlepredict.provider.db_default";
    private static final int MAX_DAY = 60;
    /**
     * Both URIs end in notification_AI_20120, the same table name the local test provider resolves
     * by path suffix.
     */
    private static String sURL = "content://" + AUTHORITY + "/notification_AI_20120";
    private static String sDebugURL = "content://" + DEBUG_AUTHORITY + "/notification_AI_20120";

    private static final String SYMBOL_GREATER_THAN = ">=";
    private static final String BLANK_SPACE = " ";
    private static final String DB_SORT_ORDER = "ASC";

    private Context mContext;
    private SmartDozeConfig mConfig;
    private NotificationHabitManager mNotificationHabitManager;
    /**
     * Reassigned on every queryData call, so this first value only matters before the first query.
     */
    private Uri mNotificationUri = Uri.parse(sURL);

    /**
     * Orders records by ascending time; if either side is null the pair compares as equal.
     */
    Comparator<NotificationData> mNotificationComparator = new Comparator<NotificationData>() {
        @Override
        public int compare(NotificationData o1, NotificationData o2) {
            if (o1 != null && o2 != null) {
                return Long.compare(o1.mCurrentMS, o2.mCurrentMS);
            } else {
                return 0;
            }
        }
    };

    public NotificationJob(Context context, NotificationHabitManager notificationHabitManager) {
        mContext = context;
        mNotificationHabitManager = notificationHabitManager;
        mConfig = SmartDozeConfig.getInstance();
    }

    /**
     * When data are too few or span too few days, tells the manager and returns false; otherwise
     * marks data enough and returns the white-list result, which is true for any non-empty list.
     */
    public boolean startJob() {
        ArrayList<NotificationData> notificationDatas = queryData();
        if (!isDataEnough(notificationDatas)) {
            mNotificationHabitManager.setDatatEnough(false);
            return false;
        }
        mNotificationHabitManager.setDatatEnough(true);
        return calculateImportantWhiteList(notificationDatas);
    }

    private boolean isDataEnough(ArrayList<NotificationData> notificationDatas) {
        if (notificationDatas == null || notificationDatas.isEmpty()) {
            OppoLog.d(TAG, "train error: no data");
            return false;
        }

        // Count check comes first: debug mode uses the manager's fixed minimum, otherwise the
        // configured one.
        int minNum = isDebugMode() ? NotificationHabitManager.DEBUG_MIN_NOTIFICATION_NUM : mConfig.mNotificationMinNum;
        if (notificationDatas.size() < minNum) {
            OppoLog.d(TAG, "train error: data less, need least:" + minNum + ",only:" + notificationDatas.size());
            return false;
        }

        // Sorting in place makes the first and last items the ends of the time span and leaves the
        // list oldest-first for the later counting.
        notificationDatas.sort(mNotificationComparator);
        long startTime = notificationDatas.get(0).mCurrentMS;
        long endingTime = notificationDatas.get(notificationDatas.size() - 1).mCurrentMS;
        // Whole days with ONE_DAY as the unit, truncated: a span of 2.9 days counts as 2.
        int day = (int) ((endingTime - startTime) / SmartDozeConfig.ONE_DAY);
        OppoLog.d(TAG, "day = " + day);
        long minDay = isDebugMode() ? NotificationHabitManager.DEBUG_MIN_DAY_OF_DATA : mConfig.mNotificationMinDay;
        if (day < minDay) {
            OppoLog.d(TAG, "train error: time less, need least day:" + minDay + ",only:" + day);
            return false;
        }

        // Once the day check passes the data are accepted; these branches only log how a span of
        // sixty days or more compares with the threshold count.
        long sixtyDays = MAX_DAY * SmartDozeConfig.ONE_DAY;
        if ((endingTime - startTime) < sixtyDays) {
            return true;
        } else if (notificationDatas.size() < NotificationHabitManager.THRESHOLD_NOTIFICATION_NUM) {
            OppoLog.d(TAG, "notification collect day over 60,but data is OK");
            return true;
        } else {
            OppoLog.d(TAG, "notification collect day over 60,but data is more");
            return true;
        }
    }

    boolean calculateImportantWhiteList(ArrayList<NotificationData> notificationDatas) {
        if (notificationDatas == null || notificationDatas.size() == 0) {
            return false;
        }
        HashMap<String, Integer> sendCountPattern = new HashMap<>();
        HashMap<String, Integer> clickCountPattern = new HashMap<>();
        int startIndex = 0;
        int size = notificationDatas.size();

        // Only the newest THRESHOLD_NOTIFICATION_NUM records are counted; with 1200 records and a
        // threshold of 1000, startIndex is 200 and indices 1199 down to 200 are read.
        if (size > NotificationHabitManager.THRESHOLD_NOTIFICATION_NUM) {
            startIndex = size - NotificationHabitManager.THRESHOLD_NOTIFICATION_NUM;
        }

        for (int i = size - 1; i >= startIndex; i--) {
            NotificationData notificationData = notificationDatas.get(i);
            // Posts and clicks are tallied per package in separate maps, with a missing key
            // starting at 0.
            if (notificationData.mAction == NotificationData.ACTION_SEND) {
                Integer send = sendCountPattern.get(notificationData.mPkgName) == null ? 0 :
                        sendCountPattern.get(notificationData.mPkgName);
                sendCountPattern.put(notificationData.mPkgName, send + 1);
            }

            if (notificationData.mAction == NotificationData.ACTION_CLICK) {
                Integer click = clickCountPattern.get(notificationData.mPkgName) == null ? 0 :
                        clickCountPattern.get(notificationData.mPkgName);
                clickCountPattern.put(notificationData.mPkgName, click + 1);
            }
        }

        Set<String> important = new HashSet<>();
        // Only packages that posted at least once are candidates, so send is at least 1 and the
        // ratio never divides by zero; a package with clicks but no posts is never chosen.
        Set<String> sendPkg = sendCountPattern.keySet();
        for (String pkg : sendPkg) {
            Integer send = sendCountPattern.get(pkg);
            Integer click = clickCountPattern.get(pkg) == null ? 0 :
                    clickCountPattern.get(pkg);
            // Float division: 3 clicks over 10 posts gives 0.3.
            float ratio = (click / 1.0f) / send;
            int minSendNum = isDebugMode() ? 5 : mConfig.mNotificationMinSendNum;
            float minRatio = isDebugMode() ? NotificationHabitManager.DEBUG_THRESHOLD_NOTIFICATION_CLICK_RATIO : mConfig.mNotificationMinClickRatio;
            OppoLog.d(TAG, pkg + ": send:" + send + ",click:" + click + ",ratio:" + ratio + ",minRatio = " + minRatio);
            // Posts must strictly exceed the minimum (in debug mode that minimum is 5, so 6 posts
            // are needed) and the ratio must reach the minimum ratio.
            if (send > minSendNum && ratio >= minRatio) {
                important.add(pkg);
                // Stops once more than five are chosen, so at most six packages are kept, and
                // which ones depends on the map's iteration order.
                if (important.size() > 5) {
                    break;
                }
            }
        }
        OppoLog.d(TAG, "cal ImportantWhitelist:" + important);
        // The set is passed on even when it is empty.
        mNotificationHabitManager.setNotificationWhiteList(important);
        return true;
    }

    public ArrayList<NotificationData> queryData() {
        // The URI is chosen on each call from the current debug flag.
        if (isDebugMode()) {
            mNotificationUri = Uri.parse(sDebugURL);
        } else {
            mNotificationUri = Uri.parse(sURL);
        }
        Cursor cursor = null;
        try {
            ArrayList<NotificationData> notificationDatas = new ArrayList<NotificationData>();

            long currentTimeInMSec = System.currentTimeMillis();
            long conditionTime = currentTimeInMSec - 5184000000L;//当前时间往前60天的时间

            // Builds a filter such as currentMs>= followed by the cutoff in milliseconds; it is
            // applied only outside debug mode, where otherwise the whole table is read.
            String where = NotificationData.NOTIFICATION_CURRENT + SYMBOL_GREATER_THAN + conditionTime;
            OppoLog.d(TAG, "where = " + where);

            ContentResolver contentResolver = mContext.getContentResolver();
            if (contentResolver == null) {
                return notificationDatas;
            }

            // Both queries ask for rows ordered by currentMs ascending.
            if (isDebugMode()) {
                cursor = contentResolver.query(mNotificationUri, null, null, null,
                        NotificationData.NOTIFICATION_CURRENT + BLANK_SPACE + DB_SORT_ORDER);
            } else {
                cursor = contentResolver.query(mNotificationUri, null, where, null,
                        NotificationData.NOTIFICATION_CURRENT + BLANK_SPACE + DB_SORT_ORDER);
            }

            if (cursor == null) {
                OppoLog.d(TAG, "query data error");
                return notificationDatas;
            } else {
                // On an empty cursor isAfterLast is true right away, so the loop never runs and an
                // empty list is returned.
                cursor.moveToFirst();
            }

            while (!(cursor.isAfterLast())) {
                try {
                    NotificationData notificationData = new NotificationData();
                    notificationData.mPkgName = cursor.getString(cursor.getColumnIndex(NotificationData.NOTIFICATION_PKG));
                    String action = cursor.getString(cursor.getColumnIndex(NotificationData.NOTIFICATION_ACTION));
                    // Rows whose action is neither click nor post are skipped; the moveToNext
                    // before continue is needed because continue bypasses the one at the end of
                    // the loop.
                    if (NotificationData.ACTION_CLICK_STRING.equals(action)) {
                        notificationData.mAction = NotificationData.ACTION_CLICK;
                    } else if (NotificationData.ACTION_SEND_STRING.equals(action)) {
                        notificationData.mAction = NotificationData.ACTION_SEND;
                    } else {
                        cursor.moveToNext();
                        continue;
                    }
                    notificationData.mPkgName = cursor.getString(cursor.getColumnIndex(NotificationData.NOTIFICATION_PKG));
                    // Time is read as a string and parsed; a missing column or a non-numeric value
                    // throws, and the inner catch drops just that row.
                    notificationData.mCurrentMS = Long.parseLong(cursor.getString(cursor.getColumnIndex(NotificationData.NOTIFICATION_CURRENT)));
                    notificationDatas.add(notificationData);
                    OppoLog.d(TAG, notificationData + " ");
                } catch (Exception e) {
                    OppoLog.d(TAG, "error,skip this record:" + e);
                }
                cursor.moveToNext();
            }
            OppoLog.d(TAG, "notificationDatas:" + notificationDatas.size());
            return notificationDatas;
        } catch (Exception e) {
            OppoLog.e(TAG, "exception =" + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Asks the manager on every call, so a change to the flag takes effect at the next query or
     * threshold check.
     */
    public boolean isDebugMode() {
        return mNotificationHabitManager.isDebugMode();
    }
}
