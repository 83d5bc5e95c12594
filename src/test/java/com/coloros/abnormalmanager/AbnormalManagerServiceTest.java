/*
 * Robolectric tests that drive AbnormalManagerService through the framework-call helper, then read
 * the results off shadowed toasts, dialogs, notifications and started activities, and off the
 * statistics event list. Each test starts from a fresh service over the default black list. Each
 * ends by destroying the service, clearing test data and restoring the US locale, because prompts
 * come from the black list and their text from the locale. Tests that need remote answers start a
 * local AppIssueServer and stop it in finally. Work done on the service's server thread is flushed
 * by idling that thread's looper and then the main looper.
 */
package com.coloros.abnormalmanager;

import static com.coloros.abnormalmanager.AbnormalTestData.context;
import static com.coloros.abnormalmanager.AbnormalTestData.framework;
import static com.coloros.abnormalmanager.AbnormalTestData.install;
import static com.coloros.abnormalmanager.AbnormalTestData.issues;
import static com.coloros.abnormalmanager.AbnormalTestData.startAndWait;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.HandlerThread;
import android.provider.Settings;
import android.os.Looper;

import com.coloros.provider.PermissionProvider;
import com.oppo.statistics.NearMeStatistics;

import java.io.File;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import remote.AppIssueServer;

