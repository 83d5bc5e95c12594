/*
 * Checks PermissionSettingUtil's privacy-protect and permission calls against a PermissionProvider
 * registered under its authority. It also checks that privacy protection reads false when no
 * provider is registered. In both tests the service is created before the util singleton is
 * fetched.
 */
package com.coloros.abnormalmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.coloros.provider.PermissionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Privacy protect against the permission app's provider. */
@RunWith(RobolectricTestRunner.class)
public class PermissionSettingUtilTest {

    @Test
    public void privacyProtectIsSetAndCheckedThroughThePermissionProvider() {
        PermissionProvider provider = Robolectric.setupContentProvider(PermissionProvider.class,
                PermissionProvider.AUTHORITY);
        Robolectric.buildService(AbnormalManagerService.class).create();
        PermissionSettingUtil util = PermissionSettingUtil.getInstance();

        assertFalse(util.checkPrivacyProtect("com.example.a"));
        // Protection is per type: after contact is protected the app counts as protected, yet the
        // SMS check still answers false.
        util.setPrivacyProtect("com.example.a", PermissionSettingUtil.PROTECTED_TYPE_CONTACT, true);
        assertTrue(util.checkPrivacyProtect("com.example.a"));
        assertFalse(util.getPrivacyProtectApps("com.example.a", PermissionSettingUtil.PROTECTED_TYPE_SMS));
        util.setPackagePermission("com.example.a", "android.permission.READ_SMS",
                PermissionSettingUtil.PERMISSION_REJECT);
        // The permission state is read straight from the provider as an Integer, so it shows what
        // setPackagePermission stored.
        assertEquals(Integer.valueOf(PermissionSettingUtil.PERMISSION_REJECT),
                provider.getPermissionState("com.example.a", "android.permission.READ_SMS"));
    }

    @Test
    public void checksAnswerFalseWithoutThePermissionProvider() {
        // No PermissionProvider is set up in this test.
        Robolectric.buildService(AbnormalManagerService.class).create();
        assertFalse(PermissionSettingUtil.getInstance().checkPrivacyProtect("com.example.a"));
    }
}
