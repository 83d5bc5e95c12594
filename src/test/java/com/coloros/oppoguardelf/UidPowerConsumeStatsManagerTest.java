/*
 * Checks that UidPowerConsumeStatsManager parses per-uid and per-process records out of a Bundle
 * and then picks hot apps from them. uidRecord and processRecord build the space-separated token
 * strings the parser reads, and names flattens mHotApp into "type:name" strings. The test fills
 * UidTop keys plus Uid0PrcTop and Uid1kPrcTop keys, including short malformed records, calls
 * parserData before calHotReason, and checks both the parsed counts and the chosen entries.
 */
package com.coloros.oppoguardelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UidPowerConsumeStatsManagerTest {

    /** A per-uid record: values at the even indexes 4..30. */
    private static String uidRecord(int uid, String name, float total, float screen, long cpuTime) {
        // Tokens r, 0, u, uid and name fill indexes 0..4; each " k value" pair then puts its value
        // at the next even index.
        StringBuilder sb = new StringBuilder("r 0 u " + uid + " " + name);
        // total is the first value at index 6 and screen the eleventh at index 26; floats print
        // as, e.g., 40.0.
        float[] powers = {total, 0, 0, 0, 0, 0, 0, 0, 0, 0, screen};
        for (float p : powers) {
            sb.append(" k ").append(p);
        }
        // A 0 at index 28 and cpuTime at index 30 complete the thirteen pairs.
        sb.append(" k 0 k ").append(cpuTime);
        return sb.toString();
    }

    private static String processRecord(int kind, int uid, String name, long cpuTime) {
        // kind is 1 for the uid-0 processes and 2 for the uid-1000 processes in this test.
        return "r " + kind + " u " + uid + " n " + name + " c " + cpuTime + " f 0";
    }

    private static List<String> names(UidPowerConsumeStatsManager manager) {
        List<String> names = new ArrayList<>();
        for (UidPowerConsumeStatsManager.HotApp app : manager.mHotApp) {
            names.add(app.mType + ":" + app.mName);
        }
        return names;
    }

    @Test
    public void hotAppsFromUidAndProcessRecords() {
        Bundle data = new Bundle();
        data.putString("UidTop0", uidRecord(10100, "com.example.video", 40f, 10f, 900));
        data.putString("UidTop1", uidRecord(0, "root", 30f, 0f, 0));
        data.putString("UidTop2", uidRecord(1000, "android", 30f, 0f, 0));
        data.putString("UidTop3", uidRecord(10200, "com.example.quiet", 10f, 0f, 10));
        // Too few tokens for a full record; the count of 4 below shows the parser drops it, as it
        // does Uid1kPrcTop2.
        data.putString("UidTop4", "r 0 u 10300 too short");
        data.putString("Uid0PrcTop0", processRecord(1, 0, "kworker", 700));
        data.putString("Uid0PrcTop1", processRecord(1, 0, "surfaceflinger", 900));
        data.putString("Uid0PrcTop2", processRecord(1, 0, "logd", 100));
        data.putString("Uid1kPrcTop0", processRecord(2, 1000, "system_server_io", 800));
        data.putString("Uid1kPrcTop1", processRecord(2, 1000, "system", 900));
        data.putString("Uid1kPrcTop2", "r 2 u 1000 short");

        UidPowerConsumeStatsManager manager = new UidPowerConsumeStatsManager();
        manager.parserData(data);
        assertEquals(4, manager.mUidPowers.size());
        assertEquals(2, manager.mUid1kProcessPowers.size());
        manager.calHotReason();

        List<String> names = names(manager);
        // Exactly one hot app per type: type 0 from the uid records, 1 from the uid-0 processes, 2
        // from the uid-1000 processes.
        assertEquals(3, names.size());
        assertTrue(names.toString(), names.contains("0:com.example.video"));
        assertTrue(names.toString(), names.contains("1:kworker"));
        assertTrue(names.toString(), names.contains("2:system_server_io"));
        for (UidPowerConsumeStatsManager.HotApp app : manager.mHotApp) {
            if (app.mType == 0) {
                // 50 equals the video record's total 40 plus its screen 10.
                assertEquals(50f, app.mPowerMah, 0.001f);
            }
        }
    }
}
