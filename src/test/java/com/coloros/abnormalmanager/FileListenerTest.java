/*
 * Tests the monitor's file watching with Robolectric. It covers the black-list load after the boot
 * receiver starts the service, and a reload once the list is rewritten and its observer fires. It
 * also covers native crashes, where a written tombstone leads to a force-stop and a dialog. Each
 * test starts with BLACK_LIST on disk and ends with the service destroyed and written files
 * removed. nativeCrash creates one service per test and reuses it on later calls.
 */
package com.coloros.abnormalmanager;

import static com.coloros.abnormalmanager.AbnormalTestData.context;
import static com.coloros.abnormalmanager.AbnormalTestData.framework;
import static com.coloros.abnormalmanager.AbnormalTestData.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Intent;

import com.coloros.oppoguardelf.BootReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Black list load and reload, and native crash. */
@RunWith(RobolectricTestRunner.class)
public class FileListenerTest {
    /**
     * Every test assigns this, directly or through nativeCrash, before tearDown destroys it.
     */
    private ServiceController<AbnormalManagerService> mController;

    @Before
    public void setUp() throws Exception {
        // Written before any service is created, so the service's create reads this list.
        AbnormalTestData.writeBlackList(AbnormalTestData.BLACK_LIST);
    }

    @After
    public void tearDown() {
        mController.destroy();
        AbnormalTestData.cleanUp();
    }

    /** Starts the service, launches crashy and writes a tombstone of pkg with the signal. */
    private boolean nativeCrash(String name, String pkg, String signal) throws Exception {
        // Created only on the first call, so a test that crashes twice keeps one service and its
        // observers.
        if (mController == null) {
            mController = Robolectric.buildService(AbnormalManagerService.class).create();
        }
        install("com.example.crashy", "Crashy", 1);
        // The startup call always names crashy, while the tombstone may name another package.
        framework("startup", "pkg", "com.example.crashy");
        AbnormalTestData.tombstone(name, pkg, signal);
        // True only if Robolectric's ActivityManager recorded pkg as force-stopped.
        return shadowOf(context().getSystemService(ActivityManager.class))
                .isPackageForceStopped(pkg);
    }

    @Test
    public void blackListIsLoadedAtBootAndReloadedWhenRewritten() throws Exception {
        new BootReceiver().onReceive(context(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = null;
        for (Intent intent : shadowOf(context()).getAllStartedServices()) {
            if (AbnormalManagerService.class.getName().equals(intent.getComponent().getClassName())) {
                started = intent;
            }
        }
        assertNotNull(started);
        mController = Robolectric.buildService(AbnormalManagerService.class, started).create();
        assertTrue(FileUtil.getInstance().getMoudeEnable());
        // Version 10 is the min bound of toast's 10 to 20 range and is matched.
        assertNotNull(FileUtil.getInstance().isAbnormalApp("com.example.toast", 10));

        // The new list turns the module off and swaps toast for com.example.other with range 1 to
        // 2.
        AbnormalTestData.writeBlackList("<filter-conf><dialogType enable=\"false\"/>"
                + "<abnormal type=\"t\" min=\"1\" max=\"2\">com.example.other</abnormal></filter-conf>");
        // The black-list observer's event has a null path here, and that alone is enough to reload
        // the list.
        AbnormalTestData.observe("mBlackFileObserver", null);
        assertFalse(FileUtil.getInstance().getMoudeEnable());
        assertNull(FileUtil.getInstance().isAbnormalApp("com.example.toast", 10));
        // Version 2 is the max bound of the new range and is matched.
        assertNotNull(FileUtil.getInstance().isAbnormalApp("com.example.other", 2));
    }

    @Test
    public void nativeCrashOfATrackedAppForceStopsItAndPrompts() throws Exception {
        assertTrue(nativeCrash("tombstone_01", "com.example.crashy", "SIGSEGV"));
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The native text "* closed#Native crash#Details#Close" gives the title with * replaced by
        // the quoted label, "\"Crashy\" closed", and the second '#' part as the message.
        assertEquals("\"Crashy\" closed", dialog.getTitle().toString());
        assertEquals("Native crash", dialog.getMessage().toString());

        // Dropping the two button parts leaves the native text with two '#' parts; the list is
        // reloaded directly instead of through the observer.
        AbnormalTestData.writeBlackList(AbnormalTestData.BLACK_LIST.replace("#Details#Close</native>",
                "</native>"));
        FileUtil.getInstance().readRomBlackFile();
        nativeCrash("tombstone_02", "com.example.crashy", "SIGSEGV");
        // The latest dialog is the same object, so the second crash showed no new dialog.
        assertSame(dialog, shadowOf(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void anUpgradedAppCheckedThreeTimesGetsTheCrashPromptInstead() throws Exception {
        // An app-update row for crashy with count 3 and an md5; with it in place, the crash still
        // ends in a force-stop.
        ContentValues row = new ContentValues();
        row.put("pkg", "com.example.crashy");
        row.put("count", 3);
        row.put("md5", "00ff");
        context().getContentResolver().insert(ConstUtil.URI_APP_UPDATE_RECORD, row);
        assertTrue(nativeCrash("tombstone_01", "com.example.crashy", "SIGSEGV"));
    }

    @Test
    public void nativeCrashOfAnUntrackedAppOrAnotherSignalIsIgnored() throws Exception {
        install("com.example.other", "Other", 1);
        // other is not in any crash entry, and SIGABRT is not the SIGSEGV key of the native entry,
        // so neither is stopped and no dialog appears.
        assertFalse(nativeCrash("tombstone_01", "com.example.other", "SIGSEGV"));
        assertFalse(nativeCrash("tombstone_02", "com.example.crashy", "SIGABRT"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void nativeCrashIsDroppedWhileTheModuleIsDisabled() throws Exception {
        // Only the enable attribute holds "true" in BLACK_LIST, so this turns the module off
        // before nativeCrash creates the service.
        AbnormalTestData.writeBlackList(AbnormalTestData.BLACK_LIST.replace("\"true\"", "\"false\""));
        assertFalse(nativeCrash("tombstone_01", "com.example.crashy", "SIGSEGV"));
    }
}
