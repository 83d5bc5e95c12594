/*
 * Reads two XML lists from the ROM-update provider by filter name and flattens each one into a map
 * from element name to text. updateFromProvider sets the volatile switch from one map and stages
 * every entry of the other into the shared SmartDozeConfig before committing it. The constructor
 * does a first read synchronously and then registers an observer that repeats the whole read on
 * each change. The method is synchronized, so a read from the observer's thread never interleaves
 * with another read.
 */
package com.coloros.powermanager.smartdoze.rus;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.coloros.powermanager.smartdoze.SmartDozeConfig;
import com.coloros.util.OppoLog;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Smart-doze values pushed through the ROM-update provider: the feature switch (list
 * guardelf_smart_doze_support, element of the same name, "true" or "false") and the tuning values
 * (list guardelf_smart_doze_config, one element per SmartDozeConfig tag). Both are read at start
 * and again on each change of the provider; tuning values are staged into SmartDozeConfig and
 * committed to its file.
 */
public class RomUpdateHelper {
    private static final String TAG = SmartDozeConfig.PRE_TAG + "RomUpdateHelper";
    private static final Uri CONTENT_URI = Uri.parse("content://com.nearme.romupdate.provider.db/update_list");
    private static final String COLUMN_NAME_XML = "xml";
    private static final String COLUMN_NAME_FILTER = "filtername";

    private static RomUpdateHelper sInstance;

    private Context mContext;
    /**
     * It is written under the lock, possibly on the observer's delivery thread, and read without a
     * lock by isMainSwitchOpen.
     */
    private volatile boolean mMainSwitchOpen = false;

    /**
     * With a null handler, onChange runs on whatever thread delivers the notification, not on a
     * looper.
     */
    private final ContentObserver mRusObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            updateFromProvider();
        }
    };

    private RomUpdateHelper(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        updateFromProvider();
        // notifyForDescendants is true, so a change to any row under update_list triggers a full
        // reread of both lists.
        mContext.getContentResolver().registerContentObserver(CONTENT_URI, true, mRusObserver);
    }

    public static synchronized RomUpdateHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RomUpdateHelper(context);
        }
        return sInstance;
    }

    public boolean isMainSwitchOpen() {
        return mMainSwitchOpen;
    }

    /**
     * A missing switch list leaves the feature closed; a missing config list stages nothing.
     */
    public synchronized void updateFromProvider() {
        Map<String, String> switchValues = parseValues(getDataFromProvider(SmartDozeConfig.SMART_DOZE_SWITCH));
        // parseBoolean gives false for null or for any text other than "true" in any case. So
        // "TRUE" opens the feature, while "1", a missing element or a failed parse leaves it
        // closed.
        mMainSwitchOpen = Boolean.parseBoolean(switchValues.get(SmartDozeConfig.SMART_DOZE_SWITCH));

        SmartDozeConfig config = SmartDozeConfig.getInstance();
        Map<String, String> configValues = parseValues(getDataFromProvider(SmartDozeConfig.SMAR_TDOZE_CONFIG));
        for (Map.Entry<String, String> entry : configValues.entrySet()) {
            // The map holds one value per element name, so a repeated tag stages only its last
            // text.
            config.updateConfig(entry.getKey(), entry.getValue());
        }
        // The commit runs on every read, even when nothing was staged.
        config.commitRusConfig(true);
        OppoLog.d(TAG, "switch = " + mMainSwitchOpen + ", config = " + configValues);
    }

    private String getDataFromProvider(String filterName) {
        Cursor cursor = null;
        try {
            // The list name is bound as a selection argument, and only the xml column is fetched.
            cursor = mContext.getContentResolver().query(CONTENT_URI, new String[]{COLUMN_NAME_XML},
                    COLUMN_NAME_FILTER + "=?", new String[]{filterName}, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first matching row is used.
                return cursor.getString(cursor.getColumnIndex(COLUMN_NAME_XML));
            }
            OppoLog.d(TAG, "no rus data of " + filterName);
        } catch (Exception e) {
            // Any failure of the query or the column lookup is logged and treated like missing
            // data, so the method returns null.
            OppoLog.w(TAG, "can not read rus data of " + filterName + ": " + e);
        } finally {
            // The finally block closes the cursor on every path, including the early return.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The text of each element that holds text, by element name.
     */
    private Map<String, String> parseValues(String xml) {
        Map<String, String> values = new HashMap<String, String>();
        // Null or empty text returns an empty map without creating a parser.
        if (TextUtils.isEmpty(xml)) {
            return values;
        }
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(xml));
            String name = null;
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG) {
                    // The name tracks the most recently opened element that is still open.
                    name = parser.getName();
                } else if (type == XmlPullParser.TEXT && name != null && !parser.isWhitespace()) {
                    values.put(name, parser.getText().trim());
                } else if (type == XmlPullParser.END_TAG) {
                    // Clearing the name drops text that follows a closing tag. For example,
                    // <a><b>x</b>y</a> yields b=x, and y is ignored because no name is set after
                    // </b>.
                    name = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // A parse error partway through keeps the entries already read.
            OppoLog.w(TAG, "failed parsing " + e);
        }
        return values;
    }
}
