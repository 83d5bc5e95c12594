/*
 * Stand-in for the maker's SDK class com.color.settings.ColorSettings: it reads and
 * writes config files under /data/oppo/coloros/<name>. readConfig returns null when the file is
 * absent; writeConfigString returns 0, or -1 when the file cannot be written.
 */
package com.color.settings;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ColorSettings {
    private static final String TAG = "ColorSettings";
    private static final String CONFIG_DIR = "/data/oppo/coloros/";

    public static InputStream readConfig(Context context, String name, int type) {
        File file = new File(CONFIG_DIR, name);
        try {
            return file.exists() ? new FileInputStream(file) : null;
        } catch (IOException e) {
            Log.w(TAG, "readConfig " + file + ": " + e);
            return null;
        }
    }

    public static int writeConfigString(Context context, String name, int type, String content) {
        File file = new File(CONFIG_DIR, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return 0;
        } catch (IOException e) {
            Log.w(TAG, "writeConfigString " + file + ": " + e);
            return -1;
        }
    }
}
