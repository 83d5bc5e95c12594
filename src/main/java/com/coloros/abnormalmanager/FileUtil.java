/*
 * Loads an on-device XML config of flagged app versions, crash patterns, permission notices and
 * localized dialog texts into a process-wide singleton, then answers lookups against it.
 * readRomBlackFile parses the file in one pass into scalar settings and temporary lists, and
 * mergeParseInfo folds the localized texts into the entries before swapping them into
 * mParseXmlInfos under that list's lock. The lookup methods scan the list, set the match's dialog
 * text to the zh-CN, zh-TW or English text, and parseText splits such templates into four dialog
 * parts. MD5 helpers hash files or strings to lowercase hex.
 */
package com.coloros.abnormalmanager;

import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

public class FileUtil {
    private static final String TAG = "AbnormalAppMonitor_fileUtil";
    /**
     * Length of a single-digit hex string; bytes2hex pads such strings with a leading zero so
     * every byte yields two characters.
     */
    private static final int MD5_CHECK_NUM = 1;
    /**
     * Masks a signed byte to 0..255 before hex conversion, so byte -1 becomes "ff" rather than
     * "ffffffff".
     */
    private static final int MD5_CHECK_MASK = 0xff;
    /**
     * Path of the ROM blacklist config file.
     */
    private static String sRomBlackFile = "/data/oppo/coloros/startup/sys_rom_black_list.xml";

    /**
     * Entries from abnormal, crash and permission tags; replaced as a whole after each read, and
     * the list object itself is the lock for every read and write of its contents.
     */
    private List<ParseXmlInfo> mParseXmlInfos;
    /**
     * Stay null until a notificationSubText tag with the matching locale key is read.
     */
    private String mNotificationSubTextZh;
    private String mNotificationSubTextEn;
    private String mNotificationSubTextTw;
    /**
     * Only its three localized texts are used; they hold the template that getAppUpdateDialogText
     * passes to parseText.
     */
    private ParseXmlInfo mAppUpdateInfo;
    private ParseXmlInfo mPrivacyProtectInfo;
    /**
     * These defaults apply until the file supplies a value; a later read overwrites only the
     * values present in the file, so others keep their earlier values.
     */
    private boolean mMoudleEnble = false;
    private boolean mAppUpdateEnble = true;
    private int mDialogNormalType = 0;
    private int mDialogCrashType = 0;
    private int mTimeDeLine = -7;
    private int mServerSwtich = 1;
    private int mDialogCheckTime = 1000;
    private int mAppUpdateDate = -1;
    private int mMonitorStartDelay = 2000;
    private static FileUtil sFileUtil = null;

    /**
     * Creates the holders up front so lookups and text setters never meet a null list or info
     * object.
     */
    private FileUtil() {
        mParseXmlInfos = new ArrayList<>();
        mAppUpdateInfo = new ParseXmlInfo();
        mPrivacyProtectInfo = new ParseXmlInfo();
    }

    /**
     * Synchronized so concurrent first callers share one instance.
     */
    public static synchronized FileUtil getInstance() {
        if (sFileUtil == null) {
            sFileUtil = new FileUtil();
        }
        return sFileUtil;
    }

    /**
     * Loads the config file into this singleton through readRomBlackFile.
     */
    public void initData(AbnormalManagerService abnormalManagerService) {
        readRomBlackFile();
    }

