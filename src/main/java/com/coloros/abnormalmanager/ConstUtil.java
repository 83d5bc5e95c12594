/*
 * Holds constants shared across the module: dialog and notification types, Bundle and provider
 * call keys, the content provider authority with its record URIs, SQL that creates and drops the
 * two tables, handler message codes with their delays, and configuration tag names. The SQL
 * strings are assembled from the column constants. Renaming a column constant therefore changes
 * the schema DatabaseHelper builds and the names every query must use.
 */
package com.coloros.abnormalmanager;

import android.net.Uri;

public class ConstUtil {

    /**
     * Three presentation modes numbered 0 to 2; NOTIFICATION_ID_SHOW_PUSH is a separate id, not a
     * fourth mode.
     */
    public static final int DIALOG_TYPE_TOAST = 0;
    public static final int DIALOG_TYPE_DIALOG = 1;
    public static final int DIALOG_TYPE_NOTIFICATION = 2;
    public static final int NOTIFICATION_ID_SHOW_PUSH = 10;

    /**
     * ZH_EN holds "en-US", not a Chinese tag.
     */
    public static final String ZH_CN = "zh-CN";
    public static final String ZH_TW = "zh-TW";
    public static final String ZH_EN = "en-US";
    /**
     * Button counts are held as the strings "2" and "3", so any comparison against them must be a
     * string comparison.
     */
    public static final String PERMISSION_DIALOG_TWO_BT = "2";
    public static final String PERMISSION_DIALOG_THREE_BT = "3";

    /**
     * The keys "pkg", "code" and "type" share their values with the column names below, and "msg"
     * and "trace" share theirs with the CALL_EXCEPTION keys.
     */
    public static final String BUNDLE_KEY_PKG = "pkg";
    public static final String BUNDLE_KEY_CLS = "cls";
    public static final String BUNDLE_KEY_TRACE = "trace";
    public static final String BUNDLE_KEY_MSG = "msg";
    public static final String BUNDLE_DIALOG_TITLE = "title";
    public static final String BUNDLE_DIALOG_CONTENT = "content";
    public static final String BUNDLE_ABNORMAL_TYPE = "type";
    public static final String BUNDLE_ABNORMAL_TIMES = "times";
    public static final String BUNDLE_ABNORMAL_VCODE = "code";

    /**
     * CODE_ITEM is 101 and CODE_UPDATE is 102; they differ, so the two can be told apart.
     */
    public static final int CODE_ITEM = 101;

    public static final int CODE_UPDATE = 102;

    public static final String AUTHORITY = "com.coloros.oppoguardelf.abnormalmanager.provider";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    // abnormal successive startup table info
    public static final String TABLE_NAME = "abnormal";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_PACKAGE_NAME = "pkg";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_DESC = "desc";
    public static final String COLUMN_FIRST_STARTUP = "first";
    public static final String COLUMN_LAST_TIME = "time";

    /**
     * "if not exists" lets this run without error on a database that already has the table.
     * Expanded, it begins "create table if not exists abnormal (_id INTEGER PRIMARY KEY
     * AUTOINCREMENT,pkg TEXT NOT NULL,". Only pkg is required; every other column may be null.
     */
    public static final String SQL_CREATE_TABLE_NAME =
            "create table if not exists " + TABLE_NAME + " (" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            COLUMN_PACKAGE_NAME + " TEXT NOT NULL," +
            COLUMN_CODE + " INTEGER," +
            COLUMN_TYPE + " INTEGER," +
            COLUMN_TITLE + " TEXT," +
            COLUMN_DESC + " TEXT," +
            COLUMN_FIRST_STARTUP + " INTEGER," +
            COLUMN_LAST_TIME + " INTEGER);";

    public static final String SQL_DROP_TABLE_NAME = "drop table if exists " + TABLE_NAME;

    // app update table info
    public static final String APP_UPDATE_TABLE_NAME = "appupdate";
    /**
     * The update table reuses _id and pkg from above. "first" also names COLUMN_FIRST_STARTUP, but
     * the two sit in different tables, so they do not clash.
     */
    public static final String APP_UPDATE_COLUMN_VERSION_CODE = "vcode";
    public static final String APP_UPDATE_COLUMN_APP_MD5 = "md5";
    public static final String APP_UPDATE_COLUMN_APP_FLAG = "flag";
    public static final String APP_UPDATE_COLUMN_COUNT = "count";
    public static final String APP_UPDATE_COLUMN_FIRST_TIME = "first";
    public static final String APP_UPDATE_COLUMN_SECOND_TIME = "second";
    public static final String APP_UPDATE_COLUMN_THIRD_TIME = "third";

