/*
 * Loads an XML configuration for the "sys_guardelf_google_restriction_list" filter from a content
 * provider. The XML is parsed into two static maps: named text values from item elements, and
 * named string lists from array elements holding value children. After every load,
 * addDefaultConfig fills in the two restriction lists and the enable flag when they are absent.
 * The single instance is created by getInstance and loads once at construction. updateRusConfig
 * clears and reloads the maps under mLock, and the getters read them under the same lock.
 */
package com.coloros.powermanager.google;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.coloros.util.OppoLog;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RUSHelper {
    private final static String TAG = "RUSHelper";

    private static final String TAG_ITEM = "item";
    private static final String TAG_ARRAY = "array";
    private static final String TAG_ARRAYITEM = "value";
    private static final String ATTR_NAME = "name";

    /**
     * Only the xml column of this table is read, from rows selected by filtername.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://com.nearme.romupdate.provider.db/update_list");
    private static final String COLUMN_NAME_XML = "xml";

    public static final String ITEM_GOOGLE_RESTRICTION_LIST = "google_restriction_list";
    public static final String ITEM_GOOGLE_NETWORK_RESTRICTION_LIST = "google_network_restriction_list";
    public static final String ITEM_GOOGLE_RESTRICTION_ENABLE = "google_restriction_enable";
    public static final boolean DEFAULT_GOOGLE_RESTRICT_ENABLE = true;

    /**
     * Item name maps to text, array name maps to list; the getters and updateRusConfig use them
     * under mLock.
     */
    private static final HashMap<String, String> sPowerItemMap = new HashMap<String, String>();
    private static final HashMap<String, ArrayList<String>> sPowerArrayMap = new HashMap<String, ArrayList<String>>();
    public static RUSHelper mInstance = null;
    private Object mLock = new Object();

    /**
     * Applied only when the parsed config has no google_restriction_list array at all.
     */
    private static final String[] DEFAULT_GOOGLE_RESTRICT_LIST = {"com.google.android.gms", "com.google.android.gsf",
            "com.android.vending", "com.google.android.backuptransport"};

    private static final String[] DEFAULT_GOOGLE_NET_RESTRICT_LIST = {"com.google.android.gms",
            "com.google.android.configupdater", "com.android.vending"};


    /**
     * An empty or unavailable document leaves the maps holding only the defaults.
     */
    private RUSHelper(Context context) {
        String xmldata = getDataFromProvider(context, "sys_guardelf_google_restriction_list");

        if (!TextUtils.isEmpty(xmldata)) {
            parseFilterListFromXml(context, xmldata);
        }
        addDefaultConfig();
    }

    /**
     * Creation is serialized on the class, so only one instance is built; the Context of that
     * first call is the one used for the initial load.
     */
    public static RUSHelper getInstance(Context context) {
        synchronized (RUSHelper.class) {
            if (mInstance == null) {
                mInstance = new RUSHelper(context);
            }
            return mInstance;
        }
    }

    /**
     * Returns the stored value whenever the key exists, even a null one; defaultValue is used only
     * when the key is absent.
     */
    public String getItemConfig(String item, String defaultValue) {
        synchronized (mLock) {
            return (sPowerItemMap.containsKey(item) ? sPowerItemMap.get(item) : defaultValue);
        }
    }

    /**
     * Hands out the stored list itself rather than a copy. The two restriction lists always exist
     * after a load, and null comes back only for other unknown names.
     */
    public ArrayList<String> getArrayConfig(String array) {
        synchronized (mLock) {
            return (sPowerArrayMap.containsKey(array) ? sPowerArrayMap.get(array) : null);
        }
    }

    /**
     * Clearing and refilling happen inside one lock, so readers never see empty maps in between; a
     * failed or empty load leaves just the defaults.
     */
    public void updateRusConfig(Context context) {
        String xmldata = getDataFromProvider(context, "sys_guardelf_google_restriction_list");

        synchronized (mLock) {
            sPowerItemMap.clear();
            sPowerArrayMap.clear();
            if (!TextUtils.isEmpty(xmldata)) {
                parseFilterListFromXml(context, xmldata);
            }
            addDefaultConfig();
        }
    }

    /**
     * Reads the xml column of the first matching row. No row, a null cursor or any exception gives
     * null, and the cursor is closed in every case.
     */
    private String getDataFromProvider(Context context, String filtername) {
        Cursor cursor = null;
        String data = null;
        try {
            cursor = context.getContentResolver().query(CONTENT_URI,
                    new String[]{COLUMN_NAME_XML},
                    "filtername=\"" + filtername + "\"", null, null);

            if (cursor != null && cursor.getCount() > 0) {
                int idx = cursor.getColumnIndex(COLUMN_NAME_XML);
                cursor.moveToNext();
                data = cursor.getString(idx);
            } else {
                data = null;
                OppoLog.w(TAG, "The Filtrate app cursor is null !!!");
            }
        } catch (Exception e) {
            data = null;
            OppoLog.w(TAG, "We can not get Filtrate app data from provider,because of " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return data;
    }

    /**
     * Fills the maps as it goes. For example, <r><array
     * name="a"><value>p</value><value>q</value></array><item name="e">false</item></r> stores
     * a=[p,q] when the item start tag is reached, then stores e="false".
     */
    private void parseFilterListFromXml(Context context, String xmlData) {

        ArrayList<String> array = new ArrayList<String>();

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xmlData));

            String arrayName = null;
            boolean inArray = false;
            int type;

            // Moves to the root start tag, so the loop only sees what lies inside it.
            parser.nextTag();
            while (true) {
                type = parser.next();
                if (type == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();
                    if (tagName == null) break;
                    // An array closes only at the next start tag that is not a value, or at end of
                    // document. Its end tag does nothing, so a value placed right after </array>
                    // still joins that list.
                    if (inArray && !tagName.equals(TAG_ARRAYITEM)) {
                        // Cloned because the same list object is cleared and refilled for the next
                        // array; without the copy every name would share one list.
                        sPowerArrayMap.put(arrayName, (ArrayList<String>) array.clone());
                        inArray = false;
                    }
                    if (TAG_ARRAY.equals(tagName)) {
                        array.clear();
                        arrayName = parser.getAttributeValue(null, ATTR_NAME);
                        inArray = true;
                    } else if (tagName.equals(TAG_ITEM) || tagName.equals(TAG_ARRAYITEM)) {
                        // Only items carry a key. A value never reaches this point outside an
                        // array, since it is dropped there.
                        String k = !inArray ? parser.getAttributeValue(null, ATTR_NAME) : null;
                        // An element without text, such as <item name="x"/>, yields END_TAG here
                        // and stores nothing.
                        if (parser.next() == XmlPullParser.TEXT) {
                            String v = parser.getText();
                            if (tagName.equals(TAG_ITEM)) sPowerItemMap.put(k, v);
                            else if (inArray) array.add(v);
                        }
                    }
                }
                if (type == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }

            // Stores an array left open at end of document, since no later start tag closed it.
            if (inArray) sPowerArrayMap.put(arrayName, (ArrayList<String>) array.clone());

        } catch (NullPointerException e) {
            OppoLog.w(TAG, "failed parsing " + e);
        } catch (NumberFormatException e) {
            OppoLog.w(TAG, "failed parsing " + e);
        } catch (XmlPullParserException e) {
            OppoLog.w(TAG, "failed parsing " + e);
        } catch (IOException e) {
            OppoLog.w(TAG, "failed parsing " + e);
        } catch (IndexOutOfBoundsException e) {
            OppoLog.w(TAG, "failed parsing " + e);
        }
    }

    /**
     * Defaults apply only to an absent list. A list that is present is kept exactly as parsed,
     * even if it is empty.
     */
    private void addDefaultConfig() {
        ArrayList<String> array = sPowerArrayMap.get(RUSHelper.ITEM_GOOGLE_RESTRICTION_LIST);
        if (array == null) {
            array = new ArrayList<String>();
            sPowerArrayMap.put(RUSHelper.ITEM_GOOGLE_RESTRICTION_LIST, array);
            for (String pkg : DEFAULT_GOOGLE_RESTRICT_LIST) {
                if (!array.contains(pkg)) {
                    array.add(pkg);
                }
            }
        }

        array = sPowerArrayMap.get(RUSHelper.ITEM_GOOGLE_NETWORK_RESTRICTION_LIST);
        if (array == null) {
            array = new ArrayList<String>();
            sPowerArrayMap.put(RUSHelper.ITEM_GOOGLE_NETWORK_RESTRICTION_LIST, array);
            for (String pkg : DEFAULT_GOOGLE_NET_RESTRICT_LIST) {
                if (!array.contains(pkg)) {
                    array.add(pkg);
                }
            }
        }

        // A stored value, whatever its text, is kept; only a missing key gets "true".
        if (!sPowerItemMap.containsKey(RUSHelper.ITEM_GOOGLE_RESTRICTION_ENABLE)) {
            sPowerItemMap.put(RUSHelper.ITEM_GOOGLE_RESTRICTION_ENABLE, String.valueOf(true));
        }
    }

}
