/*
 * Keeps a stored XML config for crash and ANR reporting up to date and parses it into an
 * EapConfig. updateEapConfig starts a background thread whose runnable holds mLock while it either
 * seeds the stored file from a bundled asset at boot or copies XML fetched from a content
 * provider. In both cases the stored file is written only when the incoming version is not lower
 * than the stored one. readEapConfig reads the stored file through ColorSettings, falls back to
 * the asset when none exists, and maps each known tag onto an EapConfig setter.
 */
package com.coloros.performance.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Xml;

import com.color.settings.ColorSettings;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;

public class EapConfigManager {
    public static final String EAP_CONFIG_FULL_FILE_NAME =
            "/data/oppo/coloros/eap_moa/config/eap_config_list.xml";
    /**
     * Filter name passed to getDataFromProvider to pick the provider row that holds the updated
     * XML.
     */
    public static final String EAP_CONFIG_LIST = "sys_eap_config_list";
    private static final boolean LOG_SWITCH =
            SystemProperties.getBoolean("persist.sys.assert.panic", false);
    private static final Uri CONTENT_URI =
            Uri.parse("content://com.nearme.romupdate.provider.db/update_list");
    /**
     * Relative name used with ColorSettings.readConfig and writeConfigString, both in mode 0, for
     * reading and writing the stored config.
     */
    private static final String EAP_CONFIG_FILE_NAME =
            "eap_moa/config/eap_config_list.xml";
    /**
     * Asset bundled with the app; the boot path copies it in, and readEapConfig parses it directly
     * when the stored file is absent.
     */
    private static final String EAP_DEFAULT_CONFIG_FILE_NAME =
            "eap_default_config_list.xml";
    private static final String TAG = "EapConfigManager";

    /**
     * version is the only tag getVersion looks at; readEapConfig matches the other tag names
     * below.
     */
    private static final String TAG_VERSION = "version";
    private static final String TAG_OWN_JAVA_CRASH_LOG_SWITCH = "ownJavaCrashLogSwitch";
    private static final String TAG_OTHER_JAVA_CRASH_LOG_SWITCH = "otherJavaCrashLogSwitch";
    private static final String TAG_WHITE_PKG = "whitePkg";
    private static final String TAG_WHITE_PKG_KEY = "whitePkgKey";
    private static final String TAG_CRASH_MERGE_PERIOD = "crashMergePeriod";
    private static final String TAG_CRASH_MERGE_CACHE_MAX_COUNT = "crashMergeCacheMaxCount";
    private static final String TAG_CRASH_MERGE_REPEAT_THRESHOLD = "crashMergeRepeatThreshold";
    private static final String TAG_CRASH_MERGE_REPORTED_SWITCH = "crashMergeReportedSwitch";
    private static final String TAG_ANR_MERGE_PERIOD = "anrMergePeriod";
    private static final String TAG_ANR_MERGE_CACHE_MAX_COUNT = "anrMergeCacheMaxCount";
    private static final String TAG_ANR_MERGE_REPEAT_THRESHOLD = "anrMergeRepeatThreshold";
    private static final String TAG_ANR_MERGE_REPORTED_SWITCH = "anrMergeReportedSwitch";


    /**
     * Only column requested from the provider; its string value is the whole XML document.
     */
    private static final String COLUMN_NAME_XML = "xml";
    /**
     * Serializes the body of every UpdateEapConfigRunnable, so a boot seed and a provider update
     * on separate threads do not interleave their read, compare and write steps.
     */
    private static final Object mLock = new Object();
    /**
     * Does one update pass per run; the isBoot flag set at construction picks the source, either
     * the asset or the provider.
     */
    private static class UpdateEapConfigRunnable implements Runnable {
        private Context mContext;
        private boolean mIsBoot;

        public UpdateEapConfigRunnable(Context context, boolean isBoot) {
            // The application context is kept because the runnable does its work later, on its own
            // thread.
            this.mContext = context.getApplicationContext();
            this.mIsBoot = isBoot;
        }

        @Override
        public void run() {
            synchronized (mLock) {
                if (mIsBoot) {
                    updateDefaultEapConfigFile();
                } else {
                    updateEapConfigFile();
                }
            }
        }

