/*
 * Checks CpuUtils against this JVM's own process: each reading is a baseline call, 300 ms of busy
 * work, then a second call whose percentage must lie above 0 and at most 100.
 */
package com.coloros.performance.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CpuUtilsTest {

    private static void burn(long millis) {
        long end = System.currentTimeMillis() + millis;
        double x = 0;
        while (System.currentTimeMillis() < end) {
            x += Math.sqrt(x + 1);
        }
    }

    @Test
    public void systemAndProcessUsageFromProc() {
        CpuUtils.getCpuUsage();
        burn(300);
        double usage = CpuUtils.getCpuUsage();
        assertTrue("usage " + usage, usage > 0 && usage <= 100);

        // Passing the test's own pid as both arguments makes both shares rise with the busy loop;
        // the first call's result is ignored.
        int pid = (int) ProcessHandle.current().pid();
        CpuUtils cpuUtils = new CpuUtils();
        cpuUtils.getProcessCpuUsage(pid, -1);
        burn(300);
        CpuInfo info = cpuUtils.getProcessCpuUsage(pid, pid);
        assertTrue("apk " + info.mApkCpu, info.mApkCpu > 0 && info.mApkCpu <= 100);
        assertTrue("surface " + info.mSurfaceCpu, info.mSurfaceCpu > 0 && info.mSurfaceCpu <= 100);
    }

    @Test
    public void processThatDoesNotExistUsesNothing() {
        CpuUtils cpuUtils = new CpuUtils();
        cpuUtils.getProcessCpuUsage(Integer.MAX_VALUE, -1);
        burn(50);
        CpuInfo info = cpuUtils.getProcessCpuUsage(Integer.MAX_VALUE, -1);
        assertEquals(0, info.mApkCpu, 0);
        assertEquals(0, info.mSurfaceCpu, 0);
        // A pid of -1 gives -1 for the app share, not 0.
        CpuInfo skipped = cpuUtils.getProcessCpuUsage(-1, -1);
        assertEquals(-1, skipped.mApkCpu, 0);
    }
}
