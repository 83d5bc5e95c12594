/*
 * Runs the abnormal-app monitor's main loop. start() launches the service, and onCreate builds a
 * main-looper AbnormalHandler and a background HandlerThread, gives the handler and this service
 * to the helper singletons, and listens for package replace and remove broadcasts. The helpers
 * post numbered messages that AbnormalHandler handles on the main thread. Server lookups run on
 * the background thread and post their answer back to the main thread, where a pending timeout
 * message decides whether the answer is still wanted. Every warning or prompt ends in showPrompt,
 * which shows a toast, an overlay dialog or a notification.
 */
package com.coloros.abnormalmanager;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.coloros.oppoguardelf.R;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

/**
 * Owns the abnormal-app monitor: wires its parts at creation, handles their messages and shows
 * the warnings and prompts they ask for.
 */
public class AbnormalManagerService extends Service {
    private static final String TAG = "AbnormalAppMonitor_Service";
    /**
     * Where clause with a single bound argument; every query here passes a one-element array
     * holding the package name.
     */
    private static final String SELECTION = "pkg=?";
    /**
     * The channel is created just before each notification is posted; creating it again with the
     * same id updates the existing channel rather than adding one.
     */
    private static final String CHANNEL_ID = "abnormal_monitor";
    /** An upgraded app is checked with the app-update server at most this many times. */
    private static final int APP_UPDATE_CHECK_TIMES = 3;

    /**
     * AbnormalHandler on the main looper. Dialogs, row writes made from messages, and the
     * test-and-clear of timeout markers all run on this one thread, so they cannot interleave.
     */
    private Handler mHandler;
    /**
     * Runs the blocking server requests so the main thread is not held while waiting; quit in
     * onDestroy.
     */
    private HandlerThread mServerThread;
    private Handler mServerHandler;
    /**
     * The last two distinct foreground packages, kept by setLaunchAppPkg; a repeated report of the
     * same package does not move them.
     */
    private String mPrePkg;
    private String mNextPkg;
    /**
     * Latest reported foreground package, even when repeated; showStoredIssue compares against it
     * to skip apps the user has already left.
     */
    private String mLaunchAppPkg;

