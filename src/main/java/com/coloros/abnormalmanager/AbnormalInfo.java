package com.coloros.abnormalmanager;

import java.util.Calendar;

/**
 * One row of AbnormalProvider: the six-argument form is a row of the abnormal table, the
 * eight-argument form a row of the appupdate table.
 */
public class AbnormalInfo {
    private String mPackageName;
    private long mVCode;
    private int mType;
    private String mTitle;
    private String mDesc;
    private int mStartTimes;

    private int mCount;
    private long mFirstTime;
    private long mSecondTime;
    private long mThirdTime;
    private String mAppMd5;
    private int mFlag;

    /**
     * abnormal table columns: pkg, code, type, title, desc, first.
     */
    public AbnormalInfo(String packageName, long vCode, int type, String title, String desc,
            int startTimes) {
        mPackageName = packageName;
        mVCode = vCode;
        mType = type;
        mTitle = title;
        mDesc = desc;
        mStartTimes = startTimes;
    }

    /**
     * appupdate table columns: pkg, count, first, second, third, vcode, md5, flag.
     */
    public AbnormalInfo(String packageName, int count, long firstTime, long secondTime,
            long thirdTime, long vCode, String appMd5, int flag) {
        mPackageName = packageName;
        mCount = count;
        mFirstTime = firstTime;
        mSecondTime = secondTime;
        mThirdTime = thirdTime;
        mVCode = vCode;
        mAppMd5 = appMd5;
        mFlag = flag;
    }

    /**
     * The time column: the start of today, in milliseconds.
     */
    public static long getDateInMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public String getPackageName() {
        return mPackageName;
    }

    public long getVCode() {
        return mVCode;
    }

    public int getType() {
        return mType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDesc() {
        return mDesc;
    }

    public int getStartTimes() {
        return mStartTimes;
    }

    public int getCount() {
        return mCount;
    }

    public long getFirstTime() {
        return mFirstTime;
    }

    public long getSecondTime() {
        return mSecondTime;
    }

    public long getThirdTime() {
        return mThirdTime;
    }

    public String getAppMd5() {
        return mAppMd5;
    }

    public int getFlag() {
        return mFlag;
    }

    @Override
    public String toString() {
        return "[ pkg=" + mPackageName + " vCode=" + mVCode + " type=" + mType
                + " count=" + mCount + " flag=" + mFlag + " ]";
    }
}
