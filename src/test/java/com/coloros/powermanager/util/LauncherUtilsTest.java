/*
 * Tests LauncherUtils switching the default home activity. setUp clears the SuperPowersaveUtils
 * instance, registers three activities under a MAIN/HOME/DEFAULT filter, and makes OTHER_HOME the
 * preferred home. The tests replace the home with the power-save home and recover it, checking
 * enabled states, the resolved default home and the started home intent. ShadowHomeHost is
 * installed as an extra shadow for every test in the class.
 */
package com.coloros.powermanager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/** The power-save home replaces the default home and the saved one comes back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHomeHost.class)
public class LauncherUtilsTest {
    private static final ComponentName OTHER_HOME = new ComponentName("com.example.home", "com.example.home.Home");
    private Application mContext;
    private PackageManager mPackageManager;

    @Before
    public void setUp() {
        // Clearing the cached instance makes each test start from fresh state rather than one
        // built in an earlier test.
        ReflectionHelpers.setStaticField(SuperPowersaveUtils.class, "sSuperPowersaveUtils", null);
        mContext = ApplicationProvider.getApplicationContext();
        mPackageManager = mContext.getPackageManager();
        ShadowPackageManager shadowPackageManager = shadowOf(mPackageManager);
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        for (ComponentName component : new ComponentName[] {LauncherUtils.UNIHOME_COMPONENT,
                LauncherUtils.POWERSAVEHOME_COMPONENT, OTHER_HOME}) {
            // Each component needs both the activity and the filter, so that a HOME intent can
            // resolve to it.
            shadowPackageManager.addActivityIfNotPresent(component);
            shadowPackageManager.addIntentFilterForActivity(component, home);
        }
        // OTHER_HOME becomes the preferred answer for the home filter. replaceDefaultHome is
        // expected to save it, and recovery to restore it.
        mPackageManager.addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, null, OTHER_HOME);
    }

    @Test
    public void replaceDefaultHomeThenRecoverIt() {
        // Expected effects: the normal launcher is disabled, the power-save home is enabled and
        // becomes default, and a HOME intent is started.
        LauncherUtils.replaceDefaultHome(mContext, LauncherUtils.POWERSAVEHOME_COMPONENT);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                mPackageManager.getComponentEnabledSetting(LauncherUtils.UNIHOME_COMPONENT));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                mPackageManager.getComponentEnabledSetting(LauncherUtils.POWERSAVEHOME_COMPONENT));
        assertEquals(LauncherUtils.POWERSAVEHOME_COMPONENT, LauncherUtils.getDefaultHomeComponent(mContext));
        assertTrue(shadowOf(mContext).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // the backup survives a restart of the app
        ReflectionHelpers.setStaticField(SuperPowersaveUtils.class, "sSuperPowersaveUtils", null);
        LauncherUtils.recoveryDefaultHome(mContext);
        assertEquals(OTHER_HOME, LauncherUtils.getDefaultHomeComponent(mContext));
    }

    @Test
    public void recoveringTheNormalLauncherEnablesItAndDisablesThePowerSaveHome() {
        // With no preferred activity, the replace step has no earlier home to back up.
        mPackageManager.clearPackagePreferredActivities(OTHER_HOME.getPackageName());
        LauncherUtils.replaceDefaultHome(mContext, LauncherUtils.POWERSAVEHOME_COMPONENT);
        LauncherUtils.recoveryDefaultHome(mContext); // no home was saved: the normal launcher comes back
        assertEquals(LauncherUtils.UNIHOME_COMPONENT, LauncherUtils.getDefaultHomeComponent(mContext));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                mPackageManager.getComponentEnabledSetting(LauncherUtils.UNIHOME_COMPONENT));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                mPackageManager.getComponentEnabledSetting(LauncherUtils.POWERSAVEHOME_COMPONENT));
    }

    @Test
    public void packageWithoutHomeActivityKeepsTheDefaultHome() {
        // This component has no HOME filter. The default therefore stays OTHER_HOME and no
        // activity is started.
        LauncherUtils.replaceDefaultHome(mContext, new ComponentName("com.example.nohome", "com.example.nohome.Main"));
        assertEquals(OTHER_HOME, LauncherUtils.getDefaultHomeComponent(mContext));
        assertNull(shadowOf(mContext).getNextStartedActivity());
    }
}
