/*
 * Holds the smart-doze tuning values in one lazily created singleton, along with shared tags,
 * content-provider names and millisecond time constants. Four of the values can be overridden in
 * two steps: updateConfig parses a tagged string into a staging object, and commitRusConfig then
 * copies each staged value that is positive and different into its live field. loadConfigFromXML
 * feeds the saved XML file through parserConfigXml into that same staging path and commits without
 * rewriting the file. A commit with writeToFile set persists the four values back to it, while
 * training periods and notification minimums are only set from their defaults in this class.
 */
package com.coloros.powermanager.smartdoze;

import android.util.Xml;

import com.coloros.oppoguardelf.OppoGuardElfConstants;
import com.coloros.util.OppoLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class SmartDozeConfig {
    public static final String UTF8 = "UTF-8";
    public static final String PRE_TAG = "SmartDoze:";
    public static final String TAG = PRE_TAG+"SmartDozeConfig";

    public static final String SMAR_TDOZE_CONFIG = "guardelf_smart_doze_config";
    public static final String SMART_DOZE_SWITCH = "guardelf_smart_doze_support";

    public static final String SMARTDOZE_THREAD_NAME = "smartdoze.handler";
    public static final int SMART_DOZE_JOB_ID = 1000;

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile SmartDozeConfig sConfig;

    public static final String CONFIG_FILE =
            OppoGuardElfConstants.XMLPATH + File.separator + "smartdoze.xml";

    /**
     * Live tuning values, public and shared through the singleton; init resets them to the same
     * defaults their initializers give.
     */
    public long mTrainLongPeriod = DEFAULT_TRAIN_LONG_PERIOD;// 5天的时候训练一次长时间规则
    public long mTrainJobPeriod = DEFAULT_TRIAN_JOB_PERIOD;
    public int mNotificationMinDay = DEFAULT_NOTIFICATION_MIN_DAY;
    public int mNotificationMinNum = DEFAULT_NOTIFICATION_MIN_NUM;
    public int mWaitTimeForPredict = DEFAULT_WAIT_FOR_PREDIC;//等待预测时长，五分钟
    public int mNotificationMinSendNum = DEFAULT_NOTIFICATION_MIN_SEND_NUM;
    public float mNotificationMinClickRatio = DEFAULT_NOTIFICATION_MIN_CLICK_RATIO;

    public float mPredictThresholdFixedRatio = DEFAULT_PREDICT_THRESHOLD_FIXED_RATIO;
    public float mPredictThresholdAccuracy = DEFAULT_PREDICT_THRESHOLD_ACCURACY;
    public int mPredictForcastMinutes = DEFAULT_PREDICT_FORCAST_MINUTES;

    /**
     * Five hours in milliseconds: 5 * 3600 * 1000 = 18,000,000, which still fits in an int.
     */
    public static final int DEBUG_TIME_TRAIN_JOB_PERIOD = 5 * 60 * 60 * 1000;
    public static final int DEFAULT_WAIT_FOR_PREDIC = SmartDozeConfig.FIVE_MINUTE;
    public static final int DEFAULT_PREDICT_FORCAST_MINUTES = 10;
    public static final float DEFAULT_PREDICT_THRESHOLD_ACCURACY = 0.5f;
    public static final float DEFAULT_PREDICT_THRESHOLD_FIXED_RATIO = 0.6f;
    public static final int DEFAULT_NOTIFICATION_MIN_NUM = 100;
    public static final int DEFAULT_NOTIFICATION_MIN_SEND_NUM = 20;
    public static final float DEFAULT_NOTIFICATION_MIN_CLICK_RATIO = 0.5f;
    public static final int DEFAULT_NOTIFICATION_MIN_DAY = 15;
    public static final long DEFAULT_TRIAN_JOB_PERIOD = SmartDozeConfig.ONE_DAY;
    /**
     * Five days: 5 * 86,400,000 = 432,000,000 ms.
     */
    public static final long DEFAULT_TRAIN_LONG_PERIOD = 5 * SmartDozeConfig.ONE_DAY;

    public static final String NOTIFICATION_AUTHORITY_DEBUG = "com.coloros.idlepredict.provider.db_default";
    public static final String NOTIFICATION_TABLE_DEBUG = "notification_AI_20120";

    public static final String AUTHORITY = "com.coloros.atom.db_default";
    public static final String SCREEN_TABLE_NAME = "default_screen_event";
    public static final String SCREEN_TABLE_NAME_DEBUG = "screen_event";
    /**
     * Concatenates the content scheme, the authority and the table name, so changing either
     * constant changes this path.
     */
    public static final String SCREEN_DB_TABLE_PATH = "content://"+ AUTHORITY + "/"+ SCREEN_TABLE_NAME;

    public static final String SCREEN_AUTHORITY_DEBUG = "com.coloros.idlepredict.provider.megabyte";
    public static final String SCREEN_DB_TABLE_PATH_DEBUG = "content://"+ SCREEN_AUTHORITY_DEBUG + "/"+ SCREEN_TABLE_NAME_DEBUG;
    public static final String DEBUG_SDCARD_SOURCE_DIRECTORY = "databases/";
    public static final String DEBUG_SCREEN_FILE = "megabyte.db";
    public static final String DEBUG_NOTIFICATION_FILE = "db_default.db";
    public static final String SCREEN_DB_NAME_DEBUG = "megabyte.db";

    public static final String DATE = "date";
    public static final String EVENT = "screen_on";
    public static final String DEBUG_ACTION_TRAIN_RESULT = "android.oppo.smartdoze.trainresult";

    /**
     * Millisecond durations; 60 * 60 * 24 * 1000 = 86,400,000 is computed in int, fits, and widens
     * to long. SIX_HOUR is a quarter day (21,600,000) and TWO_HOUR a third of that (7,200,000).
     */
    public static final long ONE_DAY = 60 * 60 * 24 * 1000;
    public static final long TWO_DAY = ONE_DAY * 2;
    public static final long SIX_HOUR = ONE_DAY / 4;
    public static final long TWO_HOUR = SIX_HOUR / 3;
    /**
     * These refer by qualified name to constants declared further down; all are compile-time
     * constants, so they get their full values, e.g. ONE_MINUTE = 60,000 and ONE_HOUR = 3,600,000.
     */
    public static final int ONE_HOUR = 60 * SmartDozeConfig.ONE_MINUTE;
    public static final int TWO_MINUTE = SmartDozeConfig.ONE_MINUTE * 2;
    public static final int TEN_MINUTE = SmartDozeConfig.ONE_MINUTE * 10;
    public static final int FOUR_MINUTE = SmartDozeConfig.ONE_MINUTE * 4;
    public static final int ONE_MINUTE = SmartDozeConfig.ONE_SEC * 60;
    public static final int FIVE_MINUTE = ONE_MINUTE * 5;
    public static final int HALF_MINUTE = SmartDozeConfig.ONE_SEC * 30;
    public static final int ONE_SEC = 1000;

    /**
     * Element names in the saved XML file, also used as the tags accepted by updateConfig.
     */
    private static final String TAG_SMARTDOZE = "SmartDoze";
    private static final String TAG_SMARTDOZE_NOTIFICATION_CLICK_RATIO = "SmartDozeNotificationClickRatio";
    private static final String TAG_SMARTDOZE_PREDICT_FIXED_RATIO = "SmartDozePredictThresholdFixedRatio";
    private static final String TAG_SMARTDOZE_PREDICT_ACCURACY = "SmartDozePredictThresholdAccuracy";
    private static final String TAG_SMARTDOZE_PREDICT_FORCAST_MINUTES = "SmartDozePredictForcastMinutes";
    private RUSConfig mRusConfig;

    /**
     * The first check runs without the lock so that later calls skip synchronization; the second
     * check inside the lock stops two racing threads from both constructing an instance.
     */
    public static SmartDozeConfig getInstance(){
        if(sConfig == null){
            synchronized (SmartDozeConfig.class){
                if(sConfig == null){
                    sConfig = new SmartDozeConfig();
                }
            }
        }
        return sConfig;
    }

    /**
     * init runs before the staging object exists, and every staged value starts at zero, so a
     * commit made right after construction changes nothing.
     */
    private SmartDozeConfig(){
        init();
        mRusConfig = new RUSConfig();
    }

    /**
     * Restores every live field to its default without touching the staged values, so a later
     * commitRusConfig can apply them again.
     */
    void init(){
        mTrainLongPeriod = SmartDozeConfig.DEFAULT_TRAIN_LONG_PERIOD;// 5天的时候训练一次长时间规则
        mTrainJobPeriod = SmartDozeConfig.DEFAULT_TRIAN_JOB_PERIOD;
        mNotificationMinDay = SmartDozeConfig.DEFAULT_NOTIFICATION_MIN_DAY;
        mNotificationMinNum = SmartDozeConfig.DEFAULT_NOTIFICATION_MIN_NUM;
        mWaitTimeForPredict = SmartDozeConfig.DEFAULT_WAIT_FOR_PREDIC;//等待预测时长，五分钟
        mNotificationMinSendNum = SmartDozeConfig.DEFAULT_NOTIFICATION_MIN_SEND_NUM;
        mNotificationMinClickRatio = SmartDozeConfig.DEFAULT_NOTIFICATION_MIN_CLICK_RATIO;

        mPredictThresholdFixedRatio = SmartDozeConfig.DEFAULT_PREDICT_THRESHOLD_FIXED_RATIO;
        mPredictThresholdAccuracy = SmartDozeConfig.DEFAULT_PREDICT_THRESHOLD_ACCURACY;
        mPredictForcastMinutes = SmartDozeConfig.DEFAULT_PREDICT_FORCAST_MINUTES;

    }

    /**
     * Staged overrides; zero means nothing was staged, because commitRusConfig ignores any value
     * that is not positive.
     */
    class RUSConfig{
        private float mRusNotificationMinClickRatio = 0;
        private float mRusPredictThresholdFixedRatio = 0;
        private float mRusPredictThresholdAccuracy = 0;
        private int mRusPredictForcastMinutes = 0;
    }

    /**
     * Parses value according to tag and stores it only in the staging object; live fields change
     * only on commitRusConfig. Unknown tags are ignored, a value that fails to parse is logged and
     * leaves the staged value as it was, and the method returns false in every case.
     */
    public boolean updateConfig(String tag, String value) {
        OppoLog.d(TAG, "updateConfig, tag = " + tag + ",value = " + value);
        try {
            if (TAG_SMARTDOZE_NOTIFICATION_CLICK_RATIO.equals(tag)) {
                mRusConfig.mRusNotificationMinClickRatio = Float.parseFloat(value);
            } else if (TAG_SMARTDOZE_PREDICT_FIXED_RATIO.equals(tag)) {
                mRusConfig.mRusPredictThresholdFixedRatio = Float.parseFloat(value);
            } else if (TAG_SMARTDOZE_PREDICT_ACCURACY.equals(tag)) {
                mRusConfig.mRusPredictThresholdAccuracy = Float.parseFloat(value);
            } else if (TAG_SMARTDOZE_PREDICT_FORCAST_MINUTES.equals(tag)) {
                mRusConfig.mRusPredictForcastMinutes = Integer.parseInt(value);
            }
        }catch (NumberFormatException e){
            OppoLog.e(TAG, "parser num error");
        }

        return false;
    }

    /**
     * Copies each staged value into its live field when it is positive and differs; e.g. a staged
     * click ratio of 0.7 against a live 0.5 sets the live value to 0.7 and makes the result true,
     * while a staged 0 leaves 0.5. Staged values are not cleared, so repeating the commit returns
     * false once live and staged values match.
     */
    public boolean commitRusConfig(boolean writeToFile){
        boolean result = false;
        if(mNotificationMinClickRatio != mRusConfig.mRusNotificationMinClickRatio && mRusConfig.mRusNotificationMinClickRatio > 0){
            result = true;
            mNotificationMinClickRatio = mRusConfig.mRusNotificationMinClickRatio;
        }

        if(mPredictThresholdFixedRatio != mRusConfig.mRusPredictThresholdFixedRatio && mRusConfig.mRusPredictThresholdFixedRatio > 0){
            result = true;
            mPredictThresholdFixedRatio = mRusConfig.mRusPredictThresholdFixedRatio;
        }

        if(mPredictThresholdAccuracy != mRusConfig.mRusPredictThresholdAccuracy && mRusConfig.mRusPredictThresholdAccuracy > 0){
            result = true;
            mPredictThresholdAccuracy = mRusConfig.mRusPredictThresholdAccuracy;
        }

        if(mPredictForcastMinutes != mRusConfig.mRusPredictForcastMinutes && mRusConfig.mRusPredictForcastMinutes > 0){
            result = true;
            mPredictForcastMinutes = mRusConfig.mRusPredictForcastMinutes;
        }

        // The file is written only when something changed and the caller asked for it; the write's
        // own result is not passed on.
        if(result && writeToFile){
            writeXmlValueToFile();
        }

        OppoLog.d(TAG, "commitRusConfig, result =" + result);
        return result;
    }

    /**
     * Overwrites the config file with a SmartDoze root holding the four overridable values as
     * text. parserConfigXml reads them by tag name, so their order here does not matter when
     * loading. Returns false on an IOException, and the stream is closed in every case.
     */
    private boolean writeXmlValueToFile() {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(CONFIG_FILE);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(fileOutputStream, "utf-8");
            // Declares the document standalone.
            serializer.startDocument(null, Boolean.valueOf(true));

            serializer.startTag(null, TAG_SMARTDOZE);

            serializer.startTag(null, TAG_SMARTDOZE_NOTIFICATION_CLICK_RATIO);
            serializer.text(String.valueOf(mNotificationMinClickRatio));
            serializer.endTag(null, TAG_SMARTDOZE_NOTIFICATION_CLICK_RATIO);

            serializer.startTag(null, TAG_SMARTDOZE_PREDICT_ACCURACY);
            serializer.text(String.valueOf(mPredictThresholdAccuracy));
            serializer.endTag(null, TAG_SMARTDOZE_PREDICT_ACCURACY);

            serializer.startTag(null, TAG_SMARTDOZE_PREDICT_FIXED_RATIO);
            serializer.text(String.valueOf(mPredictThresholdFixedRatio));
            serializer.endTag(null, TAG_SMARTDOZE_PREDICT_FIXED_RATIO);

            serializer.startTag(null, TAG_SMARTDOZE_PREDICT_FORCAST_MINUTES);
            serializer.text(String.valueOf(mPredictForcastMinutes));
            serializer.endTag(null, TAG_SMARTDOZE_PREDICT_FORCAST_MINUTES);

            serializer.endTag(null, TAG_SMARTDOZE);

            serializer.endDocument();

            return true;
        } catch (IOException e) {
            OppoLog.i(TAG, "Failed to write state: " + e);
            return false;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns false only when the file is missing; once the file exists the result is true even if
     * reading or parsing fails, since every exception is swallowed.
     */
    public boolean loadConfigFromXML() {
        File stateFile = new File(CONFIG_FILE);

        if (!stateFile.exists()) {
            return false;
        }

        InputStream inputStream = null;
        try {
            StringBuilder configBuilder = new StringBuilder();
            inputStream = new FileInputStream(stateFile);
            byte[] temp = new byte[1024];
            int size = 0;
            // Reads 1024-byte chunks until read returns no more bytes, decoding each chunk as
            // UTF-8 and appending it.
            while ((size = inputStream.read(temp)) > 0) {
                configBuilder.append(new String(temp, 0, size, UTF8));
            }

            parserConfigXml(configBuilder.toString());
            // Commits with writeToFile false so that loading does not rewrite the file it just
            // read; values that parsed as zero or negative leave the live values unchanged.
            commitRusConfig(false);

        } catch (Exception e) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }

        return true;
    }

    /**
     * Stages the text of each recognised element through updateConfig and ignores all other
     * elements. Returns false only for null or empty input, and true even when parsing stops early
     * on a logged exception, keeping whatever was staged before the failure.
     */
    boolean parserConfigXml(String config) {
        if(config == null || config.isEmpty()) return false;
        try {
            XmlPullParser pullParser = XmlPullParserFactory.newInstance().newPullParser();
            pullParser.setInput(new StringReader(config));
            // Moves onto the first start tag, so the loop begins inside that element and never
            // sees its start tag.
            pullParser.nextTag();
            while (true) {
                int next = pullParser.next();
                if (next == XmlPullParser.START_TAG) {
                    String tag = pullParser.getName();
                    if (TAG_SMARTDOZE.equals(tag)) {
                        // root element, its children carry the values
                    } else if (TAG_SMARTDOZE_PREDICT_FORCAST_MINUTES.equals(tag)) {
                        // nextText returns the element's text and leaves the parser on the
                        // element's end tag, so the next call to next moves on to the following
                        // sibling.
                        updateConfig(TAG_SMARTDOZE_PREDICT_FORCAST_MINUTES, pullParser.nextText());
                    } else if (TAG_SMARTDOZE_PREDICT_ACCURACY.equals(tag)) {
                        updateConfig(TAG_SMARTDOZE_PREDICT_ACCURACY, pullParser.nextText());
                    } else if (TAG_SMARTDOZE_PREDICT_FIXED_RATIO.equals(tag)) {
                        updateConfig(TAG_SMARTDOZE_PREDICT_FIXED_RATIO, pullParser.nextText());
                    } else if (TAG_SMARTDOZE_NOTIFICATION_CLICK_RATIO.equals(tag)) {
                        updateConfig(TAG_SMARTDOZE_NOTIFICATION_CLICK_RATIO, pullParser.nextText());
                    }
                }
                if (next == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
        }catch (NullPointerException e){
            OppoLog.i(TAG, "failed parsing " + e);
        } catch (NumberFormatException e){
            OppoLog.i(TAG, "failed parsing " + e);
        } catch (XmlPullParserException e2) {
            OppoLog.i(TAG, "failed parsing " + e2);
        } catch (IOException e3) {
            OppoLog.i(TAG, "failed parsing " + e3);
        } catch (IndexOutOfBoundsException e4) {
            OppoLog.i(TAG, "failed parsing " + e4);
        }

        return true;
    }
}
