/*
 * Builds a list of report lines from one pass of the monitor inside an already started
 * Application. It finds the service intent the boot start recorded, writes the black list, and
 * starts the service from that intent. It then reports the loaded list, drives a startup call and
 * an install call, and records what each produced. The finally block destroys the service and
 * deletes the written files whether or not a step throws.
 */
package com.coloros.abnormalmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Not a test: the abnormal-app monitor's part of the start runner. It starts the service the boot
 * start asked for, with a ROM black list file written under /data for the run (and removed after),
 * hands the provider one startup call, and one install call whose stored issue is warned at the
 * app's next start.
 */
public final class AbnormalStartRun {
    private AbnormalStartRun() {
    }

    public static List<String> run(Application app) {
        List<String> lines = new ArrayList<>();
        Intent started = null;
        // Intents without a component are skipped and the last one naming the service wins; if
        // none matches, started stays null and the service is still built, with a null intent.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent() != null && AbnormalManagerService.class.getName()
                    .equals(intent.getComponent().getClassName())) {
                started = intent;
            }
        }
        lines.add("abnormal monitor: boot start asked for the service: " + (started != null));
        try {
            AbnormalTestData.writeBlackList(AbnormalTestData.BLACK_LIST);
        } catch (IOException e) {
            // A failed write becomes a report line instead of ending the run, so the service still
            // starts and the later lines show the effect.
            lines.add("abnormal monitor: cannot write the black list: " + e);
        }
        ServiceController<AbnormalManagerService> controller = Robolectric.buildService(
                AbnormalManagerService.class, started).create().startCommand(0, 1);
        try {
            // Version 15 lies inside the min 10 to max 20 range that BLACK_LIST gives
            // com.example.toast, so the lookup hits that entry.
            lines.add("abnormal monitor: black list " + ConstUtil.SYS_ROM_BLACK_LIST_FILE
                    + " loaded, module enabled=" + FileUtil.getInstance().getMoudeEnable()
                    + ", warning for com.example.toast 15: \""
                    + FileUtil.getInstance().isAbnormalApp("com.example.toast", 15).getDialogText()
                    + "\"");
            // Installed with the same version 15 that the warning was looked up for, so the
            // startup call concerns that app.
            AbnormalTestData.install("com.example.toast", "Toaster", 15);
            Bundle extras = new Bundle();
            extras.putString(ConstUtil.CALL_PACKAGE_NAME, "com.example.toast");
            app.getContentResolver().call(ConstUtil.AUTHORITY_URI, ConstUtil.CALL_FRAMEWORK,
                    ConstUtil.CALL_ARG_STARTUP, extras);
            // Runs the work the call posted to the main looper before the toast text and the
            // launched package are read.
            shadowOf(Looper.getMainLooper()).idle();
            lines.add("abnormal monitor: call framework/startup com.example.toast handled, toast \""
                    + ShadowToast.getTextOfLatestToast() + "\", launched app "
                    + controller.get().getLaunchAppPkg());
            AbnormalTestData.install("com.example.spy", "Spy", 3);
            // The extras bundle is reused: the package name is replaced and the issue string is
            // added for the install call.
            extras.putString(ConstUtil.CALL_PACKAGE_NAME, "com.example.spy");
            extras.putString(ConstUtil.CALL_PACKAGEINSTALL_ISSUE, AbnormalTestData.issues("6", "Steals data"));
            app.getContentResolver().call(ConstUtil.AUTHORITY_URI, ConstUtil.CALL_PACKAGEINSTALL, null, extras);
            // The service's private server thread is read by reflection, so startAndWait can drain
            // its queued work.
            AbnormalTestData.startAndWait("com.example.spy",
                    ReflectionHelpers.getField(controller.get(), "mServerThread"));
            // The warning is looked up under the push notification id, and its title and text go
            // into the report line.
            Notification warning = shadowOf(app.getSystemService(NotificationManager.class))
                    .getNotification(ConstUtil.NOTIFICATION_ID_SHOW_PUSH);
            lines.add("abnormal monitor: call install com.example.spy stored an issue, warned at its"
                    + " start: \"" + warning.extras.getString(Notification.EXTRA_TITLE) + ": "
                    + warning.extras.getString(Notification.EXTRA_TEXT) + "\"");
        } finally {
            // The service is destroyed before its files are deleted.
            controller.destroy();
            AbnormalTestData.cleanUp();
        }
        return lines;
    }
}
