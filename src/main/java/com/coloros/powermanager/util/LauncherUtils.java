/*
 * Switches the device's default home screen between a power-save launcher activity and the unified
 * launcher activity, and switches it back later. replaceDefaultHome first records the current
 * default home, then disables the unified activity, enables the power-save one and makes the given
 * component the preferred home. recoveryDefaultHome reverses the enable and disable steps and
 * makes the recorded component the preferred home again. Both routes end in
 * setDefaultHomeByComponent, which rebuilds the home preference from the resolvable home
 * activities and then starts the home intent. Backup and restore go through the
 * SuperPowersaveUtils singleton.
 */
package com.coloros.powermanager.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.coloros.util.OppoLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 通过系统API去动态的切换化简桌面
 */
public class LauncherUtils {
    private static final String TAG = "LauncherUtils";

    /**
     * 智能化简桌面启动
     */
    public static final ComponentName POWERSAVEHOME_COMPONENT = new ComponentName("com.oppo.launcher"
            , "com.oppo.launcher.superPowerSave.SuperPowerSaveModeLauncher");

    /**
     * 统一桌面启动
     */
    public static final ComponentName UNIHOME_COMPONENT = new ComponentName("com.oppo.launcher"
            , "com.oppo.launcher.Launcher");

    /**
     * 替换成默认HOME桌面
     */
    public static void replaceDefaultHome(Context context, ComponentName componentName) {
        if (context == null || componentName == null) {
            OppoLog.d(TAG, "replaceDefaultHome context or ComponentName is null, return ");
            return;
        }

        // The current home is read before any component is toggled or any preference is replaced,
        // so the backup holds the home that was active before the switch.
        saveNowHome(context);

        // Disable goes before enable, and both go before the preference change, so the later home
        // query no longer offers the unified activity as a candidate.
        doDisableComponent(context, UNIHOME_COMPONENT);
        doEnableComponent(context, POWERSAVEHOME_COMPONENT);
        OppoLog.d(TAG, "replaceDefaultHome = " + componentName);
        setDefaultHomeByComponent(context, componentName);
    }

    /**
     * 保存当前默认HOME桌面
     */
    private static void saveNowHome(Context context) {
        ComponentName currentComponent = getDefaultHomeComponent(context);

        OppoLog.d(TAG, "saveNowHome = " + currentComponent);
        // With no default home, nothing is written and any earlier backup stays as it is.
        if (currentComponent == null) {
            OppoLog.e(TAG, "getDefaultHomeComponent is null !!");
            return;
        }

        SuperPowersaveUtils.getInstance(context)
                .saveBackupCurrentHomeComponentInfo(currentComponent.getPackageName(), currentComponent.getClassName());
    }

    /**
     * 获取当前默认HOME桌面
     */
    public static ComponentName getDefaultHomeComponent(Context context) {
        // The list is filled with candidates as a side effect but then dropped; only the returned
        // preferred component is used.
        List<ResolveInfo> homeActivities = new ArrayList<ResolveInfo>();
        return context.getPackageManager().getHomeActivities(homeActivities);
    }

    /**
     * 恢复保存的默认HOME
     */
    public static void recoveryDefaultHome(Context context) {
        if (context == null) {
            return;
        }

        String recoveryPackageName = SuperPowersaveUtils.getInstance(context).getBackupHomeComponentInfo().getPackageName();
        String recoveryActivityName = SuperPowersaveUtils.getInstance(context).getBackupHomeComponentInfo().getClassName();

        OppoLog.d(TAG, "recoveryDefaultHome packageName = " + recoveryPackageName + ",activityName = " + recoveryActivityName);

        // Undoes the component switch of replaceDefaultHome before the saved home is preferred.
        doEnableComponent(context, UNIHOME_COMPONENT);
        doDisableComponent(context, POWERSAVEHOME_COMPONENT);
        setDefaultHomeByComponent(context, new ComponentName(recoveryPackageName, recoveryActivityName));
    }

    /**
     * 通过ComponentName设置默认HOME桌面
     */
    private static void setDefaultHomeByComponent(Context context, ComponentName componentName) {
        if (context == null || componentName == null) {
            OppoLog.d(TAG, "setDefaultHomeByComponent context or ComponentName is null, return ");
            return;
        }
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setAction(Intent.ACTION_MAIN);
        // This runs after the enable and disable calls, so disabled activities are left out of
        // both the candidate array and the match search.
        List<ResolveInfo> resolves = pm.queryIntentActivities(intent, 0);
        if (resolves == null) {
            return;
        }
        int size = resolves.size();
        OppoLog.d(TAG, "homeActivities size = " + size);
        ComponentName[] activities = new ComponentName[size];
        // The value -1 marks that no resolved home activity belongs to the target package.
        int defaultMatch = -1;

        for (int i = 0; i < size; i++) {
            ResolveInfo resolveInfo = resolves.get(i);
            activities[i] = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
            OppoLog.d(TAG, "homeActivity packageName = " + resolveInfo.activityInfo.packageName
                    + ",activityName = " + resolveInfo.activityInfo.name);
            // Matching uses only the package, not the class. If two home activities share the
            // target package, the match value of the later one in the list wins.
            if (componentName.getPackageName().equals(resolveInfo.activityInfo.packageName)) {
                defaultMatch = resolveInfo.match;
            }
        }

        // If the target package has no home activity, the preference stays as it was and no home
        // intent is sent.
        if (defaultMatch == -1) {
            return;
        }

        OppoLog.d(TAG, "defaultMatch = " + defaultMatch);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MAIN);
        intentFilter.addCategory(Intent.CATEGORY_HOME);
        // CATEGORY_DEFAULT is added because home intents are resolved with the default category,
        // so a preference without it would not apply.
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        // The whole candidate array is passed as the set this preference covers, with
        // componentName as the chosen entry among them.
        pm.replacePreferredActivity(intentFilter, defaultMatch, activities, componentName);
        // Starting home right away makes the new preference visible without the user pressing the
        // key.
        pressHomeKey(context);
    }

    /**
     * 通过ComponentName来disable
     */
    public static void doDisableComponent(Context context, ComponentName componentName) {
        if (context == null || componentName == null) {
            OppoLog.d(TAG, "doDisableComponent context or ComponentName is null, return ");
            return;
        }

        OppoLog.d(TAG, "doDisableComponent: " + componentName);
        context.getPackageManager().setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * 通过ComponentName来enable
     */
    public static void doEnableComponent(Context context, ComponentName componentName) {
        if (context == null || componentName == null) {
            OppoLog.d(TAG, "doEnableComponent context or ComponentName is null, return ");
            return;
        }

        OppoLog.d(TAG, "doEnableComponent: " + componentName);
        context.getPackageManager().setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * 切换桌面之后发下按键事件
     */
    public static void pressHomeKey(Context context) {
        Intent launcher = new Intent(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK is needed because the context may not be an activity.
        launcher.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Any launch failure is only logged, so callers of the switch methods never see an
            // exception from this step.
            context.startActivity(launcher);
        } catch (Exception e) {
            OppoLog.w(TAG, "start launcherActivity Exception " + e);
        }
    }

}
