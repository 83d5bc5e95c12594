/*
 * Collects reports about misbehaving apps and stores them through a content provider in two
 * tables: an abnormal-issue record per package (ConstUtil.URI_RECORD) and an app-update record per
 * package (ConstUtil.URI_APP_UPDATE_RECORD). Provider calls enter through insertMonitor, which
 * stores a parsed issue list, and updateMonitor, which turns startup and crash events into
 * messages for AbnormalManagerService. monitorAbnormalApp later reads the stored record inside a
 * time window and posts either MSG_ABNORMAL_DB or MSG_CONNECT_SERVER to the Handler. init,
 * setHandler and setAbnormalManagerService must run before the monitor paths, because those paths
 * use the context, handler and service without setting them.
 */
package com.coloros.abnormalmanager;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AbnormalManager {

    private static final String TAG = "AbnormalAppMonitor_Manager";

    /**
     * Matches rows by package in both tables; the query helpers build a result only when exactly
     * one row matches.
     */
    private static final String SELECTION = "pkg=?";

    /**
     * Package plus a strict time window; monitorAbnormalApp binds the deadline as the lower bound
     * and the current time as the upper bound.
     */
    private static final String SELECTION_ABNORMAL = "pkg=? AND time>? AND time <?";

    private Context mContext;

    private static AbnormalManager sAbnormalManager;

    private AbnormalManagerService mManagerService;

    private Handler mHandler;

    private AbnormalManager() {
    }

    /**
     * Synchronized, so two threads that call this before the singleton exists still share one
     * instance.
     */
    public static synchronized AbnormalManager getInstance(){
        if (sAbnormalManager == null) {
            sAbnormalManager = new AbnormalManager();
        }
        return sAbnormalManager;
    }

    public void init(Context context) {
        // Keeps the application context, so the singleton does not hold on to the caller's
        // context.
        mContext = context.getApplicationContext();
    }

    public void setHandler(Handler handler){
        mHandler = handler;
    }

    public void setAbnormalManagerService(AbnormalManagerService service){
        mManagerService = service;
    }

    /**
     * Requires setHandler first. The package travels in Message.obj, and Message.obtain takes the
     * message from the shared pool.
     */
    public void sendMessage(int what,String pkgName){
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = pkgName;
        mHandler.sendMessage(msg);
    }

    /**
     * 插入异常应用
     * @param type call方法名
     * @param data 传来的参数
     */
    public Bundle insertMonitor(String type, Bundle data) {
        // Nothing is returned in any case; the type argument is only null-checked. Without init
        // and setHandler, the report is dropped.
        if(data == null ||  type == null || mContext == null || mHandler == null){
            return null;
        }

        String pkgName = data.getString("pkg");
        String json = data.getString("issue");
        if (!TextUtils.isEmpty(pkgName) && !TextUtils.isEmpty(json)) {// 如果pkg或者issue传来的数据为空 则不保存
            // needConfirm true keeps the parsed start count, which parseJson always sets to 0, so
            // the stored issue is still eligible for a warning.
            insertAbnormalAppInfo(pkgName, json, true);
        }

        return null;
    }

    /**
     * 更新异常应用
     * @param type call方法名
     * @param data 传来的参数
     */
    public Bundle updateMonitor(String type, Bundle data) {
        // The module switch is checked before the arguments, so a disabled module ignores every
        // event.
        if(!FileUtil.getInstance().getMoudeEnable()) {
            UtilsLog.d(TAG,"updateMonitor, moude disable!");
            return null;
        }

        if(data == null ||  type == null || mContext == null || mHandler == null) {
            UtilsLog.d(TAG,"updateMonitor, illegal args return!");
            return null;
        }

        String pkgName = data.getString("pkg");
        if(TextUtils.isEmpty(pkgName)) {
            UtilsLog.d(TAG,"updateMonitor, pkgName is empty!");
            return null;
        }

        // A package that is not installed, or a manager without init, gives null here and ends the
        // call.
        ApplicationInfo appInfo = AbnormalManager.getInstance().getAppInfo(pkgName);
        if(appInfo == null) {
            UtilsLog.d(TAG,"updateMonitor, unknow info!");
            return null;
        }

        // The package is recorded as the launched app for every event type, including types this
        // method otherwise ignores.
        mManagerService.setLaunchAppPkg(pkgName);

        Bundle result = new Bundle();
        if("startup".equals(type)){
            // When the configuration lists this package and version with a dialog text, the
            // warning is sent at once and the delayed monitor check is skipped.
            ParseXmlInfo abnormalApp = FileUtil.getInstance().isAbnormalApp(pkgName,appInfo.versionCode);
            if(abnormalApp != null && abnormalApp.getDialogText() != null){
                UtilsLog.dynamicLog(TAG,"updateMonitor, isAbnormalApp:" + pkgName);
                Bundle bundle = new Bundle();
                bundle.putString("pkg",pkgName);
                bundle.putString("content",abnormalApp.getDialogText());
                mManagerService.sendMessage(ConstUtil.MSG_ABNORMAL_RUS , bundle , 0L);
                return result;
            }
            Bundle monitorData = new Bundle();
            monitorData.putString("pkg",pkgName);
            // Otherwise monitorAbnormalApp is reached later through MSG_ABNORMAL_MONITOR, after
            // the configured start delay.
            mManagerService.sendMessage(ConstUtil.MSG_ABNORMAL_MONITOR, monitorData,
                    FileUtil.getInstance().getMonitorStartDelay());
        }
        else if("crash".equals(type)){
            String exceptionClass = data.getString("class");
            String exceptionMsg = data.getString("msg");
            String exceptionTrace = data.getString("trace");
            // A crash needs all three of class, message and trace; if any is empty, nothing is
            // sent and null is returned.
            if(TextUtils.isEmpty(exceptionClass) || TextUtils.isEmpty(exceptionMsg) || TextUtils.isEmpty(exceptionTrace)){
                UtilsLog.d(TAG,"updateMonitor, illgal exception!");
                return null;
            }
            Bundle checkData = new Bundle();
            checkData.putString("pkg",pkgName);
            checkData.putString("cls",exceptionClass);
            checkData.putString("msg",exceptionMsg);
            checkData.putString("trace",exceptionTrace);
            mManagerService.sendMessage(ConstUtil.MSG_JAVA_CRASH , checkData , 0L);
            UtilsLog.dynamicLog(TAG,"updateMonitor, pkg=" + pkgName + ", exceptionClass=" + exceptionClass + ", exceptionMsg=" + exceptionMsg);
            return result;
        }

        // Any other event type only records the launched package and returns an empty bundle.
        return result;
    }


    /**
     * Query the abnormal record matching the selection
     * @param selection selection 语句
     * @param selectionArgs 字符数组
     */
    public AbnormalInfo queryAbnormalAppInfo(String selection, String[] selectionArgs) {
        // Returns null for zero or several matching rows, or when the query throws; the cursor is
        // closed in every path.
        AbnormalInfo appInfo = null;
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(
                    ConstUtil.URI_RECORD,
                    null,
                    selection,
                    selectionArgs, null);

            if (cursor != null && cursor.getCount() == 1) {
                int pkgIndex = cursor.getColumnIndex("pkg");
                int codeIndex = cursor.getColumnIndex("code");
                int typeIndex = cursor.getColumnIndex("type");
                int titleIndex = cursor.getColumnIndex("title");
                int descIndex = cursor.getColumnIndex("desc");
                int startIndex = cursor.getColumnIndex("first");
                // Because the count is exactly 1, this loop runs once.
                while (cursor.moveToNext()) {
                    String pkgName = cursor.getString(pkgIndex);
                    long vCode = cursor.getLong(codeIndex);
                    int type = cursor.getInt(typeIndex);
                    String title = cursor.getString(titleIndex);
                    String desc = cursor.getString(descIndex);
                    int startTimes = cursor.getInt(startIndex);
                    appInfo = new AbnormalInfo(pkgName, vCode, type, title, desc, startTimes);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception en){
                    UtilsLog.e(TAG, "close cursor error.");
                }
            }
        }
        return appInfo;
    }

    /**
     * MSG_ABNORMAL_MONITOR: an app the black list does not name. A stored issue of the date
     * deadline not yet shown is warned (MSG_ABNORMAL_DB); with no row in it, the app-issue server
     * is asked (MSG_CONNECT_SERVER) while the remoteServer switch is on.
     */
    public void monitorAbnormalApp(String pkgName) {
        // Example: with getDateDeline() at 3, the deadline is getDateInMillis() + 3 × 86,400,000 =
        // getDateInMillis() + 259,200,000 ms, and a row matches only if its time lies above that
        // and below the current time.
        long deadline = AbnormalInfo.getDateInMillis()
                + FileUtil.getInstance().getDateDeline() * DateUtils.DAY_IN_MILLIS;
        AbnormalInfo appInfo = queryAbnormalAppInfo(SELECTION_ABNORMAL, new String[]{pkgName,
                String.valueOf(deadline), String.valueOf(System.currentTimeMillis())});
        // No single row in the window means nothing is known locally, so the server is asked, but
        // only when the remote switch equals 1.
        if (appInfo == null) {
            if (FileUtil.getInstance().getServerSwtich() == 1) {
                sendMessage(ConstUtil.MSG_CONNECT_SERVER, pkgName);
            }
        } else if (appInfo.getType() != 0 && appInfo.getStartTimes() == 0) {
            sendMessage(ConstUtil.MSG_ABNORMAL_DB, pkgName);
        }
    }

    /**
     * Insert the app data into database.
     * @param packageName 应用包名
     * @param issueList issueList
     * @param needConfirm 是否需要确认
     */
    public long insertAbnormalAppInfo(String packageName, String issueList, boolean needConfirm) {
        // Reduces the issue list to one row per package. Example: types [3, 7, 2] keep the 7; [7,
        // 6] ends on the 6; [3, 2] keeps the last, the 2. Whether a row already exists decides
        // between insert and update.
        long result;
        List<AbnormalInfo> issues = parseJson(packageName, issueList);
        Iterator<AbnormalInfo> iterator = issues.iterator();
        ContentValues values = new ContentValues();
        int needReport = 0;
        AbnormalInfo finalIssue = null;
        if(issues.size() != 0){
            // type 6 wins immediately, type 7 is kept unless a 6 follows
            while (iterator.hasNext()) {
                AbnormalInfo issue = iterator.next();
                int type = issue.getType();
                // Once a type 7 is held, later issues replace it only if they are type 6; before
                // that, each issue replaces the previous one.
                if (needReport != ConstUtil.ISSUE_TYPE_7 || type == ConstUtil.ISSUE_TYPE_6) {
                    finalIssue = issue;
                }
                if(type == ConstUtil.ISSUE_TYPE_6){
                    needReport = type;
                    break;
                }
                if(type == ConstUtil.ISSUE_TYPE_7){
                    needReport = type;
                }
            }
        }else{
            // An empty parse result (no match, bad JSON or no usable issue) still writes a type 0
            // placeholder with blank text, which monitorAbnormalApp never warns about.
            finalIssue = new AbnormalInfo(packageName, 0, 0,"", "",0);
        }

        if (finalIssue != null) {
            values.put("pkg",  finalIssue.getPackageName());
            values.put("code", finalIssue.getVCode());
            values.put("type", needReport == 0 ? finalIssue.getType() : needReport);
            values.put("title", finalIssue.getTitle());
            values.put("desc", finalIssue.getDesc());
            // needConfirm false writes 1 into first, and that value stops monitorAbnormalApp from
            // warning.
            values.put("first", needConfirm ? finalIssue.getStartTimes() : 1);
            // The stamp written here is the value that SELECTION_ABNORMAL compares against the
            // window.
            values.put("time", AbnormalInfo.getDateInMillis());
        }

        // Upsert: insert when no single row exists for the package, otherwise overwrite that row.
        AbnormalInfo appInfo = queryAbnormalAppInfo(SELECTION, new String[]{packageName});
        if (appInfo == null) {
            mContext.getContentResolver().insert(ConstUtil.URI_RECORD,
                    values);
            // Both branches return 0, so the result does not show whether an insert or an update
            // happened.
            result = 0;
        } else {
            if (values.getAsInteger("type") != null) {
                // When the stored type has not changed, the existing first value is kept, so a
                // repeated report does not reset the row back to "not yet warned".
                if(appInfo.getType() == values.getAsInteger("type")){
                    values.put("first", appInfo.getStartTimes());
                }
            }
            mContext.getContentResolver().update(ConstUtil.URI_RECORD,
                    values,
                    SELECTION,
                    new String[]{packageName});
            result = 0;
        }
        return result;
    }


    /**
     * Update the abnormal record of the package
     */
    public long updateAbnormalAppInfo(AbnormalInfo abnormalInfo) {
        // Overwrites the package row with first set to 1 and a fresh date stamp. Returns the
        // number of rows updated, or 0 when none exist or the update throws.
        long result = 0;
        ContentValues values = new ContentValues();
        values.put("pkg",  abnormalInfo.getPackageName());
        values.put("code", abnormalInfo.getVCode());
        values.put("type", abnormalInfo.getType());
        values.put("title", abnormalInfo.getTitle());
        values.put("desc", abnormalInfo.getDesc());
        values.put("first", 1);
        values.put("time", AbnormalInfo.getDateInMillis());
        try{
            result = mContext.getContentResolver().update(ConstUtil.URI_RECORD, values,
                    SELECTION, new String[]{abnormalInfo.getPackageName()});
        }catch (Exception e) {
            UtilsLog.e(TAG, "update error : " + abnormalInfo.getPackageName());
        }
        return result;
    }

    /**
     * Delete the abnormal record of the package
     */
    public long deleteAbnormalAppInfo(String pkgName) {
        // Returns the number of deleted rows; a failure is logged and gives 0.
        long result =0;
        try{
            result = mContext.getContentResolver().delete(ConstUtil.URI_RECORD, SELECTION,
                    new String[]{pkgName});
        }catch (Exception e) {
            UtilsLog.e(TAG, "delete error : " + pkgName);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Get the upgrade package information
     * @param selection selection 语句
     * @param selectionArgs 字符数组
     */
    public AbnormalInfo queryAppUpdateInfo(String selection, String[] selectionArgs) {
        // Same single-row rule as queryAbnormalAppInfo, applied to the app-update table; null
        // covers no row, several rows and errors.
        AbnormalInfo appInfo = null;
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(
                    ConstUtil.URI_APP_UPDATE_RECORD,
                    null,
                    selection,
                    selectionArgs, null);

            if (cursor != null && cursor.getCount() == 1) {
                int pkgIndex = cursor.getColumnIndex("pkg");
                int countIndex = cursor.getColumnIndex("count");
                int firstIndex = cursor.getColumnIndex("first");
                int secondIndex = cursor.getColumnIndex("second");
                int thirdIndex = cursor.getColumnIndex("third");
                int vCodeIndex = cursor.getColumnIndex("vcode");
                int md5Index = cursor.getColumnIndex("md5");
                int flagIndex = cursor.getColumnIndex("flag");
                while (cursor.moveToNext()) {
                    String pkgName = cursor.getString(pkgIndex);
                    int count = cursor.getInt(countIndex);
                    long firstTime = cursor.getLong(firstIndex);
                    long secondTime = cursor.getLong(secondIndex);
                    long thirdTime = cursor.getLong(thirdIndex);
                    long vCode = cursor.getInt(vCodeIndex);
                    String md5 = cursor.getString(md5Index);
                    int flag = cursor.getInt(flagIndex);
                    appInfo = new AbnormalInfo(pkgName, count, firstTime, secondTime, thirdTime,
                            vCode, md5, flag);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception en){
                    UtilsLog.e(TAG, "close cursor error.");
                }
            }
        }
        return appInfo;
    }

    /**
     * Insert the upgrade package information
     */
    public void insertAppUpdateInfo(AbnormalInfo appInfo) {
        // Has no try block, so a failed insert, such as the SQLiteException the provider throws
        // when the row id is negative, reaches the caller.
        ContentValues values = new ContentValues();
        values.put("pkg", appInfo.getPackageName());
        values.put("count", appInfo.getCount());
        values.put("first", appInfo.getFirstTime());
        values.put("second", appInfo.getSecondTime());
        values.put("third", appInfo.getThirdTime());
        values.put("vcode", appInfo.getVCode());
        values.put("md5", appInfo.getAppMd5());
        values.put("flag", appInfo.getFlag());
        mContext.getContentResolver().insert(ConstUtil.URI_APP_UPDATE_RECORD, values);
    }

    /**
     * Update the upgrade package information
     */

    public long updateAppUpdateInfo(AbnormalInfo appInfo) {
        // Rewrites every column of the package row; returns the number of rows changed, or 0 on
        // error.
        long result =0;
        ContentValues values = new ContentValues();
        values.put("pkg", appInfo.getPackageName());
        values.put("count", appInfo.getCount());
        values.put("first", appInfo.getFirstTime());
        values.put("second", appInfo.getSecondTime());
        values.put("third", appInfo.getThirdTime());
        values.put("vcode", appInfo.getVCode());
        values.put("md5", appInfo.getAppMd5());
        values.put("flag", appInfo.getFlag());
        try{
            result = mContext.getContentResolver().update(ConstUtil.URI_APP_UPDATE_RECORD, values,
                    SELECTION, new String[]{appInfo.getPackageName()});
        }catch (Exception e) {
            UtilsLog.e(TAG, "update error : " + appInfo.getPackageName());
        }
        return result;
    }


    /**
     * Delete the upgrade package name
     */
    public long deleteAppUpdateInfo(String pkgName) {
        // Returns the number of deleted rows; exceptions are logged and give 0.
        long result =0;
        try{
            result = mContext.getContentResolver().delete(ConstUtil.URI_APP_UPDATE_RECORD, SELECTION,
                    new String[]{pkgName});
        }catch (Exception e) {
            UtilsLog.e(TAG, "delete error : " + pkgName);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Parse the issue list json into abnormal infos
     */
    public List<AbnormalInfo> parseJson(String pkgName, String issueList) {
        // Expects match, issues and vId at the top level and type, desc and issue in each element.
        // A missing key throws JSONException, which ends parsing but keeps the issues already
        // added.
        List<AbnormalInfo> list = new ArrayList<>();

        if (TextUtils.isEmpty(issueList)) {
            return list;
        }

        JSONObject response;
        try {
            response = new JSONObject(issueList);
            String match = response.getString("match");
            // Only a match value of 1 produces issues; any other value returns the empty list.
            if (match != null && Integer.parseInt(match) == 1) {
                JSONArray issues = response.getJSONArray("issues");
                String vId = response.getString("vId");
                if (issues.length() > 0) {
                    for (int index = 0; index < issues.length(); index++) {
                        JSONObject jsonObject = issues.getJSONObject(index);
                        String type = jsonObject.getString("type");
                        String desc = jsonObject.getString("desc");
                        String title = jsonObject.getString("issue");
                        // Issues with an empty type or title are skipped. desc may be empty.
                        if (!TextUtils.isEmpty(type)
                                && !TextUtils.isEmpty(title)){
                            // Every issue takes its version code from the same top-level vId.
                            long vCode = Long.parseLong(vId);
                            int issueType = Integer.parseInt(type);
                            AbnormalInfo appInfo = new AbnormalInfo(pkgName, vCode, issueType, title, desc, 0);
                            list.add(appInfo);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Any failure, such as a package that is not installed, and a null context or empty name all
     * give null.
     */
    public ApplicationInfo getAppInfo(String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return null;
        }
        ApplicationInfo appInfo = null;
        try {
            if (mContext != null) {
                PackageManager pm = mContext.getPackageManager();
                appInfo = pm.getApplicationInfo(pkgName, 0);
            }
        } catch (Exception e) {
        }
        return appInfo;
    }

    /**
     * GET_PERMISSIONS fills the requested-permission list in the result; null covers an empty
     * name, a missing package and a missing context.
     */
    public PackageInfo getPackageInfo(String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return null;
        }
        PackageInfo packageInfo = null;
        try {
            if (mContext != null) {
                PackageManager pm = mContext.getPackageManager();
                packageInfo = pm.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
            }
        } catch (Exception e) {
        }
        return packageInfo;
    }

    /**
     * True only for non-null arguments whose target SDK is Android M or newer.
     */
    private boolean isMApp(ApplicationInfo appInfo, String pkgName) {
        return appInfo != null && pkgName != null && appInfo.targetSdkVersion >= Build.VERSION_CODES.M;
    }

    /**
     * Null when appInfo or the context is missing or the lookup throws.
     */
    public String getAppLabel(ApplicationInfo appInfo) {
        String label = null;
        try {
            if (appInfo != null) {
                if (mContext != null) {
                    PackageManager pm = mContext.getPackageManager();
                    label = pm.getApplicationLabel(appInfo).toString();
                }
            }
        } catch (Exception e) {
        }
        return label;
    }

    /**
     * Exact, case-sensitive match by linear scan; a null array or null target gives false.
     */
    public boolean isExistPermission(String[] permissions, String targetPermission) {

        if (permissions == null || targetPermission == null) {
            return false;
        }

        for (int i = 0; i < permissions.length; i++) {
            if(targetPermission.equals(permissions[i])) {
                return true;
            }
        }

        return false;
    }
}
