/*
 * Mutable record of one notification post or click: package, time in milliseconds and an int
 * action code. The string constants are the column names and action values that query cursors
 * carry, which readers map onto the int codes.
 */
package com.coloros.powermanager.smartdoze.notification;

public class NotificationData {

    public long mCurrentMS;
    public String mPkgName;
    public int mAction = 0;
    public static final int ACTION_SEND = 0;
    public static final int ACTION_CLICK = 1;

    public static final String ACTION_SEND_STRING = "post";
    public static final String ACTION_CLICK_STRING = "click";
    public static final String NOTIFICATION_CURRENT = "currentMs";
    public static final String NOTIFICATION_PKG = "reason";
    public static final String NOTIFICATION_ACTION = "action";

    @Override
    public String toString() {
        String action = "mAction=" + mAction + ",";
        String currentMS = "mCurrentMS=" + mCurrentMS + ",";
        String pkg = "mPkgName=" + mPkgName;
        return (action + currentMS + pkg);
    }

}
