/*
 * Stands in for a BatteryStats.Uid that carries nothing but a uid number. getUid returns the value
 * given to the constructor, and every other query answers null, 0 or false. Every note method and
 * line-building method has an empty body. Because nothing is ever recorded, calling a note method
 * never changes what a later getter returns. Callers that read maps, timers, counters or arrays
 * from it must be ready for null.
 */
package com.coloros.powermanager.fuelgaue;

import android.os.BatteryStats.ControllerActivityCounter;
import android.os.BatteryStats.Counter;
import android.os.BatteryStats.Timer;
import android.os.BatteryStats.Uid;
import android.util.ArrayMap;
import android.util.SparseArray;
import android.util.SparseIntArray;

/**
 * This class is a fake uid to use BatteryStats.
 */
public class FakeUid extends Uid {

    /**
     * The only state, fixed at construction and never changed afterwards; any int is accepted,
     * including negative values.
     */
    private final int mUid;

    public FakeUid(final int uid) {
        mUid = uid;
    }

    /**
     * Returns the constructor argument unchanged, e.g. new FakeUid(1000).getUid() gives 1000.
     */
    @Override
    public int getUid() {
        return mUid;
    }

    /**
     * Returns null rather than an empty map, so a caller that iterates the result without a null
     * check throws NullPointerException; the same holds for the other map and SparseArray getters
     * below.
     */
    @Override
    public ArrayMap<String, ? extends Wakelock> getWakelockStats() {
        return null;
    }

    /**
     * Null here and in the other Timer getters means there is no timer object to query at all, not
     * a timer that reads zero.
     */
    @Override
    public Timer getMulticastWakelockStats() {
        return null;
    }

    @Override
    public ArrayMap<String, ? extends Timer> getSyncStats() {
        return null;
    }

    @Override
    public ArrayMap<String, ? extends Timer> getJobStats() {
        return null;
    }

    @Override
    public ArrayMap<String, SparseIntArray> getJobCompletionStats() {
        return null;
    }

    @Override
    public SparseArray<? extends Sensor> getSensorStats() {
        return null;
    }

    @Override
    public ArrayMap<String, ? extends Proc> getProcessStats() {
        return null;
    }

    @Override
    public ArrayMap<String, ? extends Pkg> getPackageStats() {
        return null;
    }

    @Override
    public SparseArray<? extends Pid> getPidStats() {
        return null;
    }

    /**
     * Zero for every network type and every which value, which matches hasNetworkActivity
     * returning false.
     */
    @Override
    public long getNetworkActivityBytes(int type, int which) {
        return 0;
    }

    @Override
    public long getNetworkActivityPackets(int type, int which) {
        return 0;
    }

    @Override
    public boolean hasNetworkActivity() {
        return false;
    }

    @Override
    public long getFullWifiLockTime(long elapsedRealtimeUs, int which) {
        return 0;
    }

    @Override
    public Timer getWifiScanTimer() {
        return null;
    }

    /**
     * Empty, like the wifi note methods below: the events are dropped, so getWifiRunningTime and
     * the wifi scan getters keep returning 0.
     */
    @Override
    public void noteWifiRunningLocked(long elapsedRealtimeMs) {
    }

    @Override
    public void noteWifiStoppedLocked(long elapsedRealtimeMs) {
    }

    @Override
    public void noteFullWifiLockAcquiredLocked(long elapsedRealtimeMs) {
    }

    @Override
    public void noteFullWifiLockReleasedLocked(long elapsedRealtimeMs) {
    }

    @Override
    public void noteWifiScanStartedLocked(long elapsedRealtimeMs) {
    }

    @Override
    public void noteWifiScanStoppedLocked(long elapsedRealtimeMs) {
    }

    @Override
    public void noteWifiBatchedScanStartedLocked(int csph, long elapsedRealtimeMs) {
    }

    @Override
    public void noteWifiBatchedScanStoppedLocked(long elapsedRealtimeMs) {
    }

    @Override
    public void noteWifiMulticastEnabledLocked(long elapsedRealtimeMs) {
    }

    @Override
    public void noteWifiMulticastDisabledLocked(long elapsedRealtimeMs) {
    }

    @Override
    public Timer getAudioTurnedOnTimer() {
        return null;
    }

    @Override
    public Timer getVideoTurnedOnTimer() {
        return null;
    }

    @Override
    public Timer getForegroundActivityTimer() {
        return null;
    }

    @Override
    public Timer getForegroundServiceTimer() {
        return null;
    }

    /**
     * Reports zero time for any process state, while getProcessStateTimer gives null for the same
     * state.
     */
    @Override
    public long getProcessStateTime(int state, long elapsedRealtimeUs, int which) {
        return 0;
    }

    @Override
    public Timer getProcessStateTimer(int state) {
        return null;
    }

    @Override
    public Timer getVibratorOnTimer() {
        return null;
    }

    @Override
    public Timer getFlashlightTurnedOnTimer() {
        return null;
    }

    @Override
    public Timer getCameraTurnedOnTimer() {
        return null;
    }

    @Override
    public Timer getBluetoothScanTimer() {
        return null;
    }

    @Override
    public Timer getBluetoothUnoptimizedScanTimer() {
        return null;
    }

    @Override
    public Timer getWifiScanBackgroundTimer() {
        return null;
    }

    @Override
    public Timer getBluetoothScanBackgroundTimer() {
        return null;
    }

    @Override
    public Timer getBluetoothUnoptimizedScanBackgroundTimer() {
        return null;
    }

    /**
     * These counters are null, so callers cannot read a scan result count from them at all, unlike
     * the int count getters that return 0.
     */
    @Override
    public Counter getBluetoothScanResultCounter() {
        return null;
    }

