/*
 * Holds crash and ANR merge-report settings: two crash-log switches, and for crashes and for ANRs
 * each a merge switch, a merge period in milliseconds, a repeat threshold and a cache size, plus
 * two string lists. Every value starts from a default and is read and written through plain
 * getters and setters. Nothing here checks ranges, so the values are only as valid as what callers
 * set. Being Serializable, an instance carries all these fields when written out.
 */
package com.coloros.performance.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Field defaults: crash merging on with period 3,600,000 ms, threshold 5 and cache 1000; ANR
 * merging on with period 7,200,000 ms, threshold 3 and cache 800; both lists empty. The field
 * initializers may use the constants declared below because they are compile-time constants.
 */
public class EapConfig implements Serializable {

    /**
     * 默认配置
     */
    //是否上报非本厂应用崩溃日志
    private boolean otherJavaCrashLogSwitch;

    //是否上报本厂应用崩溃日志
    private boolean ownJavaCrashLogSwitch;

    //崩溃是否合并上报
    private boolean crashMergeReportedSwitch = true;

    //崩溃日志合并上报周期，单位：ms
    private long crashMergePeriod = DEFAULT_CRASH_MERGE_PERIOD;

    //崩溃日志达到上报周期内达到相同阈值才上报
    private int crashMergeRepeatThreshold = DEFAULT_CRASH_MERGE_REPEAT_THRESHOLD;

    //缓存崩溃日志最大缓存条数
    private int crashMergeCacheMaxCount = DEFAULT_CRASH_MERGE_CACHE_MAX_COUNT;


    //ANR是否合并上报
    private boolean anrMergeReportedSwitch = true;

    //ANR日志合并上报周期，单位：ms
    private long anrMergePeriod = DEFAULT_ANR_MERGE_PERIOD;

    //ANR日志达到上报周期内达到相同阈值才上报
    private int anrMergeRepeatThreshold = DEFAULT_ANR_MERGE_REPEAT_THRESHOLD;

    //缓存ANR日志最大缓存条数
    private int anrMergeCacheMaxCount = DEFAULT_ANR_MERGE_CACHE_MAX_COUNT;

    //白名单
    private List<String> whitePkgKeyList = new ArrayList<>();

    /**
     * Filled by addWhitePkg and kept apart from whitePkgKeyList, which addWhitePkgKey fills;
     * neither add method removes duplicates.
     */
    private List<String> whitePkgList = new ArrayList<>();

    //默认合并上报开关
    private static final boolean DEFAULT_CRASH_MERGE_REPORTED_SWITCH = true;
    //默认合并上报周期，单位：ms
    private static final long DEFAULT_CRASH_MERGE_PERIOD = 1000L * 60 * 60;
    //默认合并最大阈值
    private static final int DEFAULT_CRASH_MERGE_REPEAT_THRESHOLD = 5;
    //默认缓存崩溃日志最大缓存条数
    private static final int DEFAULT_CRASH_MERGE_CACHE_MAX_COUNT = 1000;

    //默认合并上报开关
    private static final boolean DEFAULT_ANR_MERGE_REPORTED_SWITCH = true;
    //默认合并上报周期，单位：ms
    private static final long DEFAULT_ANR_MERGE_PERIOD = 1000L * 60 * 60 * 2;
    //默认合并最大阈值
    private static final int DEFAULT_ANR_MERGE_REPEAT_THRESHOLD = 3;
    //缓存ANR日志最大缓存条数
    private static final int DEFAULT_ANR_MERGE_CACHE_MAX_COUNT = 800;

    /**
     * No initializer, so this and ownJavaCrashLogSwitch start false.
     */
    public boolean isOtherJavaCrashLogSwitch() {
        return otherJavaCrashLogSwitch;
    }

    public void setOtherJavaCrashLogSwitch(
            boolean otherJavaCrashLogSwitch) {
        this.otherJavaCrashLogSwitch = otherJavaCrashLogSwitch;
    }

    public boolean isOwnJavaCrashLogSwitch() {
        return ownJavaCrashLogSwitch;
    }

    public void setOwnJavaCrashLogSwitch(
            boolean ownJavaCrashLogSwitch) {
        this.ownJavaCrashLogSwitch = ownJavaCrashLogSwitch;
    }

    public boolean isCrashMergeReportedSwitch() {
        return crashMergeReportedSwitch;
    }

