package com.coloros.performance.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Looks processes up in /proc.
 */
public class ProcessUtils {

    /**
     * Returns the pid of the first running process whose command line starts with processName
     * (its first argument), or -1 when there is none.
     */
    public static int getSystemProcessPID(String processName) {
        File[] dirs = new File("/proc").listFiles();
        if (processName == null || dirs == null) {
            return -1;
        }
        byte[] buffer = new byte[512];
        for (File dir : dirs) {
            String name = dir.getName();
            if (!name.matches("[0-9]+")) {
                continue;
            }
            try (FileInputStream in = new FileInputStream(new File(dir, "cmdline"))) {
                int length = in.read(buffer);
                int end = 0;
                while (end < length && buffer[end] != 0) {
                    end++;
                }
                if (processName.equals(new String(buffer, 0, end, "UTF-8"))) {
                    return Integer.parseInt(name);
                }
            } catch (IOException e) {
                // the process has gone
            }
        }
        return -1;
    }
}
