/*
 * Reports monitoring events to a statistics library. Each public upload method builds a string map
 * holding the package name, a fixed monitor type tag and usually a prompt type, then sends it
 * under one app code and event id. The object is a lazily created singleton, and init must store a
 * Context before any upload, since every upload passes mContext to the library. dialogType turns
 * integer prompt types into strings by comparing them with ConstUtil's dialog type constants.
 */
package com.coloros.abnormalmanager;

import android.content.Context;

import com.oppo.statistics.NearMeStatistics;

import java.util.HashMap;

public class StatisticsManager {

    public static final String UPLOAD_EVENT_ID = "runtime_exception_monitor";
    public static final String UPLOAD_APP_CODE = "20089";

    public static final String UPLOAD_KEY_MONITOR_TYPE = "monitor_type";
    public static final String UPLOAD_KEY_PKG = "pkg";
    public static final String UPLOAD_KEY_EXCEPTION_TYPE = "exception_type";
    public static final String UPLOAD_KEY_PROMPT_TYPE = "prompty_type";
    public static final String UPLOAD_KEY_PERMISSION = "permission";
    public static final String UPLOAD_KEY_PERMISSION_PRIVACY = "privacyType";
    public static final String UPLOAD_KEY_APP_UPDATE_MARKET = "appUpdateMarket";

    public static final String MONITOR_TYPE_RUS = "rus";
    public static final String MONITOR_TYPE_SERVER_ISSUE = "issue";
    public static final String MONITOR_TYPE_PERMISSION = "permission";
    public static final String MONITOR_TYPE_JAQ = "jaq";
    public static final String MONITOR_TYPE_JUMP_MARKET = "market";

    public static final String PROMPT_TYPE_NOTIFICATION = "notification";
    public static final String PROMPT_TYPE_DIALOG = "dialog";
    public static final String PROMPT_TYPE_TOAST = "toast";

    /**
     * Created on the first getInstance call; that method is synchronized so only one instance is
     * built.
     */
    private static StatisticsManager sStatisticsManager;
    private Context mContext;

    private StatisticsManager() {
    }

    public static synchronized StatisticsManager getInstance() {
        if (sStatisticsManager == null) {
            sStatisticsManager = new StatisticsManager();
        }
        return sStatisticsManager;
    }

    public void init(Context context) {
        mContext = context;
    }

    /**
     * Sends only the package, the rus monitor tag and the prompt type; no exception type key is
     * added.
     */
    public void doUploadMonitorRUS(String pkg, int type) {
        HashMap<String, String> map = new HashMap<>();
        map.put(UPLOAD_KEY_PKG, pkg);
        map.put(UPLOAD_KEY_MONITOR_TYPE, MONITOR_TYPE_RUS);
        map.put(UPLOAD_KEY_PROMPT_TYPE, dialogType(type));
        doUpload(mContext, map);
    }

    public void doUploadMonitorServerType(String pkg, int issueType, int type) {
        HashMap<String, String> map = new HashMap<>();
        map.put(UPLOAD_KEY_PKG, pkg);
        map.put(UPLOAD_KEY_MONITOR_TYPE, MONITOR_TYPE_SERVER_ISSUE);
        // The issue type is sent as its decimal string, so 3 becomes "3".
        map.put(UPLOAD_KEY_EXCEPTION_TYPE, String.valueOf(issueType));
        map.put(UPLOAD_KEY_PROMPT_TYPE, dialogType(type));
        doUpload(mContext, map);
    }

    /**
     * Unlike the overloads below, this one adds no permission or privacy type keys to the map.
     */
    public void doUploadMonitorPermission(String pkg, int type) {
        HashMap<String, String> map = new HashMap<>();
        map.put(UPLOAD_KEY_PKG, pkg);
        map.put(UPLOAD_KEY_MONITOR_TYPE, MONITOR_TYPE_PERMISSION);
        map.put(UPLOAD_KEY_PROMPT_TYPE, dialogType(type));
        doUpload(mContext, map);
    }

    /**
     * Delegates to the four-argument overload with the privacy type fixed to the string no.
     */
    public void doUploadMonitorPermission(String pkg, String permission, int type) {
        doUploadMonitorPermission(pkg, permission, "no", type);
    }

    /**
     * upload accessing privacy's user behavior
     *
     * @param pkg         user access pkg name
     * @param permission  user access privacy permission
     * @param privacyType user access privacy type eg: contact message call etc
     * @param type        prompt type: 0 toast, 1 dialog, 2 notification
     */
    public void doUploadMonitorPermission(String pkg,
                                          String permission, String privacyType, int type) {
        HashMap<String, String> map = new HashMap<>();
        map.put(UPLOAD_KEY_PKG, pkg);
        map.put(UPLOAD_KEY_MONITOR_TYPE, MONITOR_TYPE_PERMISSION);
        map.put(UPLOAD_KEY_PERMISSION, permission);
        map.put(UPLOAD_KEY_PERMISSION_PRIVACY, privacyType);
        map.put(UPLOAD_KEY_PROMPT_TYPE, dialogType(type));
        doUpload(mContext, map);
    }

    /**
     * Here the exception type is sent exactly as given, not converted from a number.
     */
    public void doUploadMonitorJaq(String pkg, String type, int value) {
        HashMap<String, String> map = new HashMap<>();
        map.put(UPLOAD_KEY_PKG, pkg);
        map.put(UPLOAD_KEY_MONITOR_TYPE, MONITOR_TYPE_JAQ);
        map.put(UPLOAD_KEY_EXCEPTION_TYPE, type);
        map.put(UPLOAD_KEY_PROMPT_TYPE, dialogType(value));
        doUpload(mContext, map);
    }

    public void doUploadAppUpdate(String pkg, String marketPkg) {
        HashMap<String, String> map = new HashMap<>();
        map.put(UPLOAD_KEY_PKG, pkg);
        map.put(UPLOAD_KEY_MONITOR_TYPE, MONITOR_TYPE_JUMP_MARKET);
        // The market package goes under the prompt type key, so for this monitor type that field
        // holds a package name rather than a toast, dialog or notification value.
        map.put(UPLOAD_KEY_PROMPT_TYPE, marketPkg);
        doUpload(mContext, map);
    }

    private void doUpload(Context context, HashMap<String, String> map) {
        // Every event shares UPLOAD_APP_CODE and UPLOAD_EVENT_ID; the monitor type entry in the
        // map is what tells the events apart.
        NearMeStatistics.onCommon(context, UPLOAD_APP_CODE, UPLOAD_EVENT_ID, map, false);
    }

    /**
     * A value that equals none of the three ConstUtil dialog types maps to an empty string rather
     * than failing, so the prompt type key is still sent.
     */
    private String dialogType(int type) {
        if (type == ConstUtil.DIALOG_TYPE_TOAST) {
            return PROMPT_TYPE_TOAST;
        } else if (type == ConstUtil.DIALOG_TYPE_DIALOG) {
            return PROMPT_TYPE_DIALOG;
        } else if (type == ConstUtil.DIALOG_TYPE_NOTIFICATION) {
            return PROMPT_TYPE_NOTIFICATION;
        } else {
            return "";
        }
    }
}