        // update eap config when the provider data changed
        private void updateEapConfigFile() {
            InputStream existedConfigInStream = null;
            InputStream updateConfigInStream = null;
            // Null or empty when the provider has no matching row or the query throws; in that
            // case nothing is read or written.
            String dataFromProvider = getDataFromProvider(EapConfigManager.EAP_CONFIG_LIST);

            if (!TextUtils.isEmpty(dataFromProvider)) {
                // If readConfig returns null, the provider data is written straight away;
                // otherwise it is written only if its version is at least the stored one. For
                // example, stored version 3 with provider version 5 writes, while provider version
                // 2 keeps the stored file.
                try {
                    // loads file existed
                    existedConfigInStream = ColorSettings.readConfig(mContext, EAP_CONFIG_FILE_NAME,
                            0);

                    // loads data from the provider
                    updateConfigInStream = new ByteArrayInputStream(
                            dataFromProvider.getBytes("UTF-8"));
                    // check config version
                    if (existedConfigInStream == null
                            || checkConfigUpdate(existedConfigInStream, updateConfigInStream)) {
                        // we need update local config file
                        if (ColorSettings.writeConfigString(mContext, EAP_CONFIG_FILE_NAME, 0,
                                dataFromProvider) < 0) {
                            // A negative result from writeConfigString means the write failed; the
                            // failure is only logged.
                            EapLog.e(TAG, "failed to update eap config file ");
                        }
                    }
                } catch (Exception e) {
                    // Catches encoding, read and parse failures alike; a failure before the write
                    // leaves the stored file as it was.
                    EapLog.e(TAG, "failed to update eap config file " + e.toString());
                } finally {
                    // close input stream, in anyway
                    if (existedConfigInStream != null) {
                        try {
                            existedConfigInStream.close();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                    }
                    if (updateConfigInStream != null) {
                        try {
                            updateConfigInStream.close();
                        } catch (IOException e3) {
                            e3.printStackTrace();
                        }
                    }
                }
            }
        }

        // update eap config from the default config on boot
        private void updateDefaultEapConfigFile() {
            InputStream sourceIn = null;
            InputStream existedConfigInStream = null;

            // Read before the try. If the asset cannot be opened, this is an empty string, which
            // getVersion scores as version 0.
            String eapConfig = getDefaultConfig();
            try {
                // Only FileNotFoundException is handled in this inner block, so a missing stored
                // file still reaches the write below. Any other exception jumps to the outer catch
                // and skips the write.
                try {
                    // loads file existed
                    existedConfigInStream = ColorSettings.readConfig(mContext, EAP_CONFIG_FILE_NAME, 0);

                    // loads default config from assets
                    sourceIn = new ByteArrayInputStream(eapConfig.getBytes("UTF-8"));

                    // Returns early when the stored file is newer, for example stored version 4
                    // against asset version 2. Equal versions fall through and rewrite the file
                    // with the asset.
                    if (!checkConfigUpdate(existedConfigInStream, sourceIn)) {
                        existedConfigInStream.close();
                        sourceIn.close();
                        return;
                    }
                } catch (FileNotFoundException e) {
                    EapLog.e(TAG, "eap config file is not exist ! ");
                }
                // Reached when the asset version is at least the stored one, or when the stored
                // file was not found.
                if (ColorSettings.writeConfigString(mContext, EAP_CONFIG_FILE_NAME, 0, eapConfig) < 0) {
                    EapLog.e(TAG, "failed to update eap default config file ");
                }
            } catch (Exception e1) {
                EapLog.d(TAG, "read eap_default_config_list failed " + e1.toString());
            } finally {
                if (sourceIn != null) {
                    try {
                        sourceIn.close();
                    } catch (Exception e2) {
                        EapLog.d(TAG, "failed to close state fileInputStream " + e2.toString());
                    }
                }
                if (existedConfigInStream != null) {
                    try {
                        existedConfigInStream.close();
                    } catch (Exception e3) {
                        EapLog.d(TAG, "failed to close state fileInputStream " + e3.toString());
                    }
                }
            }
        }

        // check whether the update config is not older than the existed one
        private boolean checkConfigUpdate(InputStream existedConfigInStream,
                InputStream updateConfigInStream) {
            boolean validConfig = false;
            // getVersion consumes each stream and returns 0 on a missing tag or a parse error. A
            // stored file with no readable version is therefore replaced by any update whose
            // version is 0 or more, and equal versions count as an update.
            if (getVersion(updateConfigInStream) >= getVersion(existedConfigInStream)) {
                // we need update local config file only the version is old
                validConfig = true;
            }
            if (!validConfig) {
                EapLog.d(TAG, "existed config is newer than current update config");
            }
            return validConfig;
        }

        private String getDataFromProvider(String filterName) {
            String[] projection = new String[] {
                    EapConfigManager.COLUMN_NAME_XML
            };
            String ret = null;
            Cursor cursor = null;
            try {
                // The selection matches rows whose filtername column equals filterName; the value
                // is quoted directly into the selection string.
                cursor = mContext.getContentResolver().query(CONTENT_URI, projection,
                        "filtername=\"" + filterName + "\"", null, null);

                // Only the first row is read, even when several rows match.
                if (cursor != null && cursor.getCount() > 0) {
                    int value_index = cursor.getColumnIndex(EapConfigManager.COLUMN_NAME_XML);
                    cursor.moveToNext();
                    ret = cursor.getString(value_index);
                }
            } catch (Exception e) {
                // Query failures map to null, which the caller treats the same as no data.
                return null;
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
            return ret;
        }

        /**
         * Parses just enough of the stream to find the first version element with non-empty text,
         * and returns its integer value. Returns 0 when the tag is absent or empty, or when
         * parsing or Integer.parseInt fails.
         */
        private int getVersion(InputStream in) {
            int version = 0;
            String tagName = null;
            try {
                final XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);

                int type;
                // Skips the prolog and any leading text up to the first start tag, or up to the
                // end of an empty document.
                while ((type = parser.next()) != XmlPullParser.START_TAG
                        && type != XmlPullParser.END_DOCUMENT) {
                    ; // Empty loop
                }
                tagName = parser.getName();
                // Walks the remaining events; an empty version element is skipped and the scan
                // goes on to a later one.
                do {
                    if (type == XmlPullParser.START_TAG
                            && TAG_VERSION.equals(tagName)) {
                        String vs = parser.nextText();
                        if (!TextUtils.isEmpty(vs)) {
                            version = Integer.parseInt(vs);
                            break;
                        }
                    }
                    type = parser.next();
                    tagName = parser.getName();
                } while (type != XmlPullParser.END_DOCUMENT);
            } catch (Exception e) {
                EapLog.e(TAG, "failed parsing eap config file ", e);
            }
            return version;
        }

        // read default config file from local
        private String getDefaultConfig() {
            // Reads the asset line by line and appends a newline after each line. On an
            // IOException, the text read so far is returned, which may be empty.
            BufferedReader reader = null;
            StringBuilder builder = new StringBuilder();
            try {
                reader = new BufferedReader(new InputStreamReader(
                        mContext.getAssets().open(EapConfigManager.EAP_DEFAULT_CONFIG_FILE_NAME),
                        "UTF-8"));
                for (; ; ) {
                    String line = reader.readLine();
                    if (null == line) {
                        break;
                    }
                    builder.append(line);
                    builder.append("\n");
                }
            } catch (IOException localIOException) {
                localIOException.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException localIOException2) {
                        localIOException2.printStackTrace();
                    }
                }
            }
            return builder.toString();
        }
    }

    /**
     * method for call update function
     *
     * @param context   context
     * @param isBoot whether boot complete
     */
    public static synchronized void updateEapConfig(Context context, boolean isBoot) {
        // Returns at once and the work runs on a new named thread. The class monitor held here
        // does not cover that thread; the thread's ordering comes from mLock.
        new Thread(new UpdateEapConfigRunnable(context, isBoot), "update_eap_moa_config").start();
    }

    /**
     * Function: read eap config from config file
     */
    public static synchronized EapConfig readEapConfig(Context context) {
        // Holds the class monitor for the whole read and parse, which is separate from the mLock
        // used by the update threads.
        InputStream existedConfigInStream = null;
        // Starts from EapConfig's own defaults, so any tag missing from the XML, and any tag after
        // a parse error, keeps its default value.
        EapConfig eapConfig = new EapConfig();
        try {
            existedConfigInStream = ColorSettings.readConfig(context, EAP_CONFIG_FILE_NAME, 0);
            if (existedConfigInStream == null) {
                EapLog.d(TAG, " existedConfigInStream is null ");
                // Falls back to the bundled asset when no stored config exists.
                existedConfigInStream = context.getAssets().open(EAP_DEFAULT_CONFIG_FILE_NAME);
            }

            if (existedConfigInStream == null) {
                EapLog.d(TAG, "default  ConfigInStream is null");
                return eapConfig;
            }

            // read and parse xml file
            final XmlPullParser parser = Xml.newPullParser();
            parser.setInput(existedConfigInStream, null);
            String tagName;
            int type;

            while ((type = parser.next()) != XmlPullParser.START_TAG
                    && type != XmlPullParser.END_DOCUMENT) {
                ; // Empty loop
            }
            // For each recognized start tag, nextText reads the element's text. Empty text leaves
            // the setting unchanged, and unknown tags are ignored.
            do {
                if (type == XmlPullParser.START_TAG) {
                    tagName = parser.getName();
                    if (TAG_OWN_JAVA_CRASH_LOG_SWITCH.equals(tagName)) {
                        String value = parser.nextText();
                        if (!TextUtils.isEmpty(value)) {
                            eapConfig.setOwnJavaCrashLogSwitch(Boolean.parseBoolean(value));
                        }
                    } else if (TAG_OTHER_JAVA_CRASH_LOG_SWITCH.equals(tagName)) {
                        String value = parser.nextText();
                        if (!TextUtils.isEmpty(value)) {
                            eapConfig.setOtherJavaCrashLogSwitch(
                                    Boolean.parseBoolean(value));
                        }
                    } else if (TAG_WHITE_PKG.equals(tagName)) {
                        String value = parser.nextText();
                        if (!TextUtils.isEmpty(value)) {
                            // whitePkg and whitePkgKey may appear many times, and each non-empty
                            // occurrence is added. For the other tags, a later occurrence
                            // overwrites an earlier one.
                            eapConfig.addWhitePkg(value);
                        }
                    } else if (TAG_WHITE_PKG_KEY.equals(tagName)) {
                        String value = parser.nextText();
                        if (!TextUtils.isEmpty(value)) {
                            eapConfig.addWhitePkgKey(value);
                        }
                    } else if (TAG_CRASH_MERGE_PERIOD.equals(tagName)) {
                        String value = parser.nextText();
                        if (!TextUtils.isEmpty(value)) {
                            eapConfig.setCrashMergePeriod(Long.parseLong(value));
                        }
                    } else if (TAG_CRASH_MERGE_CACHE_MAX_COUNT.equals(tagName)) {
                        String value = parser.nextText();
                        if (!TextUtils.isEmpty(value)) {
                            eapConfig.setCrashMergeCacheMaxCount(Integer.parseInt(value));
                        }
                    } else if (TAG_CRASH_MERGE_REPEAT_THRESHOLD.equals(tagName)) {
                        String value = parser.nextText();
                        if (!TextUtils.isEmpty(value)) {
                            eapConfig.setCrashMergeRepeatThreshold(Integer.parseInt(value));
                        }
                    } else if (TAG_CRASH_MERGE_REPORTED_SWITCH.equals(tagName)) {
                        String value = parser.nextText();
                        if (!TextUtils.isEmpty(value)) {
                            eapConfig.setCrashMergeReportedSwitch(Boolean.parseBoolean(value));
                        }
                    } else if (TAG_ANR_MERGE_PERIOD.equals(tagName)) {
                        String value = parser.nextText();
                        if (!TextUtils.isEmpty(value)) {
                            eapConfig.setAnrMergePeriod(Long.parseLong(value));
                        }
                    } else if (TAG_ANR_MERGE_CACHE_MAX_COUNT.equals(tagName)) {
                        String value = parser.nextText();
                        if (!TextUtils.isEmpty(value)) {
                            eapConfig.setAnrMergeCacheMaxCount(Integer.parseInt(value));
                        }
                    } else if (TAG_ANR_MERGE_REPEAT_THRESHOLD.equals(tagName)) {
                        String value = parser.nextText();
                        if (!TextUtils.isEmpty(value)) {
                            eapConfig.setAnrMergeRepeatThreshold(Integer.parseInt(value));
                        }
                    } else if (TAG_ANR_MERGE_REPORTED_SWITCH.equals(tagName)) {
                        String value = parser.nextText();
                        if (!TextUtils.isEmpty(value)) {
                            eapConfig.setAnrMergeReportedSwitch(Boolean.parseBoolean(value));
                        }
                    }
                }
                type = parser.next();
            } while (type != XmlPullParser.END_DOCUMENT);
        } catch (Exception e) {
            // Any failure, including a NumberFormatException from a malformed number, stops
            // parsing here, but the values set before it are still returned.
            EapLog.e(TAG, "failed parsing eap config file ", e);
        } finally {
            if (existedConfigInStream != null) {
                try {
                    existedConfigInStream.close();
                } catch (IOException e) {
                    EapLog.e(TAG, "failed to close state InputStream " + e);
                }
            }
        }

        EapLog.d(TAG, "readEapConfig\n" + eapConfig);
        return eapConfig;
    }
}
