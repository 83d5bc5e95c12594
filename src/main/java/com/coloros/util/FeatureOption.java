/*
 * Reads device capabilities once into static booleans so the rest of the app can query them
 * cheaply. init(Context) fills them from PackageManager system features, system properties, Hypnus
 * state strings and whether a package is installed, then logs the results. The getters return
 * those cached values. Before init runs they return the field defaults, all false except
 * sFeatureMemoryUnitThousand. A few getters combine flags (isFeatureThermalModid,
 * isFeatureRMBenchMode) or reuse the brand flag (canRemoveBySlide, isAutoOffSwitchOpen), and
 * isSystemUser is evaluated on every call.
 */
package com.coloros.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.Log;

import com.color.compat.hypnus.HypnusManagerNative;
import com.color.util.UnSupportedApiVersionException;
import com.oppo.hypnus.HypnusManager;

public class FeatureOption {
    private static final String TAG = "OppoGuardElf";
    private static boolean sAppDisableSupport = false;
    private static boolean sFeatureBMModeSupport = false;
    private static boolean sFeatureCabcEnabled = false;
    private static boolean sFeatureChargeProtection = false;
    private static boolean sFeatureChargeProtectionSupport = false;
    private static boolean sFeatureCmccStrategyVersion = false;
    private static boolean sFeatureCnGoogle = false;
    private static boolean sFeatureDarkModeSupport = false;
    private static boolean sFeatureDisableDeepSleep = false;
    private static boolean sFeatureDisableHighPerformance = false;
    private static boolean sFeatureDisablePowerSave = false;
    private static boolean sFeatureDisableSuperPowersave = false;
    private static boolean sFeatureEdgeGesture = false;
    private static boolean sFeatureExpRom = false;
    private static boolean sFeatureHideApp = false;
    private static boolean sFeatureHypnus = false;
    /**
     * Defaults to true, and init sets it to the opposite of the "oppo.memory.unit.in.poweroften"
     * feature, so it stays true when that feature is absent.
     */
    private static boolean sFeatureMemoryUnitThousand = true;
    private static boolean sFeatureRealMeBenchMarkMode = false;
    private static boolean sFeatureRealMeBenchMarkModeV2 = false;
    private static boolean sFeatureRealmeFreezeSupport = false;
    private static boolean sFeatureScreenDimming = false;
    private static boolean sFeatureThermalDiff = false;
    private static boolean sFeatureThermalModid = false;
    private static boolean sFeatureThermalModidEu = false;
    private static boolean sFeatureTolerance = false;
    private static boolean sFeatureWirelessChargSupport = false;
    private static boolean sGetTempFromMotherboard = false;
    private static boolean sHaveOppoguarelfFeature = false;
    private static boolean sInteractiveVersion = false;
    private static boolean sOppoBusinessCustom = false;
    private static boolean sRealmeDevice = false;
    private static boolean sSetTempThresholdForNewStrategy = false;

