package com.coloros.abnormalmanager;

import static com.coloros.abnormalmanager.AbnormalTestData.context;
import static com.coloros.abnormalmanager.AbnormalTestData.framework;
import static com.coloros.abnormalmanager.AbnormalTestData.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.FileObserver;
import android.os.Looper;

import com.coloros.oppoguardelf.BootReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * J4 black list load and reload, J5 native crash. The host's FileObserver reports no
 * CLOSE_WRITE, so each test hands the observer the event the kernel would send.
 */
@RunWith(RobolectricTestRunner.class)
public class FileListenerTest {
    private static final String TOMBSTONE = "pid: 12, tid: 12, name: main  >>> %s <<<\n"
            + "signal 11 (SIGSEGV), code 1 (SEGV_MAPERR)\n";
    private ServiceController<AbnormalManagerService> mController;

    @Before
    public void setUp() throws Exception {
        AbnormalTestData.writeBlackList(AbnormalTestData.BLACK_LIST);
    }

    @After
    public void tearDown() {
        if (mController != null) {
            mController.destroy();
        }
        AbnormalTestData.cleanUp();
    }

    private void startService() {
        mController = Robolectric.buildService(AbnormalManagerService.class).create();
    }

    private void tombstone(String name) {
        FileObserver observer = ReflectionHelpers.getField(FileListener.getInstance(),
                "mTombstonesObserver");
        observer.onEvent(FileObserver.CLOSE_WRITE, name);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void blackListIsLoadedAtBootAndReloadedWhenRewritten() throws Exception {
        new BootReceiver().onReceive(context(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(context()).getNextStartedService();
        assertEquals(AbnormalManagerService.class.getName(), started.getComponent().getClassName());
        mController = Robolectric.buildService(AbnormalManagerService.class, started).create();
        assertTrue(FileUtil.getInstance().getMoudeEnable());
        assertNotNull(FileUtil.getInstance().isAbnormalApp("com.example.toast", 10));

        AbnormalTestData.writeBlackList("<filter-conf><dialogType enable=\"false\"/>"
                + "<abnormal type=\"t\" min=\"1\" max=\"2\">com.example.other</abnormal></filter-conf>");
        FileObserver observer = ReflectionHelpers.getField(FileListener.getInstance(),
                "mBlackFileObserver");
        observer.onEvent(FileObserver.CLOSE_WRITE, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FileUtil.getInstance().getMoudeEnable());
        assertNull(FileUtil.getInstance().isAbnormalApp("com.example.toast", 10));
        assertNotNull(FileUtil.getInstance().isAbnormalApp("com.example.other", 2));
    }

    @Test
    public void nativeCrashOfATrackedAppForceStopsItAndPrompts() throws Exception {
        startService();
        install("com.example.crashy", "Crashy", 1);
        framework("startup", "pkg", "com.example.crashy");
        AbnormalTestData.writeFile("/data/tombstones/tombstone_01",
                String.format(TOMBSTONE, "com.example.crashy"));
        tombstone("tombstone_01");

        ActivityManager am = context().getSystemService(ActivityManager.class);
        assertTrue(shadowOf(am).isPackageForceStopped("com.example.crashy"));
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("\"Crashy\" closed", dialog.getTitle().toString());
        assertEquals("Native crash", dialog.getMessage().toString());
    }

    @Test
    public void anUpgradedAppCheckedThreeTimesGetsTheCrashPromptInstead() throws Exception {
        startService();
        install("com.example.crashy", "Crashy", 1);
        AbnormalManager.getInstance().insertAppUpdateInfo(new AbnormalInfo("com.example.crashy",
                3, 1L, 2L, 3L, 1L, "00ff", 0));
        framework("startup", "pkg", "com.example.crashy");
        AbnormalTestData.writeFile("/data/tombstones/tombstone_01",
                String.format(TOMBSTONE, "com.example.crashy"));
        tombstone("tombstone_01");

        ActivityManager am = context().getSystemService(ActivityManager.class);
        assertTrue(shadowOf(am).isPackageForceStopped("com.example.crashy"));
        assertEquals(3, AbnormalManager.getInstance().queryAppUpdateInfo("pkg=?",
                new String[]{"com.example.crashy"}).getCount());
    }

    @Test
    public void nativeCrashIsIgnoredForUntrackedAppsOtherSignalsOrADisabledModule() throws Exception {
        startService();
        install("com.example.crashy", "Crashy", 1);
        install("com.example.other", "Other", 1);
        framework("startup", "pkg", "com.example.crashy");
        AbnormalTestData.writeFile("/data/tombstones/tombstone_01",
                String.format(TOMBSTONE, "com.example.other"));
        tombstone("tombstone_01");
        AbnormalTestData.writeFile("/data/tombstones/tombstone_02",
                String.format(TOMBSTONE, "com.example.crashy").replace("SIGSEGV", "SIGABRT"));
        tombstone("tombstone_02");
        AbnormalTestData.writeBlackList(AbnormalTestData.BLACK_LIST.replace("\"true\"", "\"false\""));
        FileUtil.getInstance().readRomBlackFile();
        AbnormalTestData.writeFile("/data/tombstones/tombstone_03",
                String.format(TOMBSTONE, "com.example.crashy"));
        tombstone("tombstone_03");

        ActivityManager am = context().getSystemService(ActivityManager.class);
        assertFalse(shadowOf(am).isPackageForceStopped("com.example.other"));
        assertFalse(shadowOf(am).isPackageForceStopped("com.example.crashy"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