    public void setCrashMergeReportedSwitch(
            boolean crashMergeReportedSwitch) {
        this.crashMergeReportedSwitch = crashMergeReportedSwitch;
    }

    public long getCrashMergePeriod() {
        return crashMergePeriod;
    }

    /**
     * No check is made, so zero or negative periods are stored as given.
     */
    public void setCrashMergePeriod(
            long crashMergePeriod) {
        this.crashMergePeriod = crashMergePeriod;
    }

    public int getCrashMergeRepeatThreshold() {
        return crashMergeRepeatThreshold;
    }

    public void setCrashMergeRepeatThreshold(
            int crashMergeRepeatThreshold) {
        this.crashMergeRepeatThreshold = crashMergeRepeatThreshold;
    }

    public int getCrashMergeCacheMaxCount() {
        return crashMergeCacheMaxCount;
    }

    public void setCrashMergeCacheMaxCount(
            int crashMergeCacheMaxCount) {
        this.crashMergeCacheMaxCount = crashMergeCacheMaxCount;
    }

    public boolean isAnrMergeReportedSwitch() {
        return anrMergeReportedSwitch;
    }

    public void setAnrMergeReportedSwitch(
            boolean anrMergeReportedSwitch) {
        this.anrMergeReportedSwitch = anrMergeReportedSwitch;
    }

    public int getAnrMergeRepeatThreshold() {
        return anrMergeRepeatThreshold;
    }

    public long getAnrMergePeriod() {
        return anrMergePeriod;
    }

    public void setAnrMergePeriod(
            long anrMergePeriod) {
        this.anrMergePeriod = anrMergePeriod;
    }

    public void setAnrMergeRepeatThreshold(
            int anrMergeRepeatThreshold) {
        this.anrMergeRepeatThreshold = anrMergeRepeatThreshold;
    }

    public int getAnrMergeCacheMaxCount() {
        return anrMergeCacheMaxCount;
    }

    public void setAnrMergeCacheMaxCount(
            int anrMergeCacheMaxCount) {
        this.anrMergeCacheMaxCount = anrMergeCacheMaxCount;
    }

    /**
     * Returns the live list, not a copy: changes made through it change this config, and it is
     * null if a setter stored null.
     */
    public List<String> getWhitePkgKeyList() {
        return whitePkgKeyList;
    }

    /**
     * Keeps the caller's list reference, null included.
     */
    public void setWhitePkgKeyList(List<String> whitePkgKeyList) {
        this.whitePkgKeyList = whitePkgKeyList;
    }

    public List<String> getWhitePkgList() {
        return whitePkgList;
    }

    /**
     * Recreates the list when a setter left it null, so adding never fails on null; duplicates and
     * null values are appended as is.
     */
    public void addWhitePkg(String pkgValue) {
        if (whitePkgList == null) {
            whitePkgList = new ArrayList<>();
        }

        whitePkgList.add(pkgValue);
    }

    /**
     * Same null recovery as addWhitePkg, for the key list.
     */
    public void addWhitePkgKey(String pkgKey) {
        if (whitePkgKeyList == null) {
            whitePkgKeyList = new ArrayList<>();
        }
        whitePkgKeyList.add(pkgKey);
    }

    public void setWhitePkgList(List<String> whitePkgList) {
        this.whitePkgList = whitePkgList;
    }

    /**
     * Prints every instance field, with the ANR threshold before the period, and starts each list
     * on a new line.
     */
    @Override
    public String toString() {
        return "EapConfig{" +
                "otherJavaCrashLogSwitch=" + otherJavaCrashLogSwitch +
                ", ownJavaCrashLogSwitch=" + ownJavaCrashLogSwitch +
                ", crashMergeReportedSwitch=" + crashMergeReportedSwitch +
                ", crashMergePeriod=" + crashMergePeriod +
                ", crashMergeRepeatThreshold=" + crashMergeRepeatThreshold +
                ", crashMergeCacheMaxCount=" + crashMergeCacheMaxCount +
                ", anrMergeReportedSwitch=" + anrMergeReportedSwitch +
                ", anrMergeRepeatThreshold=" + anrMergeRepeatThreshold +
                ", anrMergePeriod=" + anrMergePeriod +
                ", anrMergeCacheMaxCount=" + anrMergeCacheMaxCount +
                ",\n whitePkgKeyList=" + whitePkgKeyList +
                ",\nwhitePkgList=" + whitePkgList +
                '}';
    }
}