    /**
     * Must run before the getters are used. Order matters here: sFeatureExpRom is set before
     * setFeatureBMModeSupport reads it. sInteractiveVersion, sFeatureBMModeSupport and
     * sFeatureRealMeBenchMarkModeV2 are only ever set to true, so calling init again never clears
     * them.
     */
    public static void init(Context context) {
        PackageManager packageManager = context.getPackageManager();
        sOppoBusinessCustom = packageManager.hasSystemFeature("oppo.business.custom");
        sHaveOppoguarelfFeature = packageManager.hasSystemFeature("oppo.guard.elf.support");
        sFeatureCmccStrategyVersion = packageManager.hasSystemFeature("oppo.system.cmcc.powersave");
        sFeatureExpRom = packageManager.hasSystemFeature("oppo.version.exp");
        sAppDisableSupport = packageManager.hasSystemFeature("oppo.appdisable.support");
        sFeatureHideApp = packageManager.hasSystemFeature("oppo.customize.function.hide_app");
        sFeatureEdgeGesture = packageManager.hasSystemFeature("oppo.common.support.edge.gesture");
        sFeatureDisablePowerSave = packageManager.hasSystemFeature("oppo.disable.power.save");
        sFeatureScreenDimming = packageManager.hasSystemFeature("oppo.multibits.dimming.support");
        sFeatureCabcEnabled = packageManager.hasSystemFeature("cabc.level.dynamic.enable");
        // Creates a HypnusManager and asks for its high-performance state during init.
        sFeatureHypnus = isHypnusSupported();
        sFeatureDisableHighPerformance = packageManager.hasSystemFeature("oppo.disable.high.performance.mode");
        sFeatureCnGoogle = packageManager.hasSystemFeature("cn.google.services");
        // Negated: true means the "poweroften" memory-unit feature is absent.
        sFeatureMemoryUnitThousand = !packageManager.hasSystemFeature("oppo.memory.unit.in.poweroften");
        sFeatureRealMeBenchMarkMode = packageManager.hasSystemFeature("realme.hypnus.perf.benchmark.support");
        // Sets the V2 flag from the Hypnus bench-mode state rather than from a system feature.
        setFeatureRMBenchModeSupportV2();
        sFeatureTolerance = packageManager.hasSystemFeature("oppo.feature.thermal.tolerance");
        sFeatureThermalDiff = packageManager.hasSystemFeature("oppo.feature.thermal.diff");
        sFeatureThermalModid = packageManager.hasSystemFeature("oppo.feature.thermal.modid");
        sFeatureThermalModidEu = packageManager.hasSystemFeature("oppo.feature.thermal.modid.eu");
        sSetTempThresholdForNewStrategy = packageManager.hasSystemFeature("coloros.customize.guardelf.distinguish_env_temp");
        sFeatureWirelessChargSupport = packageManager.hasSystemFeature("oppo.power.onwirelesscharger.support");
        String displayId = SystemProperties.get("ro.build.display.id", null);
        // Needs "ROM" together with either "Beta" or "Alpha" in the display id. A value containing
        // "ROM" and "Alpha" sets the flag, one with only "Beta" does not, and a missing property
        // (null) leaves it false.
        if (displayId != null && displayId.contains("ROM") && (displayId.contains("Beta") || displayId.contains("Alpha"))) {
            sInteractiveVersion = true;
        }
        // Case-insensitive match on the sub-brand property; a missing property gives "" and so
        // false.
        sRealmeDevice = "realme".equalsIgnoreCase(SystemProperties.get("ro.product.brand.sub", ""));
        sFeatureRealmeFreezeSupport = packageManager.hasSystemFeature("com.realme.freeze.support");
        sFeatureDisableSuperPowersave = packageManager.hasSystemFeature("oppo.superpowersave.disable");
        setFeatureBMModeSupport();
        sGetTempFromMotherboard = packageManager.hasSystemFeature("coloros.customize.guardelf.get_quiet_therm");
        sFeatureChargeProtection = packageManager.hasSystemFeature("oppo.chargeprotection.disable");
        sFeatureChargeProtectionSupport = packageManager.hasSystemFeature("oppo.power.chargeprotection.support");
        sFeatureDisableDeepSleep = packageManager.hasSystemFeature("coloros.customize.guardelf.disable_deep_sleep");
        // Dark-mode support is decided by whether a specific package is installed, not by a system
        // feature.
        sFeatureDarkModeSupport = eyeprotectAppAvailable(packageManager);
        Log.d(TAG, "OPPO_BUSINESS_CUSTOM=" + sOppoBusinessCustom + ", HAVE_OPPOGUARELF_FEATURE=" + sHaveOppoguarelfFeature + ", FEATURE_CMCC_STRATEGY_VERSION=" + sFeatureCmccStrategyVersion + ", FEATURE_EXP_ROM=" + sFeatureExpRom + ", hide=" + sFeatureHideApp + ", sRealmeDevice=" + sRealmeDevice + ", featureDisablePowerSave=" + sFeatureDisablePowerSave + ", interactiveVersion=" + sInteractiveVersion + ", hypnus supported= " + sFeatureHypnus + ", featureCabcEnabled= " + sFeatureCabcEnabled + ", featureScreenDimming= " + sFeatureScreenDimming + ", FeatureTolerance=" + sFeatureTolerance + ", FeatureDiff=" + sFeatureThermalDiff + ", FeatureModid=" + sFeatureThermalModid + ", FeatureModidEu=" + sFeatureThermalModidEu + ", sSetTempThresholdForNewStrategy " + sSetTempThresholdForNewStrategy + ", featureWirelessChargSupport= " + sFeatureWirelessChargSupport + ", sGetTempFromMotherboard= " + sGetTempFromMotherboard + ", sFeatureDisableSuperPowersave= " + sFeatureDisableSuperPowersave + ", sFeatureChargeProtection= " + sFeatureChargeProtection + ", sFeatureDisableDeepSleep= " + sFeatureDisableDeepSleep + ", sFeatureDarkModeSupport= " + sFeatureDarkModeSupport + ", version=" + displayId);
    }

    public static boolean isBusinessCustom() {
        return sOppoBusinessCustom;
    }

    public static boolean isOppoguardelfFeatureEnabled() {
        return sHaveOppoguarelfFeature;
    }

    public static boolean isFeatureCmccStrategyVersion() {
        return sFeatureCmccStrategyVersion;
    }

    public static boolean isExpRom() {
        return sFeatureExpRom;
    }

    public static boolean isAppDisableSupport() {
        return sAppDisableSupport;
    }

    public static boolean isFeatureHideApp() {
        return sFeatureHideApp;
    }

    public static boolean isFeatureEdgeGesture() {
        return sFeatureEdgeGesture;
    }

    public static boolean isFeaturePowerSaveDisabled() {
        return sFeatureDisablePowerSave;
    }

    public static boolean isInteractiveVersion() {
        return sInteractiveVersion;
    }

    public static boolean isFeatureScreenDimming() {
        return sFeatureScreenDimming;
    }

    public static boolean isFeatureCabcEnabled() {
        return sFeatureCabcEnabled;
    }

    public static boolean isFeatureTolerance() {
        return sFeatureTolerance;
    }

    public static boolean isFeatureThermalDiff() {
        return sFeatureThermalDiff;
    }

