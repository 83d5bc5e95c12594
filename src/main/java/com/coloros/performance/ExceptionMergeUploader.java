package com.coloros.performance;

import android.content.Context;
import android.os.Handler;

import com.coloros.performance.utils.EapLog;
import com.coloros.performance.utils.FrameUtils;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Merges repeats of one crash or ANR. Within each merge period an event is counted by its merge
 * id; once it has been seen mergeRepeatThreshold times, it and its later repeats are taken by the
 * merge, and at the end of the period it is reported once under the profile's eventId with its
 * count. At most mergeCacheMaxCount ids are counted per period; others are not merged. With
 * mergeReportedSwitch off nothing is merged.
 */
public class ExceptionMergeUploader {
    private static final String TAG = "ExceptionMergeUploader";
    private static final String KEY_COUNT = "count";

    public static class MergeProfile {
        public String type;
        public String eventId;
        public boolean mergeReportedSwitch;
        public int mergeRepeatThreshold;
        public long mergePeriod;
        public int mergeCacheMaxCount;

        @Override
        public String toString() {
            return "MergeProfile{type=" + type + ", eventId=" + eventId
                    + ", mergeReportedSwitch=" + mergeReportedSwitch
                    + ", mergeRepeatThreshold=" + mergeRepeatThreshold
                    + ", mergePeriod=" + mergePeriod
                    + ", mergeCacheMaxCount=" + mergeCacheMaxCount + "}";
        }
    }

    private Context mContext;
    private MergeProfile mProfile;
    private Handler mHandler;
    private FrameUtils mFrameUtils;

    // merge id -> times seen in this period
    private final Map<String, Integer> mCountMap = new HashMap<>();
    // merge id -> latest event taken by the merge in this period
    private final Map<String, Map<String, String>> mMergeMap = new LinkedHashMap<>();
    // merge id -> count reported at the end of the last period
    private final Map<String, Integer> mReported = new LinkedHashMap<>();

    private final Runnable mReportRunnable = new Runnable() {
        @Override
        public void run() {
            reportMerged();
            mHandler.postDelayed(this, mProfile.mergePeriod);
        }
    };

    public ExceptionMergeUploader(Context context, MergeProfile profile, Handler handler,
            FrameUtils frameUtils) {
        mContext = context;
        mProfile = profile;
        mHandler = handler;
        mFrameUtils = frameUtils;
    }

    public synchronized void updateProfile(MergeProfile profile) {
        mProfile = profile;
    }

    public void start() {
        if (mProfile.mergeReportedSwitch && mProfile.mergePeriod > 0) {
            mHandler.postDelayed(mReportRunnable, mProfile.mergePeriod);
        }
    }

    /**
     * Reports what the period has merged so far and stops the periodic report.
     */
    public void stop() {
        mHandler.removeCallbacks(mReportRunnable);
        reportMerged();
    }

    /**
     * Returns true when the event was taken by the merge, so the caller does not upload it.
     */
    public synchronized boolean checkMerge(String mergeId, Map<String, String> map) {
        if (!mProfile.mergeReportedSwitch) {
            return false;
        }
        Integer count = mCountMap.get(mergeId);
        if (count == null) {
            if (mCountMap.size() >= mProfile.mergeCacheMaxCount) {
                EapLog.d(TAG, mProfile.type + " merge cache full, not merged");
                return false;
            }
            count = 0;
        }
        count++;
        mCountMap.put(mergeId, count);
        if (count < mProfile.mergeRepeatThreshold) {
            return false;
        }
        mMergeMap.put(mergeId, map);
        EapLog.d(TAG, mProfile.type + " merged, count=" + count);
        return true;
    }

    private synchronized void reportMerged() {
        mReported.clear();
        for (Map.Entry<String, Map<String, String>> entry : mMergeMap.entrySet()) {
            int count = mCountMap.get(entry.getKey());
            Map<String, String> map = entry.getValue();
            map.put(KEY_COUNT, String.valueOf(count));
            mFrameUtils.onCommon(mContext, mProfile.eventId, map);
            mReported.put(entry.getKey(), count);
        }
        mMergeMap.clear();
        mCountMap.clear();
    }

    public synchronized void dumpMergeMap(PrintWriter pw) {
        pw.println(mProfile);
        pw.println("mergeMap(" + mMergeMap.size() + "):");
        for (Map.Entry<String, Map<String, String>> entry : mMergeMap.entrySet()) {
            pw.println("  " + entry.getKey() + " -> " + entry.getValue());
        }
    }

    public synchronized void dumpReported(PrintWriter pw) {
        pw.println("reported(" + mReported.size() + "):");
        for (Map.Entry<String, Integer> entry : mReported.entrySet()) {
            pw.println("  " + entry.getKey() + " count=" + entry.getValue());
        }
    }

    public synchronized void dumpCountMap(PrintWriter pw) {
        pw.println("countMap(" + mCountMap.size() + "):");
        for (Map.Entry<String, Integer> entry : mCountMap.entrySet()) {
            pw.println("  " + entry.getKey() + " count=" + entry.getValue());
        }
    }
}
