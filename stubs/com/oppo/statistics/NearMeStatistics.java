/*
 * Stand-in for the maker's analytics SDK: it logs each event it gets and keeps the
 * events of this process, newest last, so that a run can print what was uploaded.
 */
package com.oppo.statistics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NearMeStatistics {
    private static final String TAG = "NearMeStatistics";
    public static final List<String> EVENTS = new ArrayList<>();

    public static void onCommon(Context context, String appCode, String eventId, Map<String, String> data,
            boolean uploadNow) {
        String event = appCode + "/" + eventId + " " + data;
        Log.i(TAG, "onCommon " + event);
        synchronized (EVENTS) {
            EVENTS.add(event);
        }
    }
}