    public static boolean isFeatureThermalModid() {
        // Non-realme devices return the modid flag as is. Realme devices return it only when the
        // modid.eu feature is also present; for example, a realme device with modid but without
        // modid.eu gets false.
        if (!isRealmeDevice()) {
            return sFeatureThermalModid;
        }
        if (sFeatureThermalModidEu) {
            return sFeatureThermalModid;
        }
        return false;
    }

    public static boolean isFeatureHypnusSupported() {
        return sFeatureHypnus;
    }

    public static boolean isSystemUser() {
        // Not cached: compares the calling process's user id with 0 on each call.
        return UserHandle.myUserId() == 0;
    }

    public static boolean isFeatureDisableHighPerformance() {
        return sFeatureDisableHighPerformance;
    }

    public static boolean isSetTempThresholdForNewStrategy() {
        return sSetTempThresholdForNewStrategy;
    }

    private static boolean isHypnusSupported() {
        // Only the exact string "supported:1" counts; any other reply, including null, gives false
        // and is logged.
        String hypnusState = new HypnusManager().hypnusGetHighPerfModeState();
        if ("supported:1".equals(hypnusState)) {
            return true;
        }
        Log.d(TAG, "Hypnus return: " + hypnusState + " Expected: supported:1");
        return false;
    }

    private static void setFeatureBMModeSupport() {
        String hypnusState = "";
        try {
            // If the API version is unsupported, the exception is logged and the state stays "",
            // which then fails the check below.
            hypnusState = new HypnusManagerNative().hypnusGetBenchModeState();
        } catch (UnSupportedApiVersionException e) {
            OppoLog.e(TAG, e.toString());
        }
        // Needs state "supported:1", and either a non-export ROM or ro.separate.soft equal to one
        // of the two listed values. An export ROM with any other value for that property stays
        // false.
        if (hypnusState != null && "supported:1".equals(hypnusState) && (!sFeatureExpRom || "19361".equals(SystemProperties.get("ro.separate.soft")) || "19362".equals(SystemProperties.get("ro.separate.soft")))) {
            sFeatureBMModeSupport = true;
        }
        Log.d(TAG, "Hypnus return: " + hypnusState);
    }

    public static boolean issFeatureCnGoogle() {
        return sFeatureCnGoogle;
    }

    public static boolean isFeatureMemUnitThousandSupported() {
        return sFeatureMemoryUnitThousand;
    }

    public static boolean isFeatureRMBenchMode() {
        // True if either the system feature or the V2 Hypnus state was found.
        return sFeatureRealMeBenchMarkMode || sFeatureRealMeBenchMarkModeV2;
    }

    public static boolean isFeatureRMBenchModeV2() {
        return sFeatureRealMeBenchMarkModeV2;
    }

    private static void setFeatureRMBenchModeSupportV2() {
        String hypnusState = "";
        try {
            hypnusState = new HypnusManagerNative().hypnusGetBenchModeState();
        } catch (UnSupportedApiVersionException e) {
            OppoLog.e(TAG, e.toString());
        }
        // Needs "supported:3" from the same call that setFeatureBMModeSupport checks for
        // "supported:1", so one returned state can set at most one of the two flags.
        if (hypnusState != null && "supported:3".equals(hypnusState)) {
            sFeatureRealMeBenchMarkModeV2 = true;
        }
        Log.d(TAG, "Hypnus return: " + hypnusState);
    }

    public static boolean isRealmeDevice() {
        return sRealmeDevice;
    }

    public static boolean isFeatureRealmeFreezeSupported() {
        return sFeatureRealmeFreezeSupport;
    }

    public static boolean isFeatureWirelessChargSupport() {
        return sFeatureWirelessChargSupport;
    }

    public static boolean isFeatureBMModeSupport() {
        return sFeatureBMModeSupport;
    }

    public static boolean isGetTempFromMotherboard() {
        return sGetTempFromMotherboard;
    }

    /**
     * Mirrors the realme brand flag, as isAutoOffSwitchOpen does.
     */
    public static boolean canRemoveBySlide() {
        return sRealmeDevice;
    }

    public static boolean isAutoOffSwitchOpen() {
        return sRealmeDevice;
    }

    public static boolean isFeatureDisableChargePtotection() {
        return sFeatureChargeProtection;
    }

    public static boolean isFeatureSupportChargePtotection() {
        return sFeatureChargeProtectionSupport;
    }

    public static boolean isFeatureDisableSuperPowersave() {
        return sFeatureDisableSuperPowersave;
    }

    public static boolean isFeatureDisableDeepSleep() {
        return sFeatureDisableDeepSleep;
    }

    /**
     * True when package info for the package is found; a NameNotFoundException is logged and gives
     * false.
     */
    private static boolean eyeprotectAppAvailable(PackageManager pm) {
        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo("com.color.eyeprotect", 0);
        } catch (PackageManager.NameNotFoundException e) {
            OppoLog.e(TAG, "don't support darkmode");
            return false;
        }
        return packageInfo != null;
    }

    public static boolean isFeatureDarkModeSupport() {
        return sFeatureDarkModeSupport;
    }
}
