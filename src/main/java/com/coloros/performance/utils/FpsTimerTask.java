/*
 * Samples the SurfaceFlinger frame counter on each timer tick, turns it into frames per second for
 * the current app, and watches for sustained frame drops against a ten-sample baseline. run()
 * computes each fps value, samples CPU and optionally GPU usage, and once the window is full hands
 * the value to fpsJank(). fpsJank() is a three-mode state machine (normal, drop, jank), and
 * judgeJank() ends each episode. It uses CPU samples gathered on normal ticks to cancel the
 * capture or to record an event, notify hypnus and end it through the callback. Settings from
 * other threads are applied on the next tick.
 */
package com.coloros.performance.utils;

import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.coloros.performance.service.FpsDetectionService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class FpsTimerTask extends TimerTask {
    public static final boolean DEBUG = false;

    /**
     * Modes held in mFPSMode: normal waits for two consecutive jank ticks, drop follows a
     * still-falling fps, and jank waits in judgeJank() for recovery.
     */
    private static final int FPS_NOMAL = 0x00;
    private static final int FPS_DROP = 0x01;
    private static final int FPS_JANK = 0x02;

    /**
     * Window capacities. Detection only runs once the fps window is full, and add() on a full
     * bounded queue throws, so the oldest entry is removed first.
     */
    private static final int FPS_DATA_QUEUE_SIZE = 10;
    private static final int CPU_DATA_QUEUE_SIZE = 4;
    private static final int GPU_DATA_QUEUE_SIZE = 4;
    private static final int GPU_ANIS_QUEUE_SIZE = 10;

    private String mCureentApp;
    private long mStartTime = 0L;
    private int mLastFrameNum = 0;
    /**
     * Ticks since construction or the last pause; zero makes run() store a fresh frame-count
     * baseline and skip the fps calculation.
     */
    private long mTestCount = 0L;
    private FrameUtils mFrameUtils;

    private Context mContext;
    /**
     * SurfaceFlinger binder, looked up lazily in getFrameNum() and dropped by stopCurrentTask().
     */
    private IBinder mFlinger;
    private int mFPSMode = FPS_NOMAL;

    /**
     * The two previous fps values, updated at the end of every fpsJank() call and averaged with
     * the current value in judgeJank().
     */
    private int mLastLastFPS;
    private int mLastFPS;
    /**
     * Number of judgeJank() calls in the current episode; an episode without resolution is
     * cancelled once this passes 4.
     */
    private int mCount = 0;
    /**
     * Set after a first jank tick; a second consecutive jank tick starts a capture, while a normal
     * tick discards the pending one.
     */
    private boolean mHasJankData = false;
    private boolean mIsSpecel = false;
    private boolean mPause = false;
    private boolean mAppChanged = false;
    private boolean mGpuEnable = false;
    /**
     * Pids used for CPU sampling; -1 means unknown, and CPU samples only enter mCpuDataQueue once
     * both are positive.
     */
    private int mSurfacePid = -1;
    private int mCureentAppPid = -1;

    /**
     * Base drop threshold in fps, raised for averages above 30 by getFpsJankValue().
     */
    private int mFPSJankValue = 4;
    private BlockingQueue<Integer> mFpsDataQueue = new LinkedBlockingQueue<Integer>(FPS_DATA_QUEUE_SIZE);
    private BlockingQueue<CpuInfo> mCpuDataQueue = new LinkedBlockingQueue<CpuInfo>(CPU_DATA_QUEUE_SIZE);
    private BlockingQueue<Double> mGpuDataQueue = new LinkedBlockingQueue<Double>(GPU_DATA_QUEUE_SIZE);
    private BlockingQueue<Double> mGpuAnisyQueue = new LinkedBlockingQueue<Double>(GPU_ANIS_QUEUE_SIZE);
    private Map<String, String> mJankEventMap = new HashMap<String, String>();

    /**
     * Raised by gpuAnalysis() when GPU load jumps, switching isFPSJank() to its stricter GPU scene
     * until the GPU window refills.
     */
    private boolean mIsGpuChanged = false;
    private boolean IsGpuNoUse = false;
    private boolean mCollectEnable = false;
    /**
     * fps values gathered during an episode: the value before each jank tick, plus each
     * still-falling value in drop mode.
     */
    private ArrayList<Integer> mDropData = new ArrayList<Integer>();
    public static final String SPECILEPACKAGE = "com.antutu.benchmark.full";
    private CpuUtils mCpuUtils = new CpuUtils();
    /**
     * CPU samples from the first and second jank ticks, compared in judgeJank() with the mean of
     * normal-tick samples.
     */
    private CpuInfo mJankCpuInfo1;
    private CpuInfo mJankCpuInfo2;
    private CpuInfo mTempCpuInfo;
    private static final float FLOAT_ZERO = 0.0f;
    private static final double DOUBLE_ZERO_POINT_FIVE = 0.5;
    private static final double DOUBLE_ZERO_POINT_ONE = 0.1;
    private static final double DOUBLE_ZERO_POINT_ONE_FIVE = 0.15;
    private static final double DOUBLE_ONE_POINT_ONE = 1.1;
    private static final double DOUBLE_TWO_POINT_FIVE = 2.5;
    private int mJankFps1 = 0;
    private int mJankFps2 = 0;
    private int mAverageFps = 0;
    private OnCollectGameJunkLogCallback mOnCollectGameJunkLogCallback;
    /**
     * Pruned window average from the last normal-mode evaluation, used by captureLog() as the
     * baseline.
     */
    private double mTempAverage = 0;
    private double mTempGpu;
    private int mGpuNoUseTime = 0;
    private static final float FLOAT_MILLLION = 1000000f;

    private static final String NOTIFICATION_INFO_DIR = "/sys/kernel/hypnus";
    private static final String NOTIFICATION_INFO_FILE = "notification_info";
    /**
     * nanoTime of the second jank tick, written to the hypnus file; resetFPSData() sets it back to
     * 0.
     */
    private long mMessageTime;

    private static final String JANKFRAME1 = "jank_skip_1";
    private static final String JANKFRAME2 = "jank_skip_2";
    private static final String JANKCPU1 = "jank_cpu_1";
    private static final String JANKCPU2 = "jank_cpu_2";
    private static final String TIME = "time";
    private static final String NAME = "packageName";
    private static final String JANKSURFACE1 = "jank_surface_1";
    private static final String JANKSURFACE2 = "jank_surface_2";
    private static final String SURFACE_EVENT_ID = "performance_surfaceview";

    public interface OnCollectGameJunkLogCallback {
        void onCollectGameJunkLog(int status);
    }

    public FpsTimerTask(Context context) {
        this.mContext = context;
        mFrameUtils = FrameUtils.getInstance(context);
    }

    public FrameUtils getFrameUtils() {
        return mFrameUtils;
    }

    /**
     * Runs on each timer tick. A pause zeroes mTestCount, so the first tick after resuming
     * re-reads the frame counter instead of measuring a count that spans the pause. fps is the
     * frame difference per elapsed millisecond times 1000, rounded: 30 frames in 500 ms gives 60.
     */
    @Override
    public void run() {
        if (mPause) {
            mTestCount = 0L;
            return;
        }

        // An app change requested from another thread is applied here, so the window and an
        // episode never mix samples from two apps.
        if (mAppChanged) {
            mFpsDataQueue.clear();
            resetFPSData();
            mHasJankData = false;
            mAppChanged = false;
        }

        long endTime = System.nanoTime();
        float gapTime = 0f;
        // Milliseconds since the previous tick; on the first tick it stays 0, so no fps value is
        // produced.
        if (mTestCount != 0L) {
            gapTime = (endTime - mStartTime) / FLOAT_MILLLION;
        }
        mStartTime = System.nanoTime();
        int frameNum = 0;

        if (mTestCount == 0L) {
            mLastFrameNum = getFrameNum();
        }

        frameNum = getFrameNum();
        int subNum = frameNum - mLastFrameNum;

        if (gapTime > FLOAT_ZERO) {
            int fps = (int) ((((subNum * 1000) / gapTime) + 0.5f));

            // CPU and GPU are sampled on every tick, but CPU samples only join the baseline on
            // normal ticks, through addCpuInfoDataQueue().
            mTempCpuInfo = mCpuUtils.getProcessCpuUsage(mCureentAppPid, mSurfacePid);
            if (mGpuEnable) {
                mTempGpu = GpuUtils.getGpuUsage();
            }

            if (mFpsDataQueue.size() == FPS_DATA_QUEUE_SIZE) {
                //judge whether the app is still running
                double average = getQueueAverge(mFpsDataQueue);
                // A window average below 8 fps is taken as the app not rendering: detection is
                // skipped and resetFPSData() ends any episode.
                if (average < 8) {
                    resetFPSData();
                } else {
                    if (mGpuEnable) {
                        gpuAnalysis(mTempGpu);
                    }
                    fpsJank(mFpsDataQueue, fps);
                }

                // The window slides only in normal mode with no pending first jank, so the
                // baseline stays frozen through an episode. If judgeJank() cleared the window,
                // refilling starts here; take() cannot block because the queue is full.
                if (mFpsDataQueue.size() == FPS_DATA_QUEUE_SIZE) {
                    if (mFPSMode == FPS_NOMAL && !mHasJankData) {
                        try {
                            mFpsDataQueue.take();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        mFpsDataQueue.add(fps);
                    }
                } else if (mFpsDataQueue.size() < FPS_DATA_QUEUE_SIZE) {
                    mFpsDataQueue.add(fps);
                }
            } else {
                // Pids are looked up on the tick that fills the window's last free slot, so they
                // are known before detection begins.
                if (mCureentAppPid < 0 && mFpsDataQueue.size() == FPS_DATA_QUEUE_SIZE - 1) {
                    mCureentAppPid = ProcessUtils.getSystemProcessPID(mCureentApp);
                    if (mSurfacePid < 0) {
                        mSurfacePid = ProcessUtils.getSystemProcessPID("/system/bin/surfaceflinger");
                    }
                }
                mFpsDataQueue.add(fps);
            }
        }
        mLastFrameNum = frameNum;
        mTestCount += 1;
    }

    /**
     * Only records the request; run() clears the window and the episode on its next tick. The pid
     * is reset so that run() looks it up again while the window refills.
     */
    public void setAPPChanged(String packageName) {
        mAppChanged = true;
        mCureentApp = packageName;
        if (mCureentApp != null && mCureentApp.equals(SPECILEPACKAGE)) {
            mIsSpecel = true;
        } else {
            mIsSpecel = false;
        }
        mCureentAppPid = -1;
    }

    public String getCurrentApp() {
        return mCureentApp;
    }

    public int getCurrentAppPid() {
        return mCureentAppPid;
    }

    public void setCollectLogEnable(boolean isEnable) {
        mCollectEnable = isEnable;
    }

    public boolean getCollectLogEnable() {
        return mCollectEnable;
    }

    public void initSurface(int pid) {
        mSurfacePid = pid;
    }

    /**
     * While paused, run() returns at once and zeroes mTestCount.
     */
    public void setPaused(boolean pause) {
        mPause = pause;
    }

    /**
     * Keeps the last four normal-tick CPU samples. When the queue is full the oldest is removed
     * first, and addCpuInfoDataQueueImpl() may then add nothing if a pid is still unknown or the
     * sample is null.
     */
    private void addCpuInfoDataQueue() {
        if (mCpuDataQueue.size() == CPU_DATA_QUEUE_SIZE) {
            try {
                mCpuDataQueue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            addCpuInfoDataQueueImpl();
        } else if (mCpuDataQueue.size() < CPU_DATA_QUEUE_SIZE) {
            addCpuInfoDataQueueImpl();
        }
    }

    private void addCpuInfoDataQueueImpl() {
        if (mSurfacePid > 0 && mCureentAppPid > 0) {
            if (mTempCpuInfo != null) {
                mCpuDataQueue.add(mTempCpuInfo);
            }
        }
    }

    public void setGpuDetectionEnable(boolean enable) {
        mGpuEnable = enable;
    }

    /**
     * Sliding window: when it is full, take() removes the oldest entry without blocking, which
     * makes room for add().
     */
    private void addDataQueue(BlockingQueue<Double> queue, int queueSize, double tempGpuData) {
        if (queue.size() == queueSize) {
            try {
                queue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            queue.add(tempGpuData);
        } else if (queue.size() < queueSize) {
            queue.add(tempGpuData);
        }
    }

    /**
     * Called on full-window ticks before fpsJank(). A change of more than 10% from the window
     * average restarts the GPU window and raises mIsGpuChanged. The size check runs before each
     * add, so ticks t, t+1 and t+2 use the GPU scene and the flag clears at t+3. The first call
     * sees an empty window whose average is NaN, and NaN never counts as a change.
     */
    private void gpuAnalysis(double tempGpu) {
        double gpuAverage = getGpuQueueAverge(mGpuDataQueue);
        if (isGPUChanged(gpuAverage, tempGpu)) {
            mGpuDataQueue.clear();
            // A load of 0.5 or less marks the GPU idle; mGpuNoUseTime then counts the ticks spent
            // idle and resets on a change to a busy load.
            if (tempGpu <= DOUBLE_ZERO_POINT_FIVE) {
                IsGpuNoUse = true;
                mGpuNoUseTime++;
            } else {
                IsGpuNoUse = false;
                mGpuNoUseTime = 0;
            }
            mIsGpuChanged = true;
        } else {
            if (IsGpuNoUse) {
                ++mGpuNoUseTime;
            }
            if (mIsGpuChanged && mGpuDataQueue.size() > 2) {
                mIsGpuChanged = false;
            }
        }

        addDataQueue(mGpuDataQueue, GPU_DATA_QUEUE_SIZE, tempGpu);
        addDataQueue(mGpuAnisyQueue, GPU_ANIS_QUEUE_SIZE, tempGpu);
    }

    /**
     * Example: an average of 40 and a sample of 45 differ by 5, which is more than 4, so this
     * counts as a change.
     */
    private boolean isGPUChanged(double gpuAverage, double tempGpuData) {
        return Math.abs(gpuAverage - tempGpuData) > gpuAverage * DOUBLE_ZERO_POINT_ONE;
    }

    /**
     * Runs only on full-window ticks, before the current fps is added to the window. In normal
     * mode the baseline is the pruned window average, and fpsDropAverage is the mean shortfall of
     * the below-average samples: samples 60, 60, 50, 50 averaging 55 give 5.
     */
    private void fpsJank(BlockingQueue<Integer> queue, int fps) {
        switch (mFPSMode) {
            case FPS_NOMAL:
                double average = getPreciseQueueAverge(queue);
                double sum = 0F;
                int count = 0;
                double fpsDropAverage;
                Iterator<Integer> iterator = queue.iterator();
                while (iterator.hasNext()) {
                    double qFps = iterator.next();
                    if (qFps < average) {
                        count++;
                        sum += average - qFps;
                    }
                }
                fpsDropAverage = count > 0 ? sum / count : sum;
                mTempAverage = average;

                if (isFPSJank(average, fpsDropAverage, fps)) {
                    // Second consecutive jank tick, so the episode starts. If fps is at or below
                    // the previous value it is still falling and drop mode follows; otherwise it
                    // is already rising and judgeJank() runs at once.
                    if (mHasJankData) {
                        mJankFps2 = fps;
                        mHasJankData = false;
                        if (mJankCpuInfo2 == null) {
                            mJankCpuInfo2 = new CpuInfo(mTempCpuInfo);
                        } else {
                            mJankCpuInfo2.set(mTempCpuInfo.mApkCpu, mTempCpuInfo.mSurfaceCpu);
                        }
                        mDropData.add(mLastFPS);
                        mMessageTime = System.nanoTime();
                        if (fps <= mLastFPS) {
                            mFPSMode = FPS_DROP;
                            mDropData.add(fps);
                        } else {
                            mFPSMode = FPS_JANK;
                            judgeJank(fps);
                        }
                        captureLog(FpsDetectionService.STATE_CAPTURE_BEGIN, fps);
                    } else {
                        // First jank tick: keep its CPU sample, the baseline and its fps, but wait
                        // for a second jank tick before starting a capture.
                        if (mJankCpuInfo1 == null) {
                            mJankCpuInfo1 = new CpuInfo(mTempCpuInfo);
                        } else {
                            mJankCpuInfo1.set(mTempCpuInfo.mApkCpu, mTempCpuInfo.mSurfaceCpu);
                        }
                        mAverageFps = (int) average;
                        mJankFps1 = fps;
                        mDropData.add(mLastFPS);
                        mHasJankData = true;
                    }
                } else {
                    // A single jank tick is discarded; only normal ticks feed the CPU baseline.
                    if (mHasJankData) {
                        mDropData.clear();
                        mHasJankData = false;
                    }
                    addCpuInfoDataQueue();
                }
                break;

            case FPS_JANK:
                judgeJank(fps);
                break;

            case FPS_DROP:
                // Values that keep falling are collected; the first value that does not fall
                // switches to jank mode.
                if (fps < mLastFPS) {
                    mDropData.add(fps);
                } else {
                    mFPSMode = FPS_JANK;
                    judgeJank(fps);
                }
                break;

            default:
                break;
        }
        // Updated after every mode, so judgeJank() always sees the two values before the current
        // one.
        mLastLastFPS = mLastFPS;
        mLastFPS = fps;
    }

    /**
     * Judges the episode once the mean of the current and two previous fps exceeds the mean of
     * mDropData or falls below 15. Example: drops 50, 40, 36 average 42, and recent values 38, 45,
     * 50 average 44.3, so the episode is judged. If it is not judged, the fifth call cancels it
     * and clears the window.
     */
    private void judgeJank(int fps) {
        float varianceAvg = getAverge(mDropData);
        float fpsJankAverage = (mLastLastFPS + fps + mLastFPS) / 3.0F;
        mCount++;
        if (fpsJankAverage > varianceAvg || fpsJankAverage < 15) {
            float cpuAvgTemp = 0F;
            for (CpuInfo cpuInfo : mCpuDataQueue) {
                cpuAvgTemp += cpuInfo.mApkCpu;
            }
            // With an empty CPU queue this is 0/0, which gives NaN; both comparisons then fail and
            // the surface test decides.
            double cpuAvg = cpuAvgTemp / mCpuDataQueue.size();
            // Cancel if the app used more CPU on normal ticks than at both jank ticks, except for
            // SPECILEPACKAGE. Otherwise a surface CPU under 1.1 at the second jank cancels, and
            // anything else is recorded by jankManage().
            if (cpuAvg > mJankCpuInfo1.mApkCpu && cpuAvg > mJankCpuInfo2.mApkCpu) {
                if (!mIsSpecel) {
                    captureLog(FpsDetectionService.STATE_CAPTURE_CANCLE, fps);
                } else {
                    jankManage(fps);
                }
            } else if (mJankCpuInfo2.mSurfaceCpu < DOUBLE_ONE_POINT_ONE) {
                captureLog(FpsDetectionService.STATE_CAPTURE_CANCLE, fps);
            } else {
                jankManage(fps);
            }
            resetFPSData();
        } else if (mCount > 4) {
            captureLog(FpsDetectionService.STATE_CAPTURE_CANCLE, fps);
            mFpsDataQueue.clear();
            resetFPSData();
        }
    }

    /**
     * Synchronized with stopCurrentTask(). Nothing is reported without a callback, with collection
     * disabled, or when FrameUtils declines to record events.
     */
    private synchronized void captureLog(int type, int fps) {
        if (mOnCollectGameJunkLogCallback != null) {
            if (!mCollectEnable) {
                return;
            }
            if (!mFrameUtils.needToRecordKVEvent()) {
                return;
            }
            // A capture end is downgraded to a cancel when fewer than mGameLogLimitNum samples fell
            // more than mGameLogLimitFrame below the last baseline. The samples counted are the current fps
            // plus the recorded drops.
            if (type == FpsDetectionService.STATE_CAPTURE_END) {
                // Example: baseline 58, limit frame 10, fps 45 and drops 50, 40 give gaps of 13, 8
                // and 18, so frameCount is 2.
                double fpsGapValue = mTempAverage - fps;
                int frameCount = 0;
                if ((fpsGapValue) > mFrameUtils.mGameLogLimitFrame) {
                    frameCount += 1;
                }
                for (int i = 0; i < mDropData.size(); i++) {
                    if (mTempAverage - mDropData.get(i) > mFrameUtils.mGameLogLimitFrame) {
                        frameCount += 1;
                    }
                }
                if (frameCount < mFrameUtils.mGameLogLimitNum) {
                    mOnCollectGameJunkLogCallback.onCollectGameJunkLog(FpsDetectionService.STATE_CAPTURE_CANCLE);
                } else {
                    mOnCollectGameJunkLogCallback.onCollectGameJunkLog(FpsDetectionService.STATE_CAPTURE_END);
                }
            } else {
                mOnCollectGameJunkLogCallback.onCollectGameJunkLog(type);
            }
        }
    }

    /**
     * Records the event, notifies hypnus for the app pid if enabled, then ends the capture, in
     * that order.
     */
    private void jankManage(int fps) {
        recordSurfaceEvent(mCureentApp);
        if (mFrameUtils.mGameHypnusEnable) {
            writeToHypnus(mCureentAppPid, 1);
        }
        captureLog(FpsDetectionService.STATE_CAPTURE_END, fps);
    }

    /**
     * Reuses one map on each call. The JANKFRAME values are drops below the first-jank baseline: a
     * baseline of 58 and a jank fps of 40 give 18.
     */
    private void recordSurfaceEvent(String pkgName) {
        if (pkgName == null || pkgName.isEmpty()) {
            return;
        }
        mJankEventMap.clear();
        mJankEventMap.put(NAME, pkgName);
        mJankEventMap.put(JANKFRAME1, Integer.toString(mAverageFps - mJankFps1));
        mJankEventMap.put(JANKFRAME2, Integer.toString(mAverageFps - mJankFps2));
        mJankEventMap.put(JANKCPU1, Double.toString(mJankCpuInfo1.mApkCpu));
        mJankEventMap.put(JANKCPU2, Double.toString(mJankCpuInfo2.mApkCpu));
        mJankEventMap.put(JANKSURFACE1, Double.toString(mJankCpuInfo1.mSurfaceCpu));
        mJankEventMap.put(JANKSURFACE2, Double.toString(mJankCpuInfo2.mSurfaceCpu));
        mFrameUtils.onCommon(mContext, SURFACE_EVENT_ID, mJankEventMap);
    }

    /**
     * Writes one space-separated line: a 0, the second-jank time, a 1, the pid and jankNum.
     * Nothing is written if the file is not writable, and errors are only printed.
     */
    private void writeToHypnus(int pid, int jankNum) {
        File notificationFile = new File(NOTIFICATION_INFO_DIR, NOTIFICATION_INFO_FILE);
        String content = "0 " + mMessageTime + " 1 " + pid + " " + jankNum;
        if (notificationFile.canWrite()) {
            OutputStreamWriter write = null;
            try {
                write = new OutputStreamWriter(new FileOutputStream(notificationFile), "utf-8");
                write.write(content);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (write != null) {
                    try {
                        write.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Ends an episode and returns to normal mode; the fps window and mHasJankData are left as they
     * are.
     */
    private void resetFPSData() {
        mDropData.clear();
        mCount = 0;
        mFPSMode = FPS_NOMAL;
        mMessageTime = 0;
    }

    /**
     * Scene 2 applies while the GPU window is restarting after a load change.
     */
    private boolean isFPSJank(double avgFPS, double dropVariance, int fps) {
        int scene = mGpuEnable && mIsGpuChanged ? 2 : 1;
        return isFPSJank(avgFPS, dropVariance, fps, scene);
    }

    /**
     * Scene 1 needs the drop below the average to exceed both the mean shortfall and the
     * threshold. Scene 2 needs it to exceed 2.5 times the threshold and ignores the shortfall. At
     * an average of 58 the threshold is 5, so scene 2 needs a drop of more than 12.5.
     */
    private boolean isFPSJank(double avgFPS, double dropVariance, int fps, int scene) {
        boolean ret = false;
        switch (scene) {
            case 1:
                ret = (avgFPS - fps) > dropVariance && (avgFPS - fps) > getFpsJankValue(avgFPS);
                break;

            case 2:
                ret = (avgFPS - fps) > getFpsJankValue(avgFPS) * DOUBLE_TWO_POINT_FIVE;
                break;

            default:
                ret = (avgFPS - fps) > dropVariance * scene && (avgFPS - fps) > 4 * scene
                        && (avgFPS - fps > avgFPS * DOUBLE_ZERO_POINT_ONE_FIVE * scene);
                break;
        }
        return ret;
    }

    /**
     * The threshold is 4 at 30 fps or less, plus one per 28 fps above that: 58 gives 5, and 60
     * gives about 5.07.
     */
    private double getFpsJankValue(double fps) {
        double value = mFPSJankValue;
        if (fps > 30) {
            value = value + (fps - 30) / 28;
        }
        return value;
    }

    /**
     * An empty list gives NaN, since 0f/0 is NaN.
     */
    private float getAverge(ArrayList<Integer> dropData) {
        int len = dropData.size();
        float sum = 0F;
        for (int i = 0; i < len; i++) {
            sum += dropData.get(i);
        }
        return sum / len;
    }

    /**
     * An empty queue gives NaN; run() only calls this on a full window.
     */
    private float getQueueAverge(BlockingQueue<Integer> queue) {
        float sum = 0F;
        Iterator<Integer> iterator = queue.iterator();
        while (iterator.hasNext()) {
            sum += iterator.next();
        }
        return sum / queue.size();
    }

    private double getGpuQueueAverge(BlockingQueue<Double> queue) {
        double sum = 0F;
        Iterator<Double> iterator = queue.iterator();
        while (iterator.hasNext()) {
            sum += iterator.next();
        }
        return sum / queue.size();
    }

    /**
     * Averages the window while leaving out samples 8 or more above the mean. Example: nine 50s
     * and one 70 average 52; the 70 is pruned, giving 50. That is a fall of exactly 2, not more
     * than 2, so no second pass runs. A second pass prunes the full window again against the new
     * mean.
     */
    private float getPreciseQueueAverge(BlockingQueue<Integer> queue) {
        float average = getQueueAverge(queue);
        float newAverage = getPruneQueueAverge(queue, average, true);
        if ((average - newAverage) > 2) {
            newAverage = getPruneQueueAverge(queue, newAverage, true);
        }
        return newAverage;
    }

    /**
     * When esmaller is false every sample counts; when it is true only samples less than 8 above
     * queueAverge count, and len shrinks for each one skipped.
     */
    private float getPruneQueueAverge(BlockingQueue<Integer> queue, float queueAverge, boolean esmaller) {
        float fps;
        float sum = 0F;
        int len = queue.size();
        Iterator<Integer> iterator = queue.iterator();
        while (iterator.hasNext()) {
            fps = iterator.next();
            if (!esmaller || (fps - queueAverge) < 8) {
                sum += fps;
            } else {
                len--;
            }
        }
        return sum / len;
    }

    /**
     * Sample standard deviation, dividing by n-1; it is 0 for fewer than two samples. Example: 2
     * and 4 give sqrt(2), about 1.41.
     */
    private float getVariance(ArrayList<Integer> dropData) {
        float averge;
        float sum = 0;
        int len = dropData.size();
        if (len < 2) {
            return 0F;
        }
        averge = getAverge(dropData);
        for (int i = 0; i < dropData.size(); i++) {
            sum += ((dropData.get(i) - averge) * (dropData.get(i) - averge));
        }
        return (float) Math.sqrt(sum / (len - 1));
    }

    /**
     * Same calculation as getVariance(), applied to the fps window.
     */
    private float getQueueVariance(BlockingQueue<Integer> queue) {
        float averge;
        float sum = 0F;
        int len = queue.size();
        if (len < 2) {
            return 0F;
        }
        averge = getQueueAverge(queue);
        Iterator<Integer> iterator = queue.iterator();
        while (iterator.hasNext()) {
            float fps = iterator.next();
            sum +=  (fps - averge) * (fps - averge);
        }
        return (float) Math.sqrt(sum / (len - 1));
    }

    /**
     * Sends SurfaceFlinger transaction 1013 with the composer interface token and reads the first
     * int of the reply as a running frame count; run() only uses differences between calls. Any
     * failure returns 0.
     */
    private synchronized int getFrameNum() {
        int frameNum = 0;
        Parcel data, reply;
        try {
            if (mFlinger == null) {
                mFlinger = ServiceManager.getService("SurfaceFlinger");
            }
            if (mFlinger != null) {
                data = Parcel.obtain();
                reply = Parcel.obtain();
                data.writeInterfaceToken("android.ui.ISurfaceComposer");
                mFlinger.transact(1013, data, reply, 0);
                frameNum = reply.readInt();
                reply.recycle();
                data.recycle();
            }
        } catch (RemoteException localRemoteException) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        return frameNum;
    }

    /**
     * The cancel must be sent before the callback is cleared, since captureLog() does nothing
     * without one. Clearing mFlinger makes the next getFrameNum() look up the service again.
     */
    public synchronized void stopCurrentTask() {
        mFlinger = null;
        captureLog(FpsDetectionService.STATE_CAPTURE_CANCLE, 0);
        mOnCollectGameJunkLogCallback = null;
    }

    public void setOnCollectGameJunkLogCallback(OnCollectGameJunkLogCallback callback) {
        mOnCollectGameJunkLogCallback = callback;
    }
}
