/*
 * Holds one sample of two CPU usage percentages, one for a main process and one for a surface
 * process, each -1 until a rate is set.
 */
package com.coloros.performance.utils;

public class CpuInfo {
    /**
     * 进程CPU使用率
     */
    public double mApkCpu = -1D;
    /**
     * Surface进程CPU使用率
     */
    public double mSurfaceCpu = -1D;

    public CpuInfo() {
    }

    public CpuInfo(double apkCpu, double surfaceCpu) {
        this.mApkCpu = apkCpu;
        this.mSurfaceCpu = surfaceCpu;
    }

    public CpuInfo(int apkCpu, int surfaceCpu) {
        this.mApkCpu = apkCpu;
        this.mSurfaceCpu = surfaceCpu;
    }

    /**
     * Copies both fields, so later changes to either object do not affect the other.
     */
    public CpuInfo(CpuInfo cpuinfo) {
        this.mSurfaceCpu = cpuinfo.mSurfaceCpu;
        this.mApkCpu = cpuinfo.mApkCpu;
    }

    public void set(double apkCpu, double surfaceCpu) {
        this.mApkCpu = apkCpu;
        this.mSurfaceCpu = surfaceCpu;
    }
}