/**
 * Startup warning, Java crash prompt, app update prompt, app-issue check, stored issue warning and
 * permission prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class AbnormalManagerServiceTest {
    /**
     * Holds the service created in setUp, so tests can reach its private fields, such as
     * mServerThread, by reflection.
     */
    private ServiceController<AbnormalManagerService> mController;

    @Before
    public void setUp() throws Exception {
        // Written before the service is created; tests that rewrite the list later reload it with
        // readRomBlackFile, so rewriting the file alone changes nothing the running code sees.
        AbnormalTestData.writeBlackList(AbnormalTestData.BLACK_LIST);
        mController = Robolectric.buildService(AbnormalManagerService.class).create();
        // Cleared after create, so any event the service posts while starting is not counted by
        // the size checks.
        NearMeStatistics.EVENTS.clear();
    }

    @After
    public void tearDown() {
        // Destroy the service, then clear the test data, then put back the US locale that the
        // startup test changes; the English texts asserted in the other tests depend on it.
        mController.destroy();
        AbnormalTestData.cleanUp();
        Locale.setDefault(Locale.US);
    }

    @Test
    public void startupWarningShowsAsTheEntrysDialogTypeAndUploads() {
        // Each package has its own entry in the default black list, with the prompt type its name
        // suggests; version 15 falls in range for all three.
        install("com.example.toast", "Toaster", 15);
        install("com.example.dialog", "Dialer", 15);
        install("com.example.notify", "Notifier", 15);

        // A non-null return marks a handled startup; a suppressed one returns null, as the next
        // test checks.
        assertNotNull(framework("startup", "pkg", "com.example.toast"));
        assertEquals("May drain the battery", ShadowToast.getTextOfLatestToast());

        framework("startup", "pkg", "com.example.dialog");
        // Dialog prompts take the app label as title and the warning as message.
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Dialer", dialog.getTitle().toString());
        assertEquals("May drain the battery", dialog.getMessage().toString());

        framework("startup", "pkg", "com.example.notify");
        NotificationManager nm = context().getSystemService(NotificationManager.class);
        // Notifications are posted under the single push id, so a later warning replaces an
        // earlier one.
        Notification notification = shadowOf(nm).getNotification(ConstUtil.NOTIFICATION_ID_SHOW_PUSH);
        assertEquals("Notifier", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("May drain the battery", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("App warning", notification.extras.getString(Notification.EXTRA_SUB_TEXT));

        // One upload per prompt; the third, for the notification app, records monitor_type and
        // prompty_type as spelled in the event.
        assertEquals(3, NearMeStatistics.EVENTS.size());
        assertTrue(NearMeStatistics.EVENTS.get(2).contains("monitor_type=rus"));
        assertTrue(NearMeStatistics.EVENTS.get(2).contains("prompty_type=notification"));
    }

    @Test
    public void startupWarningFollowsLanguageRangeAndModuleSwitch() throws Exception {
        install("com.example.toast", "Toaster", 15);
        // The Chinese locale switches the warning text; the default is restored at once so the
        // later checks see English.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        framework("startup", "pkg", "com.example.toast");
        assertEquals("可能耗电", ShadowToast.getTextOfLatestToast());
        Locale.setDefault(Locale.US);

        // Reset so that shownToastCount below counts only toasts shown from here on.
        ShadowToast.reset();
        // Version 21 is outside the entry's range and gives no toast; 20 is inside, but the entry
        // is then switched off, so neither start shows anything.
        install("com.example.toast", "Toaster", 21);
        framework("startup", "pkg", "com.example.toast");
        install("com.example.toast", "Toaster", 20);
        // Every "true" in the list becomes "false", turning the module off; readRomBlackFile makes
        // the service use the new list.
        AbnormalTestData.writeBlackList(AbnormalTestData.BLACK_LIST.replace("\"true\"", "\"false\""));
        FileUtil.getInstance().readRomBlackFile();
        assertNull(framework("startup", "pkg", "com.example.toast"));
        assertEquals(0, ShadowToast.shownToastCount());
        // Only the Chinese-locale prompt was uploaded; neither suppressed start adds an event.
        assertEquals(1, NearMeStatistics.EVENTS.size());
    }

    @Test
    public void javaCrashShowsTheCrashEntrysPrompt() throws Exception {
        install("com.example.crashy", "Crashy", 1);
        // A crash call carries the package, exception class, message and trace as key and value
        // pairs.
        assertNotNull(framework("crash", "pkg", "com.example.crashy",
                "class", "java.lang.NullPointerException", "msg", "boom",
                "trace", "at com.example.crashy.Main.run(Main.java:7)"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The app label, in quotes, replaces the * of the entry's "* stopped" title: Crashy gives
        // "Crashy" stopped.
        assertEquals("\"Crashy\" stopped", shadowOf(dialog).getTitle().toString());
        assertEquals("It keeps crashing", shadowOf(dialog).getMessage().toString());
        assertEquals("Details", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // A title without * is shown as written.
        AbnormalTestData.writeBlackList(AbnormalTestData.BLACK_LIST.replace("* stopped", "It stopped"));
        FileUtil.getInstance().readRomBlackFile();
        framework("crash", "pkg", "com.example.crashy", "class", "java.lang.NullPointerException",
                "msg", "boom", "trace", "at x");
        assertEquals("It stopped", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void javaCrashWithAnEmptyFieldOrOtherExceptionShowsNothing() {
        install("com.example.crashy", "Crashy", 1);
        // An empty msg counts as a missing field, so framework returns null.
        assertNull(framework("crash", "pkg", "com.example.crashy",
                "class", "java.lang.NullPointerException", "msg", "", "trace", "at x"));
        // An IllegalStateException matches no crash entry; after both calls no dialog exists at
        // all.
        framework("crash", "pkg", "com.example.crashy",
                "class", "java.lang.IllegalStateException", "msg", "boom", "trace", "at x");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void nativeCrashOfAnUpgradedAppAsksTheServerAndJumpsToTheMarket() throws Exception {
        AppIssueServer server = new AppIssueServer();
        // The server offers version code 200 against the installed 100, along with the market
        // package that later appears in the upload.
        server.put(AppIssueServer.PATH_APP_UPDATE, "com.example.crashy",
                "{\"vCode\":200,\"market\":\"com.example.market\"}");
        server.start(AppIssueServer.PORT);
        try {
            // A real file lets the service hash the apk; the stored md5 is compared below.
            File apk = AbnormalTestData.writeFile("/data/app/crashy/base.apk", "apk");
            install("com.example.crashy", "Crashy", 100, apk.getPath());
            // The package-replaced broadcast and the startup call come before the tombstone; after
            // this sequence the update row has a count and a flag of 1.
            context().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED,
                    Uri.parse("package:com.example.crashy")));
            shadowOf(Looper.getMainLooper()).idle();
            framework("startup", "pkg", "com.example.crashy");

            // A SIGSEGV tombstone for the app is the native crash. The server request runs on the
            // service's server thread, so that looper is idled first and the main looper after it,
            // which shows the dialog.
            AbnormalTestData.tombstone("tombstone_01", "com.example.crashy", "SIGSEGV");
            HandlerThread serverThread = ReflectionHelpers.getField(mController.get(), "mServerThread");
            shadowOf(serverThread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();

            ActivityManager am = context().getSystemService(ActivityManager.class);
            // The app is not force-stopped; the user is asked to update instead.
            assertFalse(shadowOf(am).isPackageForceStopped("com.example.crashy"));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Update \"Crashy\"?", shadowOf(dialog).getTitle().toString());
            // One row per package, selected by pkg, holding the crash count, a flag and the apk
            // md5 as FileUtil computes it.
            AbnormalInfo row = AbnormalManager.getInstance().queryAppUpdateInfo("pkg=?",
                    new String[]{"com.example.crashy"});
            assertEquals(1, row.getCount());
            assertEquals(1, row.getFlag());
            assertEquals(FileUtil.getInstance().getFileMd5(apk), row.getAppMd5());

            // The positive button opens the market link with the package as its pkg query, and the
            // upload names the market package from the server answer.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent market = shadowOf(context()).getNextStartedActivity();
            assertEquals("oaps://mk/dtd", market.getData().buildUpon().clearQuery().toString());
            assertEquals("com.example.crashy", market.getData().getQueryParameter("pkg"));
            assertTrue(NearMeStatistics.EVENTS.get(0).contains("prompty_type=com.example.market"));

            // Removing the package deletes its update row.
            context().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED,
                    Uri.parse("package:com.example.crashy")));
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(AbnormalManager.getInstance().queryAppUpdateInfo("pkg=?",
                    new String[]{"com.example.crashy"}));
        } finally {
            server.stop();
        }
    }

    /**
     * Reads the private handler thread the service uses for server calls, so tests can idle its
     * looper.
     */
    private HandlerThread serverThread() {
        return ReflectionHelpers.getField(mController.get(), "mServerThread");
    }

    /**
     * Returns the current push-id notification, or null when there is none, and cancels all so the
     * next call sees only newer warnings.
     */
    private Notification warning() {
        NotificationManager nm = context().getSystemService(NotificationManager.class);
        Notification notification = shadowOf(nm).getNotification(ConstUtil.NOTIFICATION_ID_SHOW_PUSH);
        nm.cancelAll();
        return notification;
    }

    @Test
    public void appIssueCheckStoresTheServersAnswerAndWarnsItsIssue() throws Exception {
        AppIssueServer server = new AppIssueServer();
        // issues builds the server answer from type and text pairs: spy gets one issue of type 6,
        // ads two of types 3 and 7, and fine none.
        server.put(AppIssueServer.PATH_APP_ISSUE, "com.example.spy", issues("6", "Steals data"));
        server.put(AppIssueServer.PATH_APP_ISSUE, "com.example.ads", issues("3", "Slow", "7", "Ads"));
        server.start(AppIssueServer.PORT);
        try {
            install("com.example.spy", "Spy", 3);
            install("com.example.ads", "Ads", 3);
            install("com.example.fine", "Fine", 3);
            startAndWait("com.example.spy", serverThread());
            // For spy the notification text is "about " followed by the issue text.
            assertEquals("about Steals data", warning().extras.getString(Notification.EXTRA_TEXT));
            startAndWait("com.example.ads", serverThread());
            // Of the two issues of ads, the notification shows "Ads", the text paired with type 7,
            // and the upload below names exception_type=7.
            assertEquals("Ads", warning().extras.getString(Notification.EXTRA_TITLE));
            startAndWait("com.example.fine", serverThread());
            // An app without issues gets no warning, yet a row of type 0 is still stored for it.
            assertNull(warning());
            assertEquals(0, AbnormalManager.getInstance().queryAbnormalAppInfo("pkg=?",
                    new String[]{"com.example.fine"}).getType());
            // Two uploads, one per warning.
            assertEquals(2, NearMeStatistics.EVENTS.size());
            assertTrue(NearMeStatistics.EVENTS.get(1).contains("exception_type=7"));

            // A remoteServer element with switch="0" is inserted before dialogType; after the
            // reload, with spy's row deleted, a new start stores no row, so the check no longer
            // runs.
            AbnormalTestData.writeBlackList(AbnormalTestData.BLACK_LIST.replace("<dialogType enable",
                    "<remoteServer date=\"-7\" switch=\"0\"/>\n<dialogType enable"));
            FileUtil.getInstance().readRomBlackFile();
            AbnormalManager.getInstance().deleteAbnormalAppInfo("com.example.spy");
            startAndWait("com.example.spy", serverThread());
            assertNull(AbnormalManager.getInstance().queryAbnormalAppInfo("pkg=?",
                    new String[]{"com.example.spy"}));
        } finally {
            server.stop();
        }
    }

    @Test
    public void storedIssueIsWarnedAtAStartOnlyOnce() {
        install("com.example.six", "Six", 3);
        install("com.example.other", "Other", 3);
        Bundle extras = new Bundle();
        extras.putString("pkg", "com.example.six");
        extras.putString("issue", issues("6", "Steals"));
        // The package-install call stores an issue for six directly, with no server involved.
        context().getContentResolver().call(ConstUtil.AUTHORITY_URI, ConstUtil.CALL_PACKAGEINSTALL,
                null, extras);

        // Neither the framework startup of six nor a start of the other app posts a warning.
        framework("startup", "pkg", "com.example.six");
        startAndWait("com.example.other", serverThread());
        assertNull(warning());
        // A start of six posts the stored issue, titled with its text, and uploads once with
        // monitor_type=issue.
        startAndWait("com.example.six", serverThread());
        Notification notification = warning();
        assertEquals("Steals", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("about Steals", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(NearMeStatistics.EVENTS.get(0).contains("monitor_type=issue"));
        // A second start posts nothing and adds no upload, so each stored issue is warned once.
        startAndWait("com.example.six", serverThread());
        assertNull(warning());
        assertEquals(1, NearMeStatistics.EVENTS.size());
    }

    @Test
    public void permissionCrashPromptsForThePermissionOrItsPrivacyProtection() throws Exception {
        // Registered under its authority so that calls from the service reach a real provider.
        PermissionProvider provider = Robolectric.setupContentProvider(PermissionProvider.class,
                PermissionProvider.AUTHORITY);
        // The permission entry goes just before the closing filter-conf tag and is then reloaded.
        AbnormalTestData.writeBlackList(AbnormalTestData.BLACK_LIST.replace("</filter-conf>",
                AbnormalTestData.PERMISSION_ENTRY + "</filter-conf>"));
        FileUtil.getInstance().readRomBlackFile();
        install("com.example.plain", "Plain", 1);
        // Only contacts requests READ_CONTACTS; plain, crashing with the same denial, gets no
        // dialog.
        install("com.example.contacts", "Contacts", 1, null, "android.permission.READ_CONTACTS");
        // Alternating keys and values, passed to framework one by one.
        String[] crash = {"class", "java.lang.SecurityException", "msg",
                "Permission Denial: requires android.permission.READ_CONTACTS", "trace", "at x"};
        framework("crash", "pkg", "com.example.plain", crash[0], crash[1], crash[2], crash[3],
                crash[4], crash[5]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        framework("crash", "pkg", "com.example.contacts", crash[0], crash[1], crash[2], crash[3],
                crash[4], crash[5]);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title names the app and the permission's label, each in quotes.
        assertEquals("\"Contacts\" cannot read \"contacts\"", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without privacy protection, the positive button opens the app details settings and the
        // upload records privacyType=no.
        Intent settings = shadowOf(context()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertTrue(NearMeStatistics.EVENTS.get(0).contains("privacyType=no"));

        // With privacy protection on for contact, the dialog names it instead; its positive button
        // turns the protection off and uploads privacyType=contact.
        PermissionSettingUtil.getInstance().setPrivacyProtect("com.example.contacts", "contact", true);
        framework("crash", "pkg", "com.example.contacts", crash[0], crash[1], crash[2], crash[3],
                crash[4], crash[5]);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Privacy protection keeps \"Contacts\" from \"contacts\"",
                shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PermissionSettingUtil.getInstance().getPrivacyProtectApps("com.example.contacts",
                "contact"));
        assertTrue(NearMeStatistics.EVENTS.get(1).contains("privacyType=contact"));

        // an unquoted permission name, or a privacy text of fewer than four parts: no prompt
        for (String entry : new String[]{AbnormalTestData.PERMISSION_ENTRY.replace("\"*\"", "*"),
                AbnormalTestData.PERMISSION_ENTRY.replace("#Turn it off?", "")}) {
            // Each broken entry replaces the good one; the latest dialog is still the earlier one,
            // so no new prompt was shown.
            AbnormalTestData.writeBlackList(AbnormalTestData.BLACK_LIST.replace("</filter-conf>",
                    entry + "</filter-conf>"));
            FileUtil.getInstance().readRomBlackFile();
            // Protection is switched back on each time, since the click above turned it off.
            PermissionSettingUtil.getInstance().setPrivacyProtect("com.example.contacts", "contact", true);
            framework("crash", "pkg", "com.example.contacts", crash[0], crash[1], crash[2], crash[3],
                    crash[4], crash[5]);
            assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        }
    }
}
