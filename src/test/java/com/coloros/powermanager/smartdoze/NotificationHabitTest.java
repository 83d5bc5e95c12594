/*
 * Seeds notification records through SmartDozeTestSupport, then starts SmartDozeService, which
 * trains when it starts. It then reads the important white list that the training produced, and
 * whether the train data was used. The cases vary the number of post and click records, the days
 * between them, and the number of apps that qualify. One case uses a debug mode that reads a local
 * table instead.
 */
package com.coloros.powermanager.smartdoze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.os.SystemProperties;

import com.coloros.atom.AtomDbProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The service's training picks the apps whose notifications matter. */
@RunWith(RobolectricTestRunner.class)
public class NotificationHabitTest {
    private SmartDozeTestSupport mSupport;
    /**
     * All records are dated from 20 days back, so an offset of 16 days still lies in the past.
     */
    private final long mStart = System.currentTimeMillis() - 20 * SmartDozeTestSupport.DAY;

    @Before
    public void setUp() throws Exception {
        mSupport = new SmartDozeTestSupport();
    }

    @After
    public void tearDown() {
        SystemProperties.set(WhiteListManager.PROP_DEBUG_MODE, "false");
        mSupport.tearDown();
    }

    private Set<String> train() {
        SmartDozeService service = mSupport.startService();
        return TrainController.getInstance(service).getWhiteListManager().getImportantWhiteList();
    }

    @Test
    public void trainingAtServiceStartPicksOftenSentAndClickedApps() {
        // Only chat is picked. News has one click fewer (14), and its clicks come 2 days after its
        // posts rather than 16. Mail's 20 posts and 20 clicks all share one time. The clock entry
        // is a single remove.
        mSupport.notification("com.app.chat", "post", mStart, 30);
        mSupport.notification("com.app.chat", "click", mStart + 16 * SmartDozeTestSupport.DAY, 15);
        mSupport.notification("com.app.news", "post", mStart, 30);
        mSupport.notification("com.app.news", "click", mStart + 2 * SmartDozeTestSupport.DAY, 14);
        mSupport.notification("com.app.mail", "post", mStart, 20);
        mSupport.notification("com.app.mail", "click", mStart, 20);
        mSupport.notification("com.app.clock", "remove", mStart + 19 * SmartDozeTestSupport.DAY, 1);

        assertEquals(new HashSet<>(Arrays.asList("com.app.chat")), train());
        assertTrue(TrainController.getInstance(mSupport.context).hasTrainDataUsed());
    }

    @Test
    public void atMostSixAppsAreKept() {
        for (int i = 0; i < 8; i++) {
            // mStart + i gives each app distinct post times. All eight apps qualify alike, yet
            // only six are kept.
            mSupport.notification("com.app.a" + i, "post", mStart + i, 21);
            mSupport.notification("com.app.a" + i, "click", mStart + 16 * SmartDozeTestSupport.DAY, 21);
        }
        assertEquals(6, train().size());
    }

    @Test
    public void tooFewRecordsOrDaysPicksNone() {
        mSupport.notification("com.app.chat", "post", mStart, 50);
        // 50 posts and 49 clicks 16 days apart pick nothing. 100 posts and 100 clicks 14 days
        // apart, below, also pick nothing. The first test's records span 19 days.
        mSupport.notification("com.app.chat", "click", mStart + 16 * SmartDozeTestSupport.DAY, 49);
        assertTrue(train().isEmpty());
        assertFalse(TrainController.getInstance(mSupport.context).hasTrainDataUsed());

        // The service is torn down and the stored notifications deleted, so the second training
        // sees only the new data.
        mSupport.tearDown();
        mSupport.context.getContentResolver().delete(AtomDbProvider.NOTIFICATION_URI, null, null);
        mSupport.notification("com.app.chat", "post", mStart, 100);
        mSupport.notification("com.app.chat", "click", mStart + 14 * SmartDozeTestSupport.DAY, 100);
        assertTrue(train().isEmpty());
        assertFalse(TrainController.getInstance(mSupport.context).hasTrainDataUsed());
    }

    @Test
    public void debugModeReadsLocalTestProviderWithDebugThresholds() throws Exception {
        SystemProperties.set(WhiteListManager.PROP_DEBUG_MODE, "true");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                mSupport.context.getDatabasePath("db_default.db"), null);
        db.execSQL("CREATE TABLE notification_AI_20120 (currentMs TEXT, reason TEXT, action TEXT)");
        // In debug mode, six posts 300 days old and one click two days later are enough, far less
        // than the normal cases need.
        long old = System.currentTimeMillis() - 300 * SmartDozeTestSupport.DAY;
        for (int i = 0; i < 6; i++) {
            db.execSQL("INSERT INTO notification_AI_20120 VALUES (?, 'com.app.chat', 'post')",
                    new Object[]{String.valueOf(old + i)});
        }
        db.execSQL("INSERT INTO notification_AI_20120 VALUES (?, 'com.app.chat', 'click')",
                new Object[]{String.valueOf(old + 2 * SmartDozeTestSupport.DAY)});
        db.close();

        assertEquals(new HashSet<>(Arrays.asList("com.app.chat")), train());
    }
}
