/*
 * Exercises the monitor's content provider through the application's ContentResolver. It covers
 * plain insert, update, query and delete on the record and app-update-record URIs, and refusal of
 * an unknown path and of an app-update row without md5. It also covers the package-install call
 * that turns an issue list into a stored record. The query helper leaves each cursor on its first
 * row, so the tests read columns directly and use getCount when no row may exist.
 */
package com.coloros.abnormalmanager;

import static com.coloros.abnormalmanager.AbnormalTestData.context;
import static com.coloros.abnormalmanager.AbnormalTestData.issues;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Record store and install-time issues. */
@RunWith(RobolectricTestRunner.class)
public class AbnormalProviderTest {
    private final ContentResolver mResolver = context().getContentResolver();

    /**
     * Filters on the pkg column and moves to the first row; on an empty result moveToFirst only
     * returns false, so callers that may get no row check getCount instead of reading columns, and
     * each caller closes the cursor in try-with-resources.
     */
    private Cursor query(Uri uri, String pkg) {
        Cursor cursor = mResolver.query(uri, null, "pkg=?", new String[]{pkg}, null);
        cursor.moveToFirst();
        return cursor;
    }

    @Test
    public void recordsAreInsertedQueriedUpdatedAndDeletedThroughTheUris() {
        ContentValues values = new ContentValues();
        values.put("pkg", "com.example.a");
        values.put("type", 3);
        values.put("title", "Slow");
        mResolver.insert(ConstUtil.URI_RECORD, values);
        // The same values object is reused, so the update keeps title "Slow" and changes type from
        // 3 to 4 on the one row that matches com.example.a.
        values.put("type", 4);
        assertEquals(1, mResolver.update(ConstUtil.URI_RECORD, values, "pkg=?",
                new String[]{"com.example.a"}));
        try (Cursor cursor = query(ConstUtil.URI_RECORD, "com.example.a")) {
            assertEquals(4, cursor.getInt(cursor.getColumnIndex("type")));
            assertEquals("Slow", cursor.getString(cursor.getColumnIndex("title")));
        }

        ContentValues update = new ContentValues();
        update.put("pkg", "com.example.a");
        update.put("md5", "00ff");
        update.put("count", 2);
        // An app-update row carries pkg, md5 and count; count 2 is read back unchanged.
        mResolver.insert(ConstUtil.URI_APP_UPDATE_RECORD, update);
        try (Cursor cursor = query(ConstUtil.URI_APP_UPDATE_RECORD, "com.example.a")) {
            assertEquals(2, cursor.getInt(cursor.getColumnIndex("count")));
        }
        // Each delete removes exactly one row, so the final record query for com.example.a returns
        // zero rows.
        assertEquals(1, mResolver.delete(ConstUtil.URI_APP_UPDATE_RECORD, "pkg=?",
                new String[]{"com.example.a"}));
        assertEquals(1, mResolver.delete(ConstUtil.URI_RECORD, "pkg=?",
                new String[]{"com.example.a"}));
        try (Cursor cursor = query(ConstUtil.URI_RECORD, "com.example.a")) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void aBadUriOrARowWithoutItsRequiredColumnsIsRefused() {
        // A path under the authority that is neither known URI makes the provider throw
        // IllegalArgumentException instead of returning an empty cursor.
        assertThrows(IllegalArgumentException.class, () -> mResolver.query(
                Uri.withAppendedPath(ConstUtil.AUTHORITY_URI, "other"), null, null, null, null));
        ContentValues noMd5 = new ContentValues();
        noMd5.put("pkg", "com.example.a");
        // Leaving out md5 makes SQLite reject the row, so md5 is a required column of the
        // app-update table.
        assertThrows(SQLiteException.class,
                () -> mResolver.insert(ConstUtil.URI_APP_UPDATE_RECORD, noMd5));
    }

    /**
     * Sends pkg and the raw issue string as extras of CALL_PACKAGEINSTALL and returns the
     * provider's answer unchanged.
     */
    private Bundle installCall(String pkg, String issue) {
        Bundle extras = new Bundle();
        extras.putString("pkg", pkg);
        extras.putString("issue", issue);
        return mResolver.call(ConstUtil.AUTHORITY_URI, ConstUtil.CALL_PACKAGEINSTALL, null, extras);
    }

    @Test
    public void installCallStoresTheIssueThatTypeSixOrSevenPicks() {
        // The install calls are made only after the service has been created.
        Robolectric.buildService(AbnormalManagerService.class).create();
        // The list holds types 7, 6 and 3 and the stored row gets type 6 and title Steals, so 6
        // wins over 7 even though 7 comes first; code 42 is the vId that issues() writes, and desc
        // is the "about Steals" it builds.
        installCall("com.example.six", issues("7", "Ads", "6", "Steals", "3", "Slow"));
        try (Cursor cursor = query(ConstUtil.URI_RECORD, "com.example.six")) {
            assertEquals(6, cursor.getInt(cursor.getColumnIndex("type")));
            assertEquals(42, cursor.getLong(cursor.getColumnIndex("code")));
            assertEquals("Steals", cursor.getString(cursor.getColumnIndex("title")));
            assertEquals("about Steals", cursor.getString(cursor.getColumnIndex("desc")));
        }
        // With no type 6 present, type 7 is stored even though it comes after 3.
        installCall("com.example.seven", issues("3", "Slow", "7", "Ads"));
        try (Cursor cursor = query(ConstUtil.URI_RECORD, "com.example.seven")) {
            assertEquals(7, cursor.getInt(cursor.getColumnIndex("type")));
        }
        // An empty issue string gives a null answer and stores no row.
        assertNull(installCall("com.example.none", ""));
        try (Cursor cursor = query(ConstUtil.URI_RECORD, "com.example.none")) {
            assertFalse(cursor.getCount() > 0);
        }
    }
}
