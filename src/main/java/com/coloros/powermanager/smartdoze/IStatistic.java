/*
 * Declares the callbacks for smart-doze statistics events, such as the phone being in use, screen,
 * charging and idle changes, failed doze entry and sleep prediction. It also declares one call to
 * upload the collected statistics, and consecutive integer type codes from 1 to 10 for these
 * events.
 */
package com.coloros.powermanager.smartdoze;

public interface IStatistic {
    public static final int STATISTIC_TYPE_UPLOAD_DATA = 1;
    public static final int STATISTIC_TYPE_PHONE_IN_USE = 2;
    public static final int STATISTIC_TYPE_ENTER_IDLE = 3;
    public static final int STATISTIC_TYPE_EXIT_IDLE = 4;
    public static final int STATISTIC_TYPE_ENTER_IDLE_FAIL = 5;
    public static final int STATISTIC_TYPE_ENTER_CHARGING = 6;
    public static final int STATISTIC_TYPE_EXIT_CHARGING = 7;
    public static final int STATISTIC_TYPE_SCREEN_OFF = 8;
    public static final int STATISTIC_TYPE_SCREEN_ON = 9;
    public static final int STATISTIC_TYPE_SLEEP_PRIDICT = 10;

    void onPhoneInUse(String packageName);

    void onDeviceIdle();

    void onDeviceExitIdle();

    void onCharging();

    void onExitCharging();

    void onEnterDozeFail();

    void onScreenOn();

    void onScreenOff();

    void onSmartDozeSet();

    void onSleepPredict(boolean longSleep);

    void upLoadStatitic(boolean hasTrainData);
}
