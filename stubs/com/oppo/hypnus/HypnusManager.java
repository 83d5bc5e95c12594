/*
 * Stand-in for the device's Hypnus performance daemon client (a device).
 * The daemon's answers come from system properties, so a run or a test can play a device that
 * has Hypnus or one that has not; a notification is recorded in a property as "src,type".
 */
package com.oppo.hypnus;

import android.os.SystemProperties;

public class HypnusManager {
    private static HypnusManager sInstance;

    public static synchronized HypnusManager getHypnusManager() {
        if (sInstance == null) {
            sInstance = new HypnusManager();
        }
        return sInstance;
    }

    public String hypnusGetHighPerfModeState() {
        return SystemProperties.get("sys.hypnus.highperf.state", "");
    }

    public void hypnusSetNotification(int src, int type) {
        SystemProperties.set("sys.hypnus.notification", src + "," + type);
    }
}