    /**
     * Registered without a handler, so onReceive runs on the main thread.
     */
    private final BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Uri data = intent.getData();
            // Package broadcasts carry a URI of the form package:<name>, and its scheme-specific
            // part is the name.
            String pkgName = data == null ? null : data.getSchemeSpecificPart();
            if (TextUtils.isEmpty(pkgName)) {
                return;
            }
            // A replace records the upgrade at once. A remove that is part of an update carries
            // EXTRA_REPLACING, so the app's rows are kept; only a real uninstall deletes them,
            // through MSG_REMOVE_APP with no delay.
            if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
                recordAppUpgrade(pkgName);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())
                    && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                Bundle bundle = new Bundle();
                bundle.putString(ConstUtil.BUNDLE_KEY_PKG, pkgName);
                sendMessage(ConstUtil.MSG_REMOVE_APP, bundle, 0L);
            }
        }
    };

    /** The app's start: starts this service. */
    public static void start(Context context) {
        context.startService(new Intent(context, AbnormalManagerService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler and the server thread are created before the singletons are wired, because
        // the handler is handed to them straight away.
        mHandler = new AbnormalHandler(Looper.getMainLooper());
        mServerThread = new HandlerThread("AbnormalAppMonitor_server");
        mServerThread.start();
        mServerHandler = new Handler(mServerThread.getLooper());

        // Messages the helpers send later land in AbnormalHandler. FileListener gets its handler
        // and this service before its initData runs.
        AbnormalManager.getInstance().init(this);
        AbnormalManager.getInstance().setHandler(mHandler);
        AbnormalManager.getInstance().setAbnormalManagerService(this);
        FileUtil.getInstance().initData(this);
        FileListener.getInstance().setHandler(mHandler);
        FileListener.getInstance().setAbnormalManagerService(this);
        FileListener.getInstance().initData();
        StatisticsManager.getInstance().init(this);
        PermissionSettingUtil.getInstance().initData(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI, and a filter with no data scheme would not
        // match them.
        filter.addDataScheme("package");
        registerReceiver(mPackageReceiver, filter);
        UtilsLog.d(TAG, "created, module enable=" + FileUtil.getInstance().getMoudeEnable());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after killing it; onCreate then rebuilds the
        // handlers, the helper wiring and the receiver. The start intent itself carries nothing
        // used here.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mPackageReceiver);
        FileListener.getInstance().stopWatching();
        // quitSafely lets server tasks that are already due finish, then stops the thread's
        // looper.
        mServerThread.quitSafely();
        super.onDestroy();
    }

    /**
     * Entry point for the helpers: the Bundle travels as the message data, and the delay is in
     * milliseconds, 0 for immediate.
     */
    public void sendMessage(int what, Bundle data, long delay) {
        Message msg = mHandler.obtainMessage(what);
        msg.setData(data);
        mHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * A foreground switch reported by the framework: the app that was in front becomes the
     * previous one.
     */
    public void setLaunchAppPkg(String pkgName) {
        // pkgName must not be null, since equals is called on it. Example: reports A, B, B, C
        // leave prePkg=A and nextPkg=B after the second B, then prePkg=B and nextPkg=C.
        if (!pkgName.equals(mNextPkg)) {
            mPrePkg = mNextPkg;
            mNextPkg = pkgName;
        }
        mLaunchAppPkg = pkgName;
    }

    public String getLaunchAppPkg() {
        return mLaunchAppPkg;
    }

    public String getPrePkg() {
        return mPrePkg;
    }

    public String getNextPkg() {
        return mNextPkg;
    }

    public void forceStopApp(String pkgName) {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        am.forceStopPackage(pkgName);
    }

    /**
     * The appupdate row of an app that was upgraded and has not yet been checked with the server
     * APP_UPDATE_CHECK_TIMES times, else null.
     */
    public AbnormalInfo isAppUpgrade(String pkgName) {
        // Returns null when the update check is switched off, when the app has no appupdate row,
        // or when its count has reached 3. Example: a row with count 2 is returned; its answer
        // raises the count to 3, so the next call returns null.
        if (!FileUtil.getInstance().getAppUpdateEnble()) {
            return null;
        }
        AbnormalInfo appInfo = AbnormalManager.getInstance().queryAppUpdateInfo(SELECTION,
                new String[]{pkgName});
        if (appInfo == null || appInfo.getCount() >= APP_UPDATE_CHECK_TIMES) {
            return null;
        }
        return appInfo;
    }

    /**
     * Asks the app-update server about the app on the server thread; the answer is taken on the
     * main thread unless MSG_APP_UPDATE_CONNECT_SERVER_TIMEOUT came first.
     */
    public void handleAppUpdateConnectServer(final String pkgName, final AbnormalInfo appInfo) {
        if (appInfo == null) {
            return;
        }
        // The pending timeout message, carrying pkgName, serves as a still-waiting marker. The
        // same pkgName object is used to post it, test it and remove it.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(
                ConstUtil.MSG_APP_UPDATE_CONNECT_SERVER_TIMEOUT, pkgName),
                ConstUtil.MSG_DELAY_SERVER_TIMEOUT);
        mServerHandler.post(new Runnable() {
            @Override
            public void run() {
                // The request sends the row's stored version code and apk md5, not freshly read
                // values.
                final String result = ConnectRemoteServer.getInstance().getStringForServer(
                        AbnormalManagerService.this, ConnectRemoteServer.TYPE_APP_UPDATE, pkgName,
                        String.valueOf(appInfo.getVCode()), appInfo.getAppMd5());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the timeout has already fired, the marker is gone and the answer is
                        // dropped. Otherwise the marker is removed first, so the timeout message
                        // is not handled later.
                        if (!mHandler.hasMessages(ConstUtil.MSG_APP_UPDATE_CONNECT_SERVER_TIMEOUT,
                                pkgName)) {
                            UtilsLog.d(TAG, "app update answer after timeout: " + pkgName);
                            return;
                        }
                        mHandler.removeMessages(ConstUtil.MSG_APP_UPDATE_CONNECT_SERVER_TIMEOUT,
                                pkgName);
                        handleAppUpdateResult(pkgName, appInfo, result);
                    }
                });
            }
        });
    }

    /**
     * MSG_CONNECT_SERVER: asks the app-issue server about the app on the server thread. An answer
     * taken before MSG_CONNECT_SERVER_TIMEOUT is stored as already confirmed and its issue warned
     * (MSG_ABNORMAL_DB); a late one is dropped.
     */
    private void handleConnectServer(final String pkgName) {
        // An app that cannot be looked up ends here, before any timeout marker is posted.
        final ApplicationInfo appInfo = AbnormalManager.getInstance().getAppInfo(pkgName);
        if (appInfo == null) {
            return;
        }
        mHandler.sendMessageDelayed(mHandler.obtainMessage(
                ConstUtil.MSG_CONNECT_SERVER_TIMEOUT, pkgName), ConstUtil.MSG_DELAY_SERVER_TIMEOUT);
        mServerHandler.post(new Runnable() {
            @Override
            public void run() {
                // Unlike the update check, this uses the installed version code and the md5
                // computed now from the apk.
                final String result = ConnectRemoteServer.getInstance().getStringForServer(
                        AbnormalManagerService.this, ConnectRemoteServer.TYPE_APP_ISSUE, pkgName,
                        String.valueOf(appInfo.versionCode), getApkMd5(appInfo));
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mHandler.hasMessages(ConstUtil.MSG_CONNECT_SERVER_TIMEOUT, pkgName)) {
                            UtilsLog.d(TAG, "app issue answer after timeout: " + pkgName);
                            return;
                        }
                        mHandler.removeMessages(ConstUtil.MSG_CONNECT_SERVER_TIMEOUT, pkgName);
                        // An empty answer stores nothing, but its timeout marker has already been
                        // cleared.
                        if (TextUtils.isEmpty(result)) {
                            return;
                        }
                        AbnormalManager.getInstance().insertAbnormalAppInfo(pkgName, result, false);
                        // The issue is scheduled only when parseJson yields a non-empty result;
                        // MSG_ABNORMAL_DB then delays the check by getDialogCheckTime.
                        if (!AbnormalManager.getInstance().parseJson(pkgName, result).isEmpty()) {
                            mHandler.obtainMessage(ConstUtil.MSG_ABNORMAL_DB, pkgName).sendToTarget();
                        }
                    }
                });
            }
        });
    }

    public void showDialogFromCrash(String title, String content, String positive,
            String negative, final String pkgName, int dialogType) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The positive button opens the app's system details screen.
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                // Service context, not an Activity.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", pkgName, null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        };
        showPrompt(title, content, positive, negative, listener, dialogType);
    }

    /** Stores the upgraded app's new version and apk md5 as a fresh appupdate row. */
    private void recordAppUpgrade(String pkgName) {
        ApplicationInfo appInfo = AbnormalManager.getInstance().getAppInfo(pkgName);
        if (appInfo == null) {
            return;
        }
        // The row is reset to count 0, zero times and flag 0, so each upgrade restarts the
        // up-to-three server checks for the new version and md5.
        AbnormalInfo updateInfo = new AbnormalInfo(pkgName, 0, 0L, 0L, 0L, appInfo.versionCode,
                getApkMd5(appInfo), 0);
        // Inserts when the app has no row yet and updates otherwise, so one row is kept per
        // package.
        if (AbnormalManager.getInstance().queryAppUpdateInfo(SELECTION, new String[]{pkgName}) == null) {
            AbnormalManager.getInstance().insertAppUpdateInfo(updateInfo);
        } else {
            AbnormalManager.getInstance().updateAppUpdateInfo(updateInfo);
        }
    }

    /** The md5 of the app's apk, "" when it has none. */
    private String getApkMd5(ApplicationInfo appInfo) {
        // A missing sourceDir or a failed hash both become "", so the md5 passed to the row and
        // the server is never null.
        String md5 = appInfo.sourceDir == null ? null
                : FileUtil.getInstance().getFileMd5(new File(appInfo.sourceDir));
        return md5 == null ? "" : md5;
    }

    /**
     * Counts the check in the app's row, keeps its time in the first free of the three time
     * columns, and prompts when the server knows a newer version than the installed one.
     */
    private void handleAppUpdateResult(String pkgName, AbnormalInfo appInfo, String result) {
        long newVCode = 0;
        String marketPkg = null;
        // A null, empty or unreadable answer is caught here and leaves newVCode at 0, which is
        // never newer, so nothing is shown.
        try {
            JSONObject answer = new JSONObject(result);
            newVCode = answer.optLong("vCode", 0);
            marketPkg = answer.optString("market", null);
        } catch (Exception e) {
            UtilsLog.d(TAG, "app update answer unreadable: " + pkgName);
        }
        // Example: installed vCode 100 and answer vCode 105 give newer=true, flag 1 and the update
        // dialog; an answer of 100 gives flag 0 and no dialog.
        boolean newer = newVCode > appInfo.getVCode();
        long now = System.currentTimeMillis();
        // The check number picks the time column: count 1 stamps the first time, 2 the second, 3
        // the third, and the other two columns keep their stored values.
        int count = appInfo.getCount() + 1;
        AbnormalManager.getInstance().updateAppUpdateInfo(new AbnormalInfo(pkgName, count,
                count == 1 ? now : appInfo.getFirstTime(),
                count == 2 ? now : appInfo.getSecondTime(),
                count == 3 ? now : appInfo.getThirdTime(),
                appInfo.getVCode(), appInfo.getAppMd5(), newer ? 1 : 0));
        if (newer) {
            showAppUpdateDialog(pkgName, marketPkg);
        }
    }

    private void showAppUpdateDialog(final String pkgName, final String marketPkg) {
        // The text list is read by position: 0 title, 1 message, 2 positive, 3 negative. Fewer
        // than four entries, or an unknown label, shows nothing.
        String label = AbnormalManager.getInstance().getAppLabel(
                AbnormalManager.getInstance().getAppInfo(pkgName));
        List<String> texts = FileUtil.getInstance().getAppUpdateDialogText(label);
        if (label == null || texts == null || texts.size() < 4) {
            return;
        }
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The positive button opens the market for the app and reports the click with the
                // market package taken from the answer, which may be null.
                ConnectRemoteServer.getInstance().jumpMartet(AbnormalManagerService.this, pkgName,
                        false);
                StatisticsManager.getInstance().doUploadAppUpdate(pkgName, marketPkg);
            }
        };
        showPrompt(texts.get(0), texts.get(1), texts.get(2), texts.get(3), listener,
                ConstUtil.DIALOG_TYPE_DIALOG);
    }

    /** MSG_ABNORMAL_RUS: the startup warning, shown as the black list entry's dialog type says. */
    private void showAbnormalWarning(String pkgName, String content) {
        // The warning needs the installed version to match a black list entry and the content to
        // be non-empty. It has the app label as title and a single OK button with no listener.
        ApplicationInfo appInfo = AbnormalManager.getInstance().getAppInfo(pkgName);
        ParseXmlInfo abnormalApp = appInfo == null ? null
                : FileUtil.getInstance().isAbnormalApp(pkgName, appInfo.versionCode);
        if (abnormalApp == null || TextUtils.isEmpty(content)) {
            return;
        }
        showPrompt(AbnormalManager.getInstance().getAppLabel(appInfo), content,
                getString(android.R.string.ok), null, null, abnormalApp.getDialogType());
        StatisticsManager.getInstance().doUploadMonitorRUS(pkgName, abnormalApp.getDialogType());
    }

    /**
     * MSG_DIALOG_CHECK: the stored issue of an app that is still the launched one, as the normal
     * dialog type says. The row is then marked shown, so that it is warned once.
     */
    private void showStoredIssue(String pkgName) {
        // Runs after the delay set by MSG_ABNORMAL_DB. It is skipped if another app is now in
        // front, if no row exists, or if the row's type is 0.
        AbnormalInfo abnormalInfo = AbnormalManager.getInstance().queryAbnormalAppInfo(SELECTION,
                new String[]{pkgName});
        if (!pkgName.equals(mLaunchAppPkg) || abnormalInfo == null || abnormalInfo.getType() == 0) {
            return;
        }
        int dialogType = FileUtil.getInstance().getDialogNormalType();
        showPrompt(abnormalInfo.getTitle(), abnormalInfo.getDesc(), getString(android.R.string.ok),
                null, null, dialogType);
        StatisticsManager.getInstance().doUploadMonitorServerType(pkgName, abnormalInfo.getType(),
                dialogType);
        AbnormalManager.getInstance().updateAbnormalAppInfo(abnormalInfo);
    }

    /**
     * MSG_JAVA_CRASH: the prompt of the black list's crash or permission entry that matches.
     */
    private void handleJavaCrash(String pkgName, String cls, String msg, String trace) {
        // Matching uses the message and a text built as "cls: msg\ntrace"; for cls X, msg m and
        // trace t it is "X: m\nt".
        ParseXmlInfo info = FileUtil.getInstance().getCrashMsg(pkgName, msg,
                cls + ": " + msg + "\n" + trace);
        // Only crash and permission entries lead to a prompt; any other tag, or no match, is
        // ignored.
        if (info == null || !(ConstUtil.XML_TAG_CRASH.equals(info.getTagName())
                || ConstUtil.XML_TAG_PERMISSION.equals(info.getTagName()))) {
            return;
        }
        String label = AbnormalManager.getInstance().getAppLabel(
                AbnormalManager.getInstance().getAppInfo(pkgName));
        // Entries are read by position, 0 title, 1 message, 2 positive, 3 negative, so fewer than
        // four shows nothing.
        List<String> texts = FileUtil.getInstance().parseText(label, info.getDialogText());
        if (label == null || texts.size() < 4) {
            return;
        }
        if (ConstUtil.XML_TAG_PERMISSION.equals(info.getTagName())) {
            showPermissionPrompt(pkgName, label, info, texts);
            return;
        }
        // A plain crash entry uses the global crash dialog type, while a permission entry uses its
        // own entry's type.
        showDialogFromCrash(texts.get(0), texts.get(1), texts.get(2), texts.get(3), pkgName,
                FileUtil.getInstance().getDialogCrashType());
    }

    /**
     * A crash on a permission (the entry's key) that the app asks for. When the entry's category
     * is a protected type the app is kept from, the privacy text offers to lift that protection;
     * otherwise the entry's prompt leads to the app's settings.
     */
    private void showPermissionPrompt(final String pkgName, String label, ParseXmlInfo info,
            List<String> texts) {
        PackageInfo packageInfo = AbnormalManager.getInstance().getPackageInfo(pkgName);
        final String permission = info.getTagKey();
        // Nothing is shown unless the installed package lists the permission among those it
        // requests.
        if (packageInfo == null || !AbnormalManager.getInstance().isExistPermission(
                packageInfo.requestedPermissions, permission)) {
            return;
        }
        final String privacyType = PermissionSettingUtil.getInstance().getPrivacyType(
                info.getCategory());
        if (privacyType != null
                && PermissionSettingUtil.getInstance().getPrivacyProtectApps(pkgName, privacyType)) {
            // The privacy list needs five entries: entry 4 is the title, 1 to 3 are the message
            // and buttons, and texts.get(0) is passed in to build them.
            List<String> privacyTexts = FileUtil.getInstance().getPermissionPrivacyDialogText(label,
                    texts.get(0));
            if (privacyTexts.size() < 5) {
                return;
            }
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Accepting turns off the protection of that privacy type for this app only.
                    PermissionSettingUtil.getInstance().setPrivacyProtect(pkgName, privacyType,
                            false);
                }
            };
            showPrompt(privacyTexts.get(4), privacyTexts.get(1), privacyTexts.get(2),
                    privacyTexts.get(3), listener, info.getDialogType());
            StatisticsManager.getInstance().doUploadMonitorPermission(pkgName, permission,
                    privacyType, info.getDialogType());
            return;
        }
        showDialogFromCrash(texts.get(0), texts.get(1), texts.get(2), texts.get(3), pkgName,
                info.getDialogType());
        StatisticsManager.getInstance().doUploadMonitorPermission(pkgName, permission,
                info.getDialogType());
    }

    /** Shows a prompt as a toast, a dialog or a notification (ConstUtil.DIALOG_TYPE_*). */
    private void showPrompt(String title, String content, String positive, String negative,
            DialogInterface.OnClickListener positiveListener, int dialogType) {
        // Types other than the three handled here show nothing. A toast shows only the content.
        if (dialogType == ConstUtil.DIALOG_TYPE_TOAST) {
            Toast.makeText(this, content, Toast.LENGTH_LONG).show();
        } else if (dialogType == ConstUtil.DIALOG_TYPE_DIALOG) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(content)
                    .setPositiveButton(positive, positiveListener);
            // Without a negative text there is a single button; with one, the negative button has
            // no listener and only dismisses.
            if (negative != null) {
                builder.setNegativeButton(negative, null);
            }
            AlertDialog dialog = builder.create();
            // A Service has no activity window, so the dialog is raised as an application overlay,
            // which needs the overlay permission.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            dialog.show();
        } else if (dialogType == ConstUtil.DIALOG_TYPE_NOTIFICATION) {
            NotificationManager nm = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.abnormal_channel_name), NotificationManager.IMPORTANCE_HIGH));
            Notification notification = new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_warning)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSubText(FileUtil.getInstance().getNotificationSubText())
                    .setAutoCancel(true)
                    .build();
            // A fixed notification id, so a new prompt replaces the previous one instead of
            // stacking.
            nm.notify(ConstUtil.NOTIFICATION_ID_SHOW_PUSH, notification);
        }
    }

    /**
     * Dispatches every message on the main looper: data from the Bundle for messages sent through
     * sendMessage, and from msg.obj for the server and dialog-check flow.
     */
    private class AbnormalHandler extends Handler {
        AbnormalHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            switch (msg.what) {
                case ConstUtil.MSG_UPDATE_ROM_BLACK_FILE:
                    FileUtil.getInstance().readRomBlackFile();
                    UtilsLog.d(TAG, "black list reloaded, enable="
                            + FileUtil.getInstance().getMoudeEnable());
                    break;
                case ConstUtil.MSG_ABNORMAL_RUS:
                    showAbnormalWarning(data.getString(ConstUtil.BUNDLE_KEY_PKG),
                            data.getString(ConstUtil.BUNDLE_DIALOG_CONTENT));
                    break;
                case ConstUtil.MSG_JAVA_CRASH:
                    handleJavaCrash(data.getString(ConstUtil.BUNDLE_KEY_PKG),
                            data.getString(ConstUtil.BUNDLE_KEY_CLS),
                            data.getString(ConstUtil.BUNDLE_KEY_MSG),
                            data.getString(ConstUtil.BUNDLE_KEY_TRACE));
                    break;
                // Uninstall deletes both the abnormal row and the appupdate row of the package.
                case ConstUtil.MSG_REMOVE_APP:
                    AbnormalManager.getInstance().deleteAbnormalAppInfo(
                            data.getString(ConstUtil.BUNDLE_KEY_PKG));
                    AbnormalManager.getInstance().deleteAppUpdateInfo(
                            data.getString(ConstUtil.BUNDLE_KEY_PKG));
                    break;
                case ConstUtil.MSG_ABNORMAL_MONITOR:
                    AbnormalManager.getInstance().monitorAbnormalApp(
                            data.getString(ConstUtil.BUNDLE_KEY_PKG));
                    break;
                case ConstUtil.MSG_CONNECT_SERVER:
                    handleConnectServer((String) msg.obj);
                    break;
                case ConstUtil.MSG_ABNORMAL_DB:
                    // The package in msg.obj is carried over, so the stored issue is shown only if
                    // the app is still in front when the delay ends.
                    sendMessageDelayed(obtainMessage(ConstUtil.MSG_DIALOG_CHECK, msg.obj),
                            FileUtil.getInstance().getDialogCheckTime());
                    break;
                case ConstUtil.MSG_DIALOG_CHECK:
                    showStoredIssue((String) msg.obj);
                    break;
                // Timeouts are only logged; the fact that they are still pending is what the
                // server callbacks test.
                case ConstUtil.MSG_CONNECT_SERVER_TIMEOUT:
                    UtilsLog.d(TAG, "app issue server timeout: " + msg.obj);
                    break;
                case ConstUtil.MSG_APP_UPDATE_CONNECT_SERVER_TIMEOUT:
                    UtilsLog.d(TAG, "app update server timeout: " + msg.obj);
                    break;
                default:
                    break;
            }
        }
    }
}