    @Override
    public Counter getBluetoothScanResultBgCounter() {
        return null;
    }

    /**
     * Activity resume and pause are ignored, so getForegroundActivityTimer stays null.
     */
    @Override
    public void noteActivityResumedLocked(long elapsedRealtimeUs) {
    }

    @Override
    public void noteActivityPausedLocked(long elapsedRealtimeUs) {
    }

    @Override
    public long getWifiRunningTime(long elapsedRealtimeUs, int which) {
        return 0;
    }

    @Override
    public long getMobileRadioApWakeupCount(int which) {
        return 0;
    }

    @Override
    public long getWifiRadioApWakeupCount(int which) {
        return 0;
    }

    @Override
    public ControllerActivityCounter getWifiControllerActivity() {
        return null;
    }

    @Override
    public ControllerActivityCounter getBluetoothControllerActivity() {
        return null;
    }

    @Override
    public ControllerActivityCounter getModemControllerActivity() {
        return null;
    }

    @Override
    public int getWifiScanCount(int which) {
        return 0;
    }

    @Override
    public int getWifiScanBackgroundCount(int which) {
        return 0;
    }

    @Override
    public long getWifiScanActualTime(long elapsedRealtimeUs) {
        return 0;
    }

    @Override
    public long getWifiScanBackgroundTime(long elapsedRealtimeUs) {
        return 0;
    }

    @Override
    public long getWifiScanTime(long elapsedRealtimeUs, int which) {
        return 0;
    }

    @Override
    public int getWifiBatchedScanCount(int csphBin, int which) {
        return 0;
    }

    @Override
    public long getWifiBatchedScanTime(int csphBin, long elapsedRealtimeUs, int which) {
        return 0;
    }

    @Override
    public long getWifiMulticastTime(long elapsedRealtimeUs, int which) {
        return 0;
    }

    @Override
    public Timer getAggregatedPartialWakelockTimer() {
        return null;
    }

    /**
     * Appends nothing, leaving the caller's StringBuilder exactly as it was;
     * getDeferredJobsLineLocked behaves the same way.
     */
    @Override
    public void getDeferredJobsCheckinLineLocked(StringBuilder sb, int which) {
    }

    @Override
    public void getDeferredJobsLineLocked(StringBuilder sb, int which) {
    }

    @Override
    public int getMobileRadioActiveCount(int which) {
        return 0;
    }

    @Override
    public long getMobileRadioActiveTime(int which) {
        return 0;
    }

    /**
     * User activity is not counted, so hasUserActivity stays false and getUserActivityCount
     * returns 0 for any type.
     */
    @Override
    public void noteUserActivityLocked(int type) {
    }

    @Override
    public boolean hasUserActivity() {
        return false;
    }

    @Override
    public int getUserActivityCount(int type, int which) {
        return 0;
    }

    @Override
    public long getCpuActiveTime() {
        return 0;
    }

    /**
     * Null rather than an empty array, so reading its length without a check throws.
     */
    @Override
    public long[] getCpuClusterTimes() {
        return null;
    }

    @Override
    public long[] getCpuFreqTimes(int which) {
        return null;
    }

    public long[] getCpuFreqTimes(int which, int procState) {
        return null;
    }

    @Override
    public long[] getScreenOffCpuFreqTimes(int which) {
        return null;
    }

    public long[] getScreenOffCpuFreqTimes(int which, int procState) {
        return null;
    }

    @Override
    public long getTimeAtCpuSpeed(int cluster, int step, int which) {
        return 0;
    }

    @Override
    public long getUserCpuTimeUs(int which) {
        return 0;
    }

    @Override
    public long getSystemCpuTimeUs(int which) {
        return 0;
    }

    @Override
    public long getCpuActiveTime(int cluster) {
        return 0;
    }

    /**
     * Returns false and writes nothing into timesInFreqMs, so the caller's array keeps whatever it
     * held before the call.
     */
    @Override
    public boolean getCpuFreqTimes(long[] timesInFreqMs, int which) {
        return false;
    }

    @Override
    public boolean getScreenOffCpuFreqTimes(long[] timesInFreqMs, int which) {
        return false;
    }

    /**
     * A double zero, so adding it to a total leaves the total unchanged.
     */
    @Override
    public double getProportionalSystemServiceUsage() {
        return 0;
    }

    @Override
    public long getMobileRadioActiveTimeInProcessState(int procState) {
        return 0;
    }

    /**
     * Every energy figure in this group is 0, whether or not a procState is given, so per-state
     * values and totals agree at 0.
     */
    @Override
    public long getBluetoothEnergyConsumptionUC() {
        return 0;
    }

    @Override
    public long getBluetoothEnergyConsumptionUC(int procState) {
        return 0;
    }

    @Override
    public long getCpuEnergyConsumptionUC() {
        return 0;
    }

    @Override
    public long getCpuEnergyConsumptionUC(int procState) {
        return 0;
    }

    @Override
    public long getGnssEnergyConsumptionUC() {
        return 0;
    }

    @Override
    public long getMobileRadioEnergyConsumptionUC() {
        return 0;
    }

    @Override
    public long getMobileRadioEnergyConsumptionUC(int procState) {
        return 0;
    }

    @Override
    public long getScreenOnEnergyConsumptionUC() {
        return 0;
    }

    @Override
    public long getWifiEnergyConsumptionUC() {
        return 0;
    }

    @Override
    public long getWifiEnergyConsumptionUC(int procState) {
        return 0;
    }

    @Override
    public long getCameraEnergyConsumptionUC() {
        return 0;
    }

    /**
     * Null, not an empty array, for the custom energy consumers.
     */
    @Override
    public long[] getCustomEnergyConsumerBatteryConsumptionUC() {
        return null;
    }
}
