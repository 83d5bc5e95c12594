/*
 * Stand-in for SurfaceFlinger's frame counter (a device service, not part of this app): a plain
 * Binder that answers transaction 1013 with the number of frames drawn so far. The frames advance
 * with time at the rate a run sets (setFrameRate). A run or test registers it with
 * ServiceManager.addService("SurfaceFlinger", binder).
 */
package com.android.surfaceflinger;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

public class SurfaceFlinger extends Binder {
    private static final int GET_FRAME_COUNT = 1013;
    private double mFrames;
    private int mFrameRate;
    private long mLastTime = System.nanoTime();
    private int mQueries;

    public synchronized void setFrameRate(int framesPerSecond) {
        advance();
        mFrameRate = framesPerSecond;
    }

    /** How many frame-count transactions have been answered. */
    public synchronized int getQueries() {
        return mQueries;
    }

    private void advance() {
        long now = System.nanoTime();
        mFrames += mFrameRate * (now - mLastTime) / 1e9;
        mLastTime = now;
    }

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        if (code != GET_FRAME_COUNT) {
            return super.onTransact(code, data, reply, flags);
        }
        advance();
        mQueries++;
        reply.writeInt((int) mFrames);
        return true;
    }
}
