/*
 * Tests QuickFreezeUtils.getCloudAppDisableTotalSwitch against app_disable_switch rows stored
 * through SafeProvider. The test expects true when the first stored value is "1". It expects false
 * for a first value of "0", for no rows, and when no provider is registered.
 */
package com.coloros.powermanager.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import com.color.provider.SafeProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The cloud app-disable switch from SafeProvider's app_disable_switch list. */
@RunWith(RobolectricTestRunner.class)
public class QuickFreezeUtilsTest {
    private final Context mContext = ApplicationProvider.getApplicationContext();

    private void store(String... values) {
        // Each value becomes its own row, inserted in argument order, so the first argument is the
        // first entry read back.
        for (String value : values) {
            ContentValues row = new ContentValues();
            row.put("type", "app_disable_switch");
            row.put("value", value);
            mContext.getContentResolver().insert(Uri.parse("content://" + SafeProvider.AUTHORITY), row);
        }
    }

    @Test
    public void switchIsOnWhenFirstEntryIsOne() {
        Robolectric.setupContentProvider(SafeProvider.class, SafeProvider.AUTHORITY);
        store("1", "0");
        assertTrue(QuickFreezeUtils.getCloudAppDisableTotalSwitch(mContext));
    }

    @Test
    public void switchIsOffForOtherValueEmptyListAndAbsentProvider() {
        // Called before the provider is registered, so the query has no provider to reach.
        assertFalse(QuickFreezeUtils.getCloudAppDisableTotalSwitch(mContext));
        Robolectric.setupContentProvider(SafeProvider.class, SafeProvider.AUTHORITY);
        assertFalse(QuickFreezeUtils.getCloudAppDisableTotalSwitch(mContext));
        store("0", "1");
        assertFalse(QuickFreezeUtils.getCloudAppDisableTotalSwitch(mContext));
    }
}
