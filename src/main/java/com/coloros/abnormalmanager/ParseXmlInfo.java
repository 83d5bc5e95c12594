/*
 * Holds one parsed entry: tag name, text and type, a min/max code pair, a key, a category, texts
 * for three locales, a button type, and dialog text and type. The three constructors each fill a
 * different subset of fields and leave the rest at Java defaults (null for strings, 0 for ints).
 * After construction, only the tag text, the three locale texts and the dialog text can change,
 * through setters.
 */
package com.coloros.abnormalmanager;

public class ParseXmlInfo {
    private String mTagName;
    private String mTagText;
    private String mTagType;
    private int mMinCode;
    private int mMaxCode;
    private String mTagKey;
    private String mCategory;

    private String mCnText;
    private String mTwText;
    private String mEnText;
    private String mBtType;
    private String mDialogText;
    private int mDialogType;

    public ParseXmlInfo() {
    }

    /**
     * Fills the code range and dialog type but not category or button type, so getCategory and
     * getBtType return null for objects built here.
     */
    public ParseXmlInfo(String name, String text, String type, int minCode, int maxCode,
                        String key, int dialogType) {
        mTagName = name;
        mTagText = text;
        mTagType = type;
        mMinCode = minCode;
        mMaxCode = maxCode;
        mTagKey = key;
        mDialogType = dialogType;
    }

    /**
     * Fills category and button type instead of the code range, so getMinCode and getMaxCode both
     * return 0 for objects built here.
     */
    public ParseXmlInfo(String name, String text, String category, String type, String key,
                        String btType, int dialogType) {
        mTagName = name;
        mTagText = text;
        mCategory = category;
        mTagType = type;
        mTagKey = key;
        mBtType = btType;
        mDialogType = dialogType;
    }

    /**
     * Sets only name, text, category and key, so tag type and button type stay null and
     * getDialogType returns 0.
     */
    public ParseXmlInfo(String name, String text, String category, String key) {
        mTagName = name;
        mTagText = text;
        mCategory = category;
        mTagKey = key;
    }

    public void setTagText(String text) {
        mTagText = text;
    }

    public String getTagName() {
        return mTagName;
    }

    public String getTagText() {
        return mTagText;
    }

    public String getTagType() {
        return mTagType;
    }

    public int getMinCode() {
        return mMinCode;
    }

    public int getMaxCode() {
        return mMaxCode;
    }

    public String getTagKey() {
        return mTagKey;
    }

    public String getCnText() {
        return mCnText;
    }

    public String getTwText() {
        return mTwText;
    }

    public String getEnText() {
        return mEnText;
    }

    public void setCnText(String text) {
        mCnText = text;
    }

    public void setTwText(String text) {
        mTwText = text;
    }

    public void setEnText(String text) {
        mEnText = text;
    }

    public void setDialogText(String dialogText) {
        mDialogText = dialogText;
    }

    public String getDialogText() {
        return mDialogText;
    }

    public String getBtType() {
        return mBtType;
    }

    public int getDialogType() {
        return mDialogType;
    }

    public String getCategory() {
        return mCategory;
    }

    @Override
    public String toString() {
        // Lists the tag fields and the three locale texts only; category, button type and both
        // dialog fields do not appear in the output.
        return "[ tagName=" + getTagName() +
                " tagText=" + getTagText() +
                " tagType=" + getTagType() +
                " tagMin=" + getMinCode() +
                " tagMax=" + getMaxCode() +
                " tagKey=" + getTagKey() +
                " tagCn=" + getCnText() +
                " tagTw=" + getTwText() +
                " tagEn=" + getEnText();
    }
}