    /**
     * Both pkg and md5 are NOT NULL here, so an insert lacking either one fails; the remaining
     * columns may be null.
     */
    public static final String SQL_CREATE_UPDATE_TABLE_NAME =
            "create table if not exists " + APP_UPDATE_TABLE_NAME + " (" +
            COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            COLUMN_PACKAGE_NAME + " TEXT NOT NULL," +
            APP_UPDATE_COLUMN_COUNT + " INTEGER," +
            APP_UPDATE_COLUMN_FIRST_TIME + " INTEGER," +
            APP_UPDATE_COLUMN_SECOND_TIME + " INTEGER," +
            APP_UPDATE_COLUMN_THIRD_TIME + " INTEGER," +
            APP_UPDATE_COLUMN_VERSION_CODE + " INTEGER," +
            APP_UPDATE_COLUMN_APP_MD5 + " TEXT NOT NULL," +
            APP_UPDATE_COLUMN_APP_FLAG + " INTEGER);";

    public static final String SQL_DROP_UPDATE_TABLE_NAME = "drop table if exists " + APP_UPDATE_TABLE_NAME;

    /**
     * These resolve to the authority URI plus "/abnormal" and plus "/appupdate", matching the two
     * table names.
     */
    public static final Uri URI_RECORD = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);
    public static final Uri URI_APP_UPDATE_RECORD = Uri.withAppendedPath(AUTHORITY_URI, APP_UPDATE_TABLE_NAME);

    public static final String SYS_ROM_BLACK_LIST_FILE = "/data/oppo/coloros/startup/sys_rom_black_list.xml";

    /**
     * Every message code is distinct and they group loosely by tens, with 10 to 12 covering server
     * requests and their timeouts.
     */
    public static final int MSG_CONNECT_SERVER = 10;
    public static final int MSG_CONNECT_SERVER_TIMEOUT = 11;
    public static final int MSG_APP_UPDATE_CONNECT_SERVER_TIMEOUT = 12;
    public static final int MSG_ABNORMAL_RUS = 50;
    public static final int MSG_ABNORMAL_DB = 51;
    public static final int MSG_JAVA_CRASH = 52;
    public static final int MSG_REMOVE_APP = 20;
    public static final int MSG_UPDATE_ROM_BLACK_FILE = 30;
    public static final int MSG_DIALOG_CHECK = 40;
    public static final int MSG_ABNORMAL_MONITOR = 60;
    /**
     * 3000 equals TIME_OUT in ConnectRemoteServer, and the init delay of 0 means no wait.
     */
    public static final long MSG_DELAY_SERVER_TIMEOUT = 3000;
    public static final long MSG_DELAY_INIT_TIMEOUT = 0;

    public static final String TOMBSTONES_DIR = "/data/tombstones";
    /**
     * XML_TAG_CRASH and CALL_ARG_CRASH both hold "crash", but they are separate constants for
     * separate uses.
     */
    public static final String XML_TAG_CONNECTION_SERVER = "remoteServer";
    public static final String XML_TAG_ABNORMAL = "abnormal";
    public static final String XML_TAG_DIALOG_TYPE = "dialogType";
    public static final String XML_TAG_DIALOG_CHECK_TIME = "dialogCheckTime";
    public static final String XML_TAG_MONITOR_START_DELAY = "monitorStartDelay";
    public static final String XML_TAG_NOTIFICATION_SUB_TEXT = "notificationSubText";
    public static final String XML_TAG_PERMISSION = "permission";
    public static final String XML_TAG_PRIVACY_PROTECT_TEXT = "permissionPrivacyText";
    public static final String XML_TAG_TEXT_ALL = "all";
    public static final String XML_TAG_APP_UPDATE = "appUpdate";
    public static final String XML_TAG_APP_UPDATE_TEXT = "appupdateText";
    public static final String XML_TAG_CRASH = "crash";

    /**
     * Keys for provider call arguments; "pkg" matches both BUNDLE_KEY_PKG and COLUMN_PACKAGE_NAME,
     * and "msg" and "trace" match the Bundle keys above.
     */
    public static final String CALL_ARG_CRASH = "crash";
    public static final String CALL_ARG_STARTUP = "startup";
    public static final String CALL_FRAMEWORK = "framework";
    public static final String CALL_EXCEPTION_MESSAGE = "msg";
    public static final String CALL_EXCEPTION_TRACE = "trace";
    public static final String CALL_EXCEPTION_CLASS_NAME = "class";
    public static final String CALL_PACKAGE_NAME = "pkg";
    public static final String CALL_PACKAGEINSTALL = "install";
    public static final String CALL_PACKAGEINSTALL_ISSUE = "issue";

    public static final int ISSUE_TYPE_6 = 6;
    public static final int ISSUE_TYPE_7 = 7;

    /**
     * The dialog type is the exception class name "SecurityException", kept as a plain string.
     */
    public static final String DIALOG_TYPE_PERMISSION = "SecurityException";
}
