/*
 * Turns the cumulative tick counters in /proc into CPU usage percentages over the interval between
 * two calls. The static getCpuUsage reads the aggregate /proc/stat line and keeps its previous
 * reading in static fields, so all callers in the process share one baseline, and getCpuUsage2
 * returns the second figure that call stored. Each instance keeps its own previous readings for
 * getProcessCpuUsage, which combines getProcessCpuAction and getCpuAction. getDivide does the
 * truncating division for every percentage.
 */
package com.coloros.performance.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class CpuUtils {
    private static final String TAG = "CpuUtils";

    public static Map<String, CpuUtils> sCpuInfoMap = new HashMap<>();
    private static final boolean DEBUG = false;
    /**
     * mPCpu and mPSurCpu hold the latest utime plus stime of the two processes and mACpu the
     * latest /proc/stat total; the three mO fields keep the previous call's readings.
     */
    private double mPCpu = 0;
    private double mACpu = 0;
    private double mOPCpu = 0;
    private double mOACpu = 0;
    private double mPSurCpu = 0;
    private double mOPSurCpu = 0;
    /**
     * Shared by every caller: sInitCpu makes the first getCpuUsage call only take a baseline, and
     * sOTime is the time of the last sample whose total changed, 0 until one does.
     */
    private static boolean sInitCpu = true;
    private static long sOTime = 0;
    private static double sOCpu = 0;
    private static double sOIdle = 0;
    private static double sUsage2 = 0.0D;

    public CpuUtils() {
        initCpuData();
    }

    /**
     * 获取CPU总使用率
     */
    public static double getCpuUsage() {
        double usage = 0D;
        RandomAccessFile reader = null;
        double usage2 = 0;
        // The first call only reads the core count and the baseline, so it returns 0 and leaves
        // sUsage2 at 0.
        if (sInitCpu) {
            sInitCpu = false;
            sCoreNum = getAllCoreNum();
            try {
                reader = new RandomAccessFile("/proc/stat", "r");
                // The line starts with "cpu" and two spaces, so splitting on one space leaves an
                // empty token at index 1 and the counters begin at index 2.
                String[] ss = reader.readLine().split(" ");
                sOIdle = Double.parseDouble(ss[5]);
                // Busy time is user, nice, system, iowait, irq and softirq; idle is kept apart and
                // steal is not read.
                sOCpu = Double.parseDouble(ss[2]) + Double.parseDouble(ss[3])
                        + Double.parseDouble(ss[4]) + Double.parseDouble(ss[6])
                        + Double.parseDouble(ss[8]) + Double.parseDouble(ss[7]);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                closeRandomAccessFile(reader);
            }
        } else {
            try {
                reader = new RandomAccessFile("/proc/stat", "r");
                String[] ss = reader.readLine().split(" ");
                double idle = Double.parseDouble(ss[5]);
                double cpu = Double.parseDouble(ss[2]) + Double.parseDouble(ss[3])
                        + Double.parseDouble(ss[4]) + Double.parseDouble(ss[6])
                        + Double.parseDouble(ss[8]) + Double.parseDouble(ss[7]);
                double total = cpu + idle;
                // When no tick has advanced both results stay 0 and sOTime is left alone, which
                // also keeps the divisor nonzero.
                if (total - (sOCpu + sOIdle) != 0) {
                    // Example: busy 1000 to 1300 and idle 3000 to 3600 gives 100 * 300 / 900 =
                    // 33.33, truncated to two places and clamped to 0..100.
                    usage = getDivide((cpu - sOCpu) * 100F, (total - (sOCpu + sOIdle)), 2);
                    if (usage < 0) usage = 0;
                    else if (usage > 100) usage = 100;
                    long currentTime = System.currentTimeMillis();
                    // usage2 relates busy time to the elapsed wall time of all cores
                    if (sCoreNum != 0 && sOTime != 0) {
                        // Example: 300 busy ticks over 1000 ms on 8 cores gives a divisor of 1000
                        // * 8 / 10 = 800 and a result of 37.5; the / 10 is integer division on the
                        // long.
                        double usage3 = getDivide(100F * (cpu - sOCpu),
                                Double.parseDouble(Long.toString(((currentTime - sOTime
                                ) * sCoreNum) / 10)), 2);
                        if (usage3 < 0) usage3 = 0D;
                        else if (usage3 > 100) usage3 = 100D;
                        usage2 = usage3;
                    }
                    sOTime = currentTime;
                }
                sOCpu = cpu;
                sOIdle = idle;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeRandomAccessFile(reader);
            }

        }
        // Stored on every call, so a first, unchanged or failed sample resets getCpuUsage2 to 0.
        sUsage2 = usage2;
        return usage;
    }

    public static double getCpuUsage2() {
        return sUsage2;
    }

    /**
     * 获取指定进程的Stats：进程名称、用户态时间(utime)、内核态时间(stime)
     */
    public String[] getProcessCpuAction(int pid) {
        String filePath = "/proc/" + pid + "/stat";
        // Slots stay null when the file is missing, unreadable, empty or has 14 or fewer fields;
        // callers check slots 1 and 2.
        String[] cpuAction = new String[3];
        File file = new File(filePath);
        boolean isExist = file.exists();
        boolean isRead = file.canRead();
        if (isExist && isRead) {
            BufferedReader reader = null;
            try {
                InputStreamReader inputStreamReader = new InputStreamReader(
                        new FileInputStream(file), "UTF-8");
                reader = new BufferedReader(inputStreamReader, 8 * 1024);
                String cpuStr = reader.readLine();
                if (cpuStr != null) {
                    String[] cpuStatus = cpuStr.split(" ");
                    if (cpuStatus.length > 14) {
                        cpuAction[0] = cpuStatus[1];//进程名称
                        cpuAction[1] = cpuStatus[13];//进程utime
                        cpuAction[2] = cpuStatus[14];//进程stime
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "IOException---:  " + e.getMessage());
            }
            closeReader(reader);
        }
        return cpuAction;
    }

    /**
     * 获取系统 CPU 总使用时间
     * 2 (user)       处于用户态的时间，不包含nice值为正的进程。
     * 3 (nice)       nice值为正的进程所占用的CPU时间
     * 4 (system)     处于核心态的时间
     * 5 (idle)       除去等待io的所有空闲时间
     * 6 (iowait)     等待IO完成的时间
     * 7 (irq)        CPU在硬中断处于的时间
     * 8 (softirq)    CPU在软中断处于的时间
     * 9 (steal)      The amount of time spent in other
     * operating systems when running in a virtualized environment
     */
    public String[] getCpuAction() {
        String filePath = "/proc/stat";
        File file = new File(filePath);
        boolean isExist = file.exists();
        boolean isRead = file.canRead();
        // If /proc/stat cannot be read the caller gets seven null slots, which getProcessCpuUsage
        // skips.
        String[] cpuAction = new String[7];
        if (isExist && isRead) {
            BufferedReader reader = null;
            try {
                InputStreamReader inputStreamReader = new InputStreamReader(
                        new FileInputStream(file), "UTF-8");
                reader = new BufferedReader(inputStreamReader, 8 * 1024);
                String cpuStr = reader.readLine();
                if (cpuStr != null) {
                    cpuAction = cpuStr.split(" ");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            closeReader(reader);
        }
        return cpuAction;
    }

    /**
     * With every previous reading at 0, the first getProcessCpuUsage call returns the process's
     * cumulative ticks as a share of all ticks counted so far.
     */
    private void initCpuData() {
        mPCpu = 0;
        mOPCpu = 0;
        mACpu = 0;
        mOACpu = 0;
        mPSurCpu = 0;
        mOPSurCpu = 0;
    }

    /**
     * 获取指定进程CPU的使用率
     */
    public void getProcessCpuUsage(int pid) {
        // The result is dropped; the call only moves this instance's stored readings so the next
        // call measures from here, and reads no surface process.
        getProcessCpuUsage(pid, -1);
    }

    /**
     * 通过进程Id查询指定进程的CPU占用率
     * cpuUsageRate = (本次进程CPU时间 - 上次进程CPU时间) / (本次总CPU时间 - 上次总CPU时间)
     * int pid 进程Id
     * int pid1 Surface进程Id，小于等于0时不统计
     * CpuInfo对象cpuInfo 有属性mApkCpu对应pid进程CPU使用率, mSurfaceCpu对应pid1进程CPU使用率
     */
    public CpuInfo getProcessCpuUsage(int pid, int pid1) {
        CpuInfo cpuInfo = new CpuInfo();
        // A negative pid returns -1 in both fields and leaves every stored reading untouched.
        if (pid >= 0) {
            String[] procCpuState = getProcessCpuAction(pid);
            if (procCpuState != null
                    && procCpuState[1] != null
                    && procCpuState[2] != null) {
                // If the stat read fails the old mPCpu stays, so the process delta for this call
                // is 0; the same holds for mPSurCpu.
                mPCpu =
                        Double.parseDouble(procCpuState[1])
                                + Double.parseDouble(procCpuState[2]);
            }
            if (pid1 > 0) {
                String[] surState = getProcessCpuAction(pid1);
                if (surState != null
                        && surState[1] != null
                        && surState[2] != null) {
                    mPSurCpu = Double.parseDouble(surState[1])
                            + Double.parseDouble(surState[2]);
                }
            }

            String cpuStatus[] = getCpuAction();
            if (cpuStatus != null) {
                // Unlike getCpuUsage this total adds every field from index 2, idle included, and
                // skips null or empty slots.
                mACpu = 0;
                for (int i = 2; i < cpuStatus.length; ++i) {
                    if (cpuStatus[i] != null && !TextUtils.isEmpty(cpuStatus[i])) {
                        mACpu += Double.parseDouble(cpuStatus[i]);
                    }
                }
            }
            double cpuRate = 0;
            double surfaceCpuRate = 0;
            double a;
            double b;
            // If the total has not moved, cpuInfo keeps -1 in both fields. Example: process ticks
            // 500 to 550 against a total 20000 to 20400 gives 100 * 50 / 400 = 12.5.
            if (mACpu - mOACpu != 0) {
                a = 100.0F * (mPCpu - mOPCpu);
                b = mACpu - mOACpu;
                cpuRate = getDivide(a, b, 2);
                if ((cpuRate < 0)) {
                    cpuRate = 0;
                } else if (cpuRate > 100) {
                    cpuRate = 100;
                }
                // Without a surface pid the surface rate is set to 0, not -1.
                if (pid1 > 0) {
                    a = 100.0F * (mPSurCpu - mOPSurCpu);
                    b = mACpu - mOACpu;
                    surfaceCpuRate = getDivide(a, b, 2);
                    if ((surfaceCpuRate < 0)) {
                        surfaceCpuRate = 0;
                    } else if (surfaceCpuRate > 100) {
                        surfaceCpuRate = 100;
                    }
                }
                cpuInfo.set(cpuRate, surfaceCpuRate);
            }
            // The readings advance whenever pid is not negative, even if no rate was set.
            mOPSurCpu = mPSurCpu;
            mOPCpu = mPCpu;
            mOACpu = mACpu;
        }
        return cpuInfo;
    }

    public static void closeReader(Reader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void closeRandomAccessFile(RandomAccessFile reader){
        if(reader != null){
            try {
                reader.close();
            } catch (IOException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Both values go through Double.toString so BigDecimal holds their decimal form; ROUND_DOWN
     * truncates toward zero, so 100/3 gives 33.33, and a zero divisor throws ArithmeticException.
     */
    private static double getDivide(double aa, double bb, int digit) {
        BigDecimal a1 = new BigDecimal(Double.toString(aa));
        BigDecimal b1 = new BigDecimal(Double.toString(bb));
        return a1.divide(b1, digit, BigDecimal.ROUND_DOWN).doubleValue();
    }

    private static String sCpuDir = "/sys/devices/system/cpu/";

    static class CpuFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            //Check if filename is "cpu", followed by a single digit
            if (Pattern.matches("cpu[0-9]", file.getName())) {
                return true;
            }
            return false;
        }
    }

    private static int sCoreNum = 0;

    /**
     * A null listing gives 0, which turns off usage2 in getCpuUsage, and an exception gives 1.
     */
    private static int getAllCoreNum() {
        try {
            File dir = new File(sCpuDir);
            //Get directory listing by using our CpuFilter
            File[] files = dir.listFiles(new CpuFilter());

            //Return cpu count
            if (files == null) {
                return 0;
            }
            return files.length;

        } catch (Exception e) {
            //Default to return 1 core
            return 1;
        }
    }
}