    /**
     * Reads the config in a single forward pass; a tag that refers to a type or category is
     * understood only if the declaring entry came earlier in the document.
     */
    public void readRomBlackFile() {
        // Collected locally and published only at the end, so readers keep the old list while
        // parsing runs.
        List<ParseXmlInfo> parseXmlInfos = new ArrayList<ParseXmlInfo>();
        List<ParseXmlInfo> typeTexts = new ArrayList<ParseXmlInfo>();
        List<ParseXmlInfo> categoryTexts = new ArrayList<ParseXmlInfo>();
        // Names of types and categories seen so far; later elements with these tag names are read
        // as localized texts.
        List<String> typeNames = new ArrayList<String>();
        List<String> categoryNames = new ArrayList<String>();

        File file = new File(sRomBlackFile);
        // If the file is missing, the open throws into the Throwable catch, and mergeParseInfo
        // still runs with empty lists, clearing mParseXmlInfos.
        FileInputStream inputStream =  null;
        try {
            inputStream = new FileInputStream(file);
            final XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, null);
            while (true) {
                int event = parser.next();
                // getName is null for text and end-of-document events; the equals calls on
                // constants handle that.
                final String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    // dialogType must come before the abnormal and crash tags, because the current
                    // normal and crash types are copied into each entry as it is created.
                    if ("dialogType".equals(tag)) {
                        String enable = parser.getAttributeValue(null, "enable");
                        String normalType = parser.getAttributeValue(null, "normalType");
                        String crashType = parser.getAttributeValue(null, "crashType");
                        // Caught locally so a bad number here does not stop the rest of the file;
                        // values assigned before the failure stay set.
                        try {
                            if (enable != null) {
                                mMoudleEnble = Boolean.parseBoolean(enable);
                            }
                            if (normalType != null) {
                                mDialogNormalType = Integer.parseInt(normalType);
                            }
                            if (crashType != null) {
                                mDialogCrashType = Integer.parseInt(crashType);
                            }
                        } catch (Exception e) {
                            UtilsLog.e(TAG, "failed parsing XML_TAG_DIALOG_TYPE " + e);
                        }
                    } else if ("remoteServer".equals(tag)) {
                        String date = parser.getAttributeValue(null, "date");
                        String switchStr = parser.getAttributeValue(null, "switch");
                        if (!TextUtils.isEmpty(date)) {
                            // Unlike dialogType, a non-numeric value here is not caught locally
                            // and ends the whole parse via the outer catch.
                            mTimeDeLine = Integer.parseInt(date);
                        }
                        if (!TextUtils.isEmpty(switchStr)) {
                            mServerSwtich = Integer.parseInt(switchStr);
                        }
                    } else if ("dialogCheckTime".equals(tag)) {
                        // nextText returns the element's text and moves the parser to its end tag.
                        String checktime = parser.nextText();
                        if (!TextUtils.isEmpty(checktime)) {
                            mDialogCheckTime = Integer.parseInt(checktime);
                        }
                    } else if ("appUpdate".equals(tag)) {
                        String enable = parser.getAttributeValue(null, "enable");
                        String date = parser.getAttributeValue(null, "date");
                        try {
                            if (!TextUtils.isEmpty(enable)) {
                                mAppUpdateEnble = Boolean.parseBoolean(enable);
                            }
                            if (!TextUtils.isEmpty(date)) {
                                mAppUpdateDate = Integer.parseInt(date);
                            }
                        } catch (Exception e) {
                            //Do nothing
                        }
                    } else if ("monitorStartDelay".equals(tag)) {
                        // A non-numeric delay ends the parse through the outer catch, keeping only
                        // what was collected before.
                        String delayValue = parser.nextText();
                        if (!TextUtils.isEmpty(delayValue)) {
                            mMonitorStartDelay = Integer.parseInt(delayValue);
                        }
                    } else if ("abnormal".equals(tag)) {
                        String type = parser.getAttributeValue(null, "type");
                        String minVersionCode = parser.getAttributeValue(null, "min");
                        String maxVersionCode = parser.getAttributeValue(null, "max");
                        // Attributes must be read first, because nextText moves the parser off the
                        // start tag.
                        String key = parser.nextText();
                        // All four values are required; an incomplete element is skipped without
                        // logging.
                        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(type) &&
                                !TextUtils.isEmpty(minVersionCode) && !TextUtils.isEmpty(maxVersionCode)) {
                            int minCode = Integer.parseInt(minVersionCode);
                            int maxCode = Integer.parseInt(maxVersionCode);
                            ParseXmlInfo parseXmlInfo
                                    = new ParseXmlInfo(tag, key, type, minCode, maxCode, "", mDialogNormalType);
                            parseXmlInfos.add(parseXmlInfo);
                            // Registers the type so a later element named after it supplies this
                            // entry's localized text.
                            typeNames.add(type);
                        }
                    } else if ("crash".equals(tag)) {
                        String type = parser.getAttributeValue(null, "type");
                        String logcatKey = parser.getAttributeValue(null, "key");
                        String key = parser.nextText();
                        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(type) &&
                                !TextUtils.isEmpty(logcatKey)) {
                            // Crash entries carry a zero version range and their logcat key from
                            // the key attribute.
                            ParseXmlInfo parseXmlInfo = new ParseXmlInfo(tag, key, type, 0, 0,
                                    logcatKey, mDialogCrashType);
                            parseXmlInfos.add(parseXmlInfo);
                            typeNames.add(type);
                        }
                    } else if ("permission".equals(tag)) {
                        String category = parser.getAttributeValue(null, "category");
                        String type = parser.getAttributeValue(null, "type");
                        String dialogType = parser.getAttributeValue(null, "dialogType");
                        String dialogKey = parser.getAttributeValue(null, "key");
                        String uiNeedBt = parser.getAttributeValue(null, "bt");
                        String key = parser.nextText();
                        // All six values are required; a non-numeric dialogType then aborts the
                        // rest of the parse.
                        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(type) &&
                                !TextUtils.isEmpty(dialogKey) && !TextUtils.isEmpty(uiNeedBt)
                                && !TextUtils.isEmpty(dialogType) && !TextUtils.isEmpty(category)) {
                            int typeValue = Integer.parseInt(dialogType);
                            ParseXmlInfo parseXmlInfo = new ParseXmlInfo(tag, key, category, type, dialogKey, uiNeedBt, typeValue);
                            parseXmlInfos.add(parseXmlInfo);
                            typeNames.add(type);
                            // Registers the category so later elements named after it are read as
                            // category templates.
                            categoryNames.add(category);
                        }
                    } else if ("notificationSubText".equals(tag)) {
                        String key = parser.getAttributeValue(null, "key");
                        String value = parser.nextText();
                        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                            // Keys other than these three locales are ignored; a repeated key
                            // overwrites the earlier value.
                            if ("zh-CN".equals(key)) {
                                mNotificationSubTextZh = value;
                            } else if("zh-TW".equals(key)) {
                                mNotificationSubTextTw = value;
                            } else if("en-US".equals(key)) {
                                mNotificationSubTextEn = value;
                            }
                        }
                    } else if (typeNames.contains(tag)) {
                        String category = parser.getAttributeValue(null, "category");
                        String key = parser.getAttributeValue(null, "key");
                        String text = parser.nextText();
                        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(key)) {
                            // Category and locale key are kept so mergeParseInfo can match this
                            // text to a category template.
                            ParseXmlInfo parseXmlInfo = new ParseXmlInfo(tag, text, category, key);
                            typeTexts.add(parseXmlInfo);
                        }
                    } else if (categoryNames.contains(tag)) {
                        String key = parser.getAttributeValue(null, "key");
                        String text = parser.nextText();
                        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(key)) {
                            // Category texts get no category of their own, so the merge's first
                            // pass never substitutes into them.
                            ParseXmlInfo parseXmlInfo = new ParseXmlInfo(tag, text, null, key);
                            categoryTexts.add(parseXmlInfo);
                        }
                    } else if ("appupdateText".equals(tag)) {
                        // Java evaluates arguments left to right, so the key attribute is read
                        // before nextText leaves the start tag.
                        initAppUpdateText(parser.getAttributeValue(null, "key"), parser.nextText());
                    } else if ("permissionPrivacyText".equals(tag)) {
                        initPrivacyProtectText(parser.getAttributeValue(null, "key"), parser.nextText());
                    }
                }
                // Only END_DOCUMENT or an exception leaves the loop.
                if (event == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
        } catch (Throwable th) {
            UtilsLog.e(TAG, "failed parsing " + th);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    UtilsLog.e(TAG, "Failed to close state FileInputStream " + e2);
                }
            }
        }
        // Runs after failures too, so a partial or empty result replaces the previous list.
        mergeParseInfo(parseXmlInfos, typeTexts, categoryTexts);
    }

    /**
     * Two passes: first, each type text with a category whose locale key matches a category
     * template is substituted into that template; then each entry takes its type's texts per
     * locale.
     */
    private void mergeParseInfo(List<ParseXmlInfo> parseXmlInfos, List<ParseXmlInfo> typeTexts,
                                List<ParseXmlInfo> categoryTexts) {
        for (int i = 0;i < typeTexts.size(); i++) {
            ParseXmlInfo parseXmlInfo = typeTexts.get(i);
            for (int j = 0; j < categoryTexts.size(); j++) {
                ParseXmlInfo categoryText  = categoryTexts.get(j);
                // Matches on category name and locale key, e.g. a type text "camera" in category
                // perm with key en-US pairs with the perm template keyed en-US.
                if (parseXmlInfo.getCategory() != null &&
                        parseXmlInfo.getCategory().equals(categoryText.getTagName()) &&
                        parseXmlInfo.getTagKey().equals(categoryText.getTagKey())) {
                    String defaultText = parseXmlInfo.getTagText();
                    String modifyText = categoryText.getTagText();
                    // The last "*" is the slot; since index must be above 0, a "*" in first
                    // position or no "*" leaves the type text unchanged.
                    int index = modifyText.lastIndexOf("*");
                    if (index > 0) {
                        StringBuilder stringBuilder = new StringBuilder(200);
                        // For template "Allow * access" and type text "camera", the result is
                        // "Allow camera access".
                        stringBuilder.append(modifyText.substring(0, index));
                        stringBuilder.append(defaultText);
                        index++;
                        stringBuilder.append(modifyText.substring(index, modifyText.length()));
                        parseXmlInfo.setTagText(stringBuilder.toString());
                    }
                }
            }
        }

        // Second pass: entries whose type equals a type text's tag name take that text as their
        // zh-CN, zh-TW or English text; a later duplicate key overwrites an earlier one.
        for (int i = 0; i < parseXmlInfos.size(); i++) {
            ParseXmlInfo parseXmlInfo = parseXmlInfos.get(i);
            for (int j = 0; j < typeTexts.size(); j ++) {
                ParseXmlInfo typeText
                        = typeTexts.get(j);
                if (parseXmlInfo.getTagType() != null &&
                        parseXmlInfo.getTagType().equals(typeText.getTagName())) {
                    if ("zh-CN".equals(typeText.getTagKey())) {
                        parseXmlInfo.setCnText(typeText.getTagText());
                    } else if ("zh-TW".equals(typeText.getTagKey())) {
                        parseXmlInfo.setTwText(typeText.getTagText());
                    } else if ("en-US".equals(typeText.getTagKey())) {
                        parseXmlInfo.setEnText(typeText.getTagText());
                    }
                }
            }
        }

        // The clear and refill happen under the lock, so lookups never see a half-filled list.
        synchronized (mParseXmlInfos) {
            mParseXmlInfos.clear();
            mParseXmlInfos.addAll(parseXmlInfos);
        }
    }

    /**
     * Returns the first entry whose text equals packageName and whose inclusive range holds
     * versionCode, e.g. min 100 and max 200 match 200 but not 201; null when none match.
     */
    public ParseXmlInfo isAbnormalApp(String packageName, int versionCode) {
        ParseXmlInfo parseXmlInfo = null;
        synchronized (mParseXmlInfos) {
            for (ParseXmlInfo tmpInfo : mParseXmlInfos) {
                // A null packageName throws NullPointerException here.
                if (packageName.equals(tmpInfo.getTagText()) && versionCode >= tmpInfo.getMinCode()
                        && versionCode <= tmpInfo.getMaxCode()) {
                    parseXmlInfo = tmpInfo;
                    break;
                }
            }
        }

        // Dialog text is set after the lock is released; any locale other than zh-CN or zh-TW,
        // including a null one, gets the English text.
        if (parseXmlInfo != null) {
            String language = getCurrentLanguage();
            if ("zh-CN".equals(language)) {
                parseXmlInfo.setDialogText(parseXmlInfo.getCnText());
            } else if ("zh-TW".equals(language)) {
                parseXmlInfo.setDialogText(parseXmlInfo.getTwText());
            } else {
                parseXmlInfo.setDialogText(parseXmlInfo.getEnText());
            }
        }
        return parseXmlInfo;
    }

    /**
     * Returns the first entry, in list order, whose tag key occurs in logcatKey and whose text
     * occurs in packageStr or is "all"; null when none match.
     */
    public ParseXmlInfo getCrashMsg(String packageStr, String crashMsg, String logcatKey) {
        ParseXmlInfo parseXmlInfo = null;
        synchronized (mParseXmlInfos) {
            // Locale is resolved once per call, before scanning.
            String language = getCurrentLanguage();
            for (ParseXmlInfo tmpInfo : mParseXmlInfos) {
                if (logcatKey.contains(tmpInfo.getTagKey())) {
                    if (packageStr.contains(tmpInfo.getTagText()) || "all".equals(tmpInfo.getTagText())) {
                        if ("zh-CN".equals(language)) {
                            tmpInfo.setDialogText(tmpInfo.getCnText());
                        } else if ("zh-TW".equals(language)) {
                            tmpInfo.setDialogText(tmpInfo.getTwText());
                        } else {
                            tmpInfo.setDialogText(tmpInfo.getEnText());
                        }
                        parseXmlInfo = tmpInfo;
                        break;
                    }
                }
            }
        }
        return parseXmlInfo;
    }

    /**
     * Unlike getCrashMsg, collects every entry whose text occurs in logcatKey; returns an empty
     * list when none do.
     */
    public List<ParseXmlInfo> getNativeCrashMsg(String logcatKey) {
        List<ParseXmlInfo> parseDatas =  new ArrayList<ParseXmlInfo>();
        synchronized (mParseXmlInfos) {
            String language = getCurrentLanguage();
            for (ParseXmlInfo tmpInfo : mParseXmlInfos) {
                if (logcatKey.contains(tmpInfo.getTagText())) {
                    if ("zh-CN".equals(language)) {
                        tmpInfo.setDialogText(tmpInfo.getCnText());
                    } else if ("zh-TW".equals(language)) {
                        tmpInfo.setDialogText(tmpInfo.getTwText());
                    } else {
                        tmpInfo.setDialogText(tmpInfo.getEnText());
                    }
                    parseDatas.add(tmpInfo);
                }
            }

        }
        return parseDatas;
    }
    public boolean getMoudeEnable(){
        return mMoudleEnble;
    }

    public int getDialogNormalType(){
        return mDialogNormalType;
    }

    public int getDialogCrashType(){
        return mDialogCrashType;
    }

    public int getDateDeline(){
        return mTimeDeLine;
    }

    public int getServerSwtich(){
        return mServerSwtich;
    }

    public int getDialogCheckTime(){
        return mDialogCheckTime;
    }

    public boolean getAppUpdateEnble(){
        return mAppUpdateEnble;
    }

    public int getAppUpdateDate(){
        return mAppUpdateDate;
    }

    public int getMonitorStartDelay(){
        return mMonitorStartDelay;
    }

    /**
     * Builds "language-COUNTRY", e.g. locale zh_TW gives "zh-TW"; a locale with no country gives
     * "zh-", which matches no Chinese key, so callers fall back to English.
     */
    private String getCurrentLanguage() {
        // From API 24 the first locale of the user's list is used.
        Locale locale = Build.VERSION.SDK_INT >= 24 ? LocaleList.getDefault().get(0) : Locale.getDefault();
        if (locale != null) {
            return locale.getLanguage() + "-" + locale.getCountry();
        } else {
            return null;
        }
    }

    /**
     * Replaces the first "*", if any, with the package name in double quotes, then splits at the
     * first three "#" into four parts. For example, "Stop *?#Msg#OK#Cancel" with "com.a" gives
     * [Stop "com.a"?, Msg, OK, Cancel].
     */
    public List<String> parseText(String packageName, String text) {
        List<String> parseDatas =  new ArrayList<String>();
        if (TextUtils.isEmpty(text)) {
            return parseDatas;
        }
        // Only the first "*" is replaced; any later "*" stays for callers such as
        // getPermissionPrivacyDialogText.
        int index = text.indexOf("*");
        StringBuilder builder = new StringBuilder();
        if (index < 0) {
            builder.append(text);
        } else {
            builder.append(text.substring(0, index));
            builder.append("\"");
            builder.append(packageName);
            builder.append("\"");
            builder.append(text.substring(index + 1, text.length()));
        }
        String tmpStr =  builder.toString();
        int length = tmpStr.length();
        // Splitting happens after substitution, so a "#" in packageName counts as a separator.
        int index2 = tmpStr.indexOf("#");
        // Fewer than three "#" yields an empty list.
        if (index2 < 0) {
            return parseDatas;
        }
        index2 += 1;
        // A "#" as the last character also yields an empty list, e.g. "a#b#c#", so the fourth part
        // is never empty.
        if (index2 >= length) {
            return parseDatas;
        }
        int index3 = tmpStr.indexOf("#", index2);
        if (index3 < 0) {
            return parseDatas;
        }
        index3 += 1;
        if (index3 >= length) {
            return parseDatas;
        }
        int index4 = tmpStr.indexOf("#", index3);
        if (index4 < 0) {
            return parseDatas;
        }
        index4 += 1;
        if (index4 >= length) {
            return parseDatas;
        }
        // Each end index minus one drops the "#"; any "#" after the third stays inside the fourth
        // part.
        parseDatas.add(tmpStr.substring(0, index2 - 1));
        parseDatas.add(tmpStr.substring(index2, index3 - 1));
        parseDatas.add(tmpStr.substring(index3, index4 - 1));
        parseDatas.add(tmpStr.substring(index4, tmpStr.length()));
       return parseDatas;
    }

    /**
     * English is used for every locale other than zh-CN and zh-TW; the result is null if the file
     * gave no text for that locale.
     */
    public String getNotificationSubText() {
        String subText = mNotificationSubTextEn;
        String language = getCurrentLanguage();
        if ("zh-CN".equals(language)) {
            subText = mNotificationSubTextZh;
        } else if ("zh-TW".equals(language)) {
            subText = mNotificationSubTextTw;
        }
        return subText;
    }

    /**
     * Returns null for a null or missing file, an unavailable algorithm or a read error.
     */
    public String getFileMd5(File file) {
        if (null == file || !file.exists()) {
            return null;
        }
        byte[] buffer = new byte[1024];
        int len;
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("md5");
        } catch (NoSuchAlgorithmException ex) {
            return null;
        }
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            // Stops when read returns -1 at end of stream; only the len bytes just read are fed to
            // the digest.
            while ((len = inputStream.read(buffer)) > 0) {
                byte[] data = new byte[len];
                System.arraycopy(buffer, 0, data, 0, len);
                digest.update(data);
            }
            // A 16-byte MD5 digest becomes 32 hex characters.
            return bytes2hex(digest.digest());
        } catch (Exception ex) {
            UtilsLog.e(TAG, "getFileMd5 failed " + ex);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Hashes the UTF-8 bytes of paramStr; a null paramStr throws NullPointerException.
     */
    public String getMd5(String paramStr) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("md5");
        } catch (NoSuchAlgorithmException ex) {
            UtilsLog.e(TAG, "getMd5 failed " + ex);
            return null;
        }
        return bytes2hex(digest.digest(paramStr.getBytes(Charset.forName("UTF-8"))));
    }

    /**
     * Two lowercase hex digits per byte, e.g. byte 0x0a gives "a", padded to "0a", and byte -1
     * gives "ff".
     */
    public final String bytes2hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(MD5_CHECK_MASK & bytes[i]);
            if (hex.length() == MD5_CHECK_NUM) {
                sb.append("0" + hex);
            } else {
                sb.append(hex);
            }
        }
        return sb.toString().toLowerCase(Locale.getDefault());
    }

    /**
     * Only the three known locale keys are stored; a later tag with the same key overwrites the
     * earlier text.
     */
    private void initAppUpdateText(String key, String text) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(text)) {
            if (key.equals("zh-CN")) {
                mAppUpdateInfo.setCnText(text);
            } else if (key.equals("zh-TW")) {
                mAppUpdateInfo.setTwText(text);
            } else if (key.equals("en-US")) {
                mAppUpdateInfo.setEnText(text);
            }
        }
    }

    private void initPrivacyProtectText(String key, String text) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(text)) {
            if (key.equals("zh-CN")) {
                mPrivacyProtectInfo.setCnText(text);
            } else if (key.equals("zh-TW")) {
                mPrivacyProtectInfo.setTwText(text);
            } else if (key.equals("en-US")) {
                mPrivacyProtectInfo.setEnText(text);
            }
        }
    }

    /**
     * Returns the four parseText parts and, when the permission has a quoted name, a fifth item:
     * the first part with its last "*" replaced by that name in quotes.
     */
    public List<String> getPermissionPrivacyDialogText(String packageName, String permission) {
        List<String> monitorList =  new ArrayList<String>();
        String language = getCurrentLanguage();
        // No locale means no text, so the list is empty.
        if (language == null) {
            return monitorList;
        }
        String text = null;
        if (language.equals("zh-CN")) {
            text = mPrivacyProtectInfo.getCnText();
        } else if (language.equals("zh-TW")) {
            text = mPrivacyProtectInfo.getTwText();
        } else {
            text = mPrivacyProtectInfo.getEnText();
        }

        if (text != null) {
            monitorList.addAll(parseText(packageName, text));
            // Empty when the template lacks three "#"; no permission name is then added.
            if (monitorList.isEmpty()) {
                return monitorList;
            }
            String useText = monitorList.get(0);
            // Takes the text between the third and fourth double quote. For example, a "x" b "y"
            // gives y; with fewer than two quoted values in permission there is no name.
            String[] quoted = permission.split("\"");
            String permName = quoted.length > 3 ? quoted[3] : null;
            // parseText already replaced the first "*" with the package name, so this finds a
            // second one, e.g. template "App * uses *#M#OK#No" gives "App \"com.a\" uses
            // \"CAMERA\"" as the fifth item.
            int index = useText.lastIndexOf("*");
            if (index > 0 && permName != null) {
                StringBuilder stringBuilder = new StringBuilder(200);
                stringBuilder.append(useText.substring(0, index));
                stringBuilder.append("\"");
                stringBuilder.append(permName);
                stringBuilder.append("\"");
                index++;
                stringBuilder.append(useText.substring(index, useText.length()));
                monitorList.add(stringBuilder.toString());
            }
        }
        return monitorList;
    }

    /**
     * Returns null when there is no locale or no template for it; otherwise the parseText result,
     * which may be empty.
     */
    public List<String> getAppUpdateDialogText(String packageName) {
        String language = getCurrentLanguage();
        if (language == null) {
            return null;
        }
        String text = null;
        if (language.equals("zh-CN")) {
            text = mAppUpdateInfo.getCnText();
        } else if (language.equals("zh-TW")) {
            text = mAppUpdateInfo.getTwText();
        } else {
            text = mAppUpdateInfo.getEnText();
        }
        if (text != null) {
            return parseText(packageName, text);
        } else {
            return null;
        }
    }
}
