/*
 * Checks the debug provider by writing two SQLite files straight into the app's database
 * directory, then querying them through the content resolver by the debug URIs. database runs each
 * semicolon-separated statement on a new or existing file. first reports the row count and the
 * first column of the first row. The last query shows that a "/screen" path on the screen debug
 * authority yields no cursor.
 */
package com.coloros.powermanager.smartdoze.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import com.coloros.powermanager.smartdoze.SmartDozeConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The debug provider reads screen events from megabyte.db and notifications from db_default.db. */
@RunWith(RobolectricTestRunner.class)
public class LocalTestDBProviderTest {

    private static void database(Context context, String file, String createAndInsert) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(file), null);
        // Splitting on ";" assumes no statement has a semicolon inside a literal.
        for (String sql : createAndInsert.split(";")) {
            db.execSQL(sql);
        }
        db.close();
    }

    private static String first(Cursor cursor) {
        try {
            cursor.moveToFirst();
            // Count and first value together, as in "2:...", check both how many rows matched and
            // which one sorted first.
            return cursor.getCount() + ":" + cursor.getString(0);
        } finally {
            cursor.close();
        }
    }

    @Test
    public void queriesReadTheDatabaseFilesByPath() {
        Context context = ApplicationProvider.getApplicationContext();
        database(context, "megabyte.db", "CREATE TABLE screen_event (date TEXT, screen_on INTEGER);"
                + "INSERT INTO screen_event VALUES ('2024-05-01 23:10:00', 0);"
                + "INSERT INTO screen_event VALUES ('2024-05-02 07:30:00', 1)");
        database(context, "db_default.db", "CREATE TABLE notification_AI_20120 (currentMs TEXT, reason TEXT,"
                + " action TEXT); INSERT INTO notification_AI_20120 VALUES ('1714600000000', 'com.app.chat', 'post')");
        ContentResolver resolver = context.getContentResolver();

        // EVENT>=0 keeps both screen rows, whose flags are 0 and 1. DATE DESC puts the 07:30 row
        // first, giving "2:" plus that date.
        assertEquals("2:2024-05-02 07:30:00", first(resolver.query(Uri.parse(SmartDozeConfig.SCREEN_DB_TABLE_PATH_DEBUG),
                new String[]{SmartDozeConfig.DATE}, SmartDozeConfig.EVENT + ">=0", null, SmartDozeConfig.DATE + " DESC")));
        // Projecting only "reason" returns the package from the single notification row, so the
        // result is "1:com.app.chat".
        assertEquals("1:com.app.chat", first(resolver.query(Uri.parse("content://"
                + SmartDozeConfig.NOTIFICATION_AUTHORITY_DEBUG + "/" + SmartDozeConfig.NOTIFICATION_TABLE_DEBUG),
                new String[]{"reason"}, null, null, null)));
        assertNull(resolver.query(Uri.parse("content://" + SmartDozeConfig.SCREEN_AUTHORITY_DEBUG + "/screen"),
                null, null, null, null));
    }
}
