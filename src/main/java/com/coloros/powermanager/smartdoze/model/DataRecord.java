/*
 * Holds one timestamped event together with its date string, weekday and day number. Two records
 * are equal when date, time, event and week all match, and the hash mixes the time with the event
 * so equal records hash alike.
 */
package com.coloros.powermanager.smartdoze.model;

import java.util.Locale;

public class DataRecord {
    private String mDate;
    private long mUnixtime;
    private int mEvent;
    private int mWeek;
    private int mDayNum;

    private static final int BASE_HASH = 32;

    public DataRecord(String mDate, long mUnixtime, int mDayNum, int mEvent, int mWeek) {
        this.mDate = mDate;
        this.mUnixtime = mUnixtime;
        this.mDayNum = mDayNum;
        this.mEvent = mEvent;
        this.mWeek = mWeek;
    }

    public String getDate() {
        return mDate;
    }

    public long getUnixtime() {
        return mUnixtime;
    }

    public int getEvent() {
        return mEvent;
    }

    public int getWeek() {
        return mWeek;
    }

    public int getDayNum() {
        return mDayNum;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "DataRecord:date=%s unixtime=%d event=%d week=%d", mDate, mUnixtime, mEvent, mWeek);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DataRecord)) {
            return false;
        }
        DataRecord record = (DataRecord) obj;
        // mDate must not be null here, because equals is called on it.
        if (!mDate.equals(record.getDate())) {
            return false;
        }
        if (mUnixtime != record.getUnixtime()) {
            return false;
        }
        if (mEvent != record.getEvent()) {
            return false;
        }
        if (mWeek != record.getWeek()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit time into 32 bits by XOR of its high and low halves, then adds 32 times
        // the event; time 5 with event 2 gives 5 + 64 = 69.
        int longHash = (int) (mUnixtime ^ (mUnixtime >>> BASE_HASH));
        return longHash + mEvent * BASE_HASH;
    }
}
