/*
 * Watches two filesystem locations with FileObserver and turns close-after-write events into work
 * on a caller-supplied Handler. A rewritten black-list file becomes a message, and each new
 * tombstone becomes a KeywordFilter task. setHandler and setAbnormalManagerService must be called
 * before initData, because the callbacks use mHandler and mManagerService directly. KeywordFilter
 * reads the tombstone and takes the crashed process name from between ">>> " and " <<<". If that
 * name is a package the service tracks, it either hands off an app-upgrade case, or matches the
 * configured native-crash patterns, stops the app and shows a crash dialog.
 */
package com.coloros.abnormalmanager;

import android.content.pm.ApplicationInfo;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.coloros.util.OppoLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileListener {
    private static final String TAG = "AbnormalAppMonitor_listener";
    private static final String PID = "pid";
    private static final String LEFT_TAG = ">>> ";
    private static final String RIGHT_TAG = " <<<";
    private static FileListener sFileListener;
    private FileObserver mTombstonesObserver;
    private FileObserver mBlackFileObserver;
    private Handler mHandler;
    private AbnormalManagerService mManagerService;
    private FileListener() {
    }
    /**
     * Lazy singleton; synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized FileListener getInstance() {
        if (sFileListener == null) {
            sFileListener = new FileListener();
        }
        return sFileListener;
    }
    public void setHandler(Handler hd) {
        mHandler = hd;
    }
    public void setAbnormalManagerService(AbnormalManagerService abnormalManagerService) {
        mManagerService = abnormalManagerService;
    }
    /**
     * init data implemention.
     */
    public void initData() {
        // Both observers report only CLOSE_WRITE, so partially written files are not acted on;
        // watching begins at once, which is why the handler and service must already be set.
        mBlackFileObserver = new BlackFileObserver("/data/oppo/coloros/startup/sys_rom_black_list.xml");
        mBlackFileObserver.startWatching();
        mTombstonesObserver = new TombstonesObserver("/data/tombstones");
        mTombstonesObserver.startWatching();
    }
    /** stop watch file. */
    public void stopWatching() {
        // Assumes initData has run; otherwise both fields are null and this throws a
        // NullPointerException.
        mBlackFileObserver.stopWatching();
        mTombstonesObserver.stopWatching();
    }
    /**
     * Only what is set, so the handler must dispatch on the message code alone.
     */
    public void sendMessage(int msg) {
        Message message = Message.obtain();
        message.what = msg;
        mHandler.sendMessage(message);
    }

    public class BlackFileObserver extends FileObserver {
        private String mFocusPath;
        public BlackFileObserver(String path) {
            super(path, FileObserver.CLOSE_WRITE);
            mFocusPath = path;
        }
        @Override
        public void onEvent(int event, String path) {
            // mFocusPath is compared with the fixed list path, so a BlackFileObserver built on any
            // other path never posts anything.
            if (event == FileObserver.CLOSE_WRITE
                    && mFocusPath.equals("/data/oppo/coloros/startup/sys_rom_black_list.xml")) {
                // This posts the black-list update to the handler each time the list file is rewritten.
                sendMessage(ConstUtil.MSG_UPDATE_ROM_BLACK_FILE);
            }
        }
    }
    public class TombstonesObserver extends FileObserver {
        public TombstonesObserver(String path) {
            super(path, FileObserver.CLOSE_WRITE);
        }
        @Override
        public void onEvent(int event, String path) {
            // The module switch is read on every event, so turning it off takes effect without
            // restarting the observer.
            if (!FileUtil.getInstance().getMoudeEnable()) {
                return;
            }
            if (event == FileObserver.CLOSE_WRITE) {
                UtilsLog.d(TAG, "tomb file=" + path);
                // Parsing runs on the handler's thread, not the observer's; path is the name
                // relative to the watched directory, which is why readLineFromFile joins it with
                // /data/tombstones.
                mHandler.post(new KeywordFilter(path));
            }
        }
    }
    public class KeywordFilter implements Runnable {
        private String mFilePath;
        public KeywordFilter(String file) {
            mFilePath = file;
        }
        @Override
        public void run() {
            if (mFilePath == null) {
                return;
            }
            // With no configured crash rules, the tombstone is not even read.
            List<ParseXmlInfo> nativeInfos = FileUtil.getInstance().getNativeCrashMsg(mFilePath);
            if (nativeInfos.isEmpty()) {
                return;
            }
            List<String> logLines = readLineFromFile("/data/tombstones", mFilePath);
            boolean find = false;
            boolean findPkg = false;
            // true only when the crashed package is one the service is tracking
            boolean focusPkg = false;
            String pkgName = null;
            AbnormalInfo appUpdateInfo = null;
            // Only the first line holding "pid" and both markers decides the package; findPkg then
            // stays true. For "pid: 1234, name: x  >>> com.example.app <<<", pkgName becomes
            // com.example.app.
            for (int index = 0; index < logLines.size(); index++) {
                String readlogString = logLines.get(index);
                if (!findPkg && !TextUtils.isEmpty(readlogString) && readlogString.contains(PID)
                        && readlogString.contains(LEFT_TAG) && readlogString.contains(RIGHT_TAG)) {
                    // The offset of 4 skips the length of LEFT_TAG, so the name starts right after
                    // ">>> ".
                    pkgName = readlogString.substring(readlogString.indexOf(LEFT_TAG) + 4,
                            readlogString.indexOf(RIGHT_TAG));
                    if (!TextUtils.isEmpty(pkgName) && (pkgName.equals(mManagerService.getPrePkg())
                            || pkgName.equals(mManagerService.getNextPkg())
                            || pkgName.equals(mManagerService.getLaunchAppPkg()))) {
                        appUpdateInfo = mManagerService.isAppUpgrade(pkgName);
                        UtilsLog.d(TAG, "findPkg:" + pkgName + " mAppUpdateInfo:" + appUpdateInfo);
                        focusPkg = true;
                        findPkg = true;
                    } else {
                        // An untracked package still sets findPkg, so no later line can pick a
                        // different name; the check below then skips every remaining line.
                        findPkg = true;
                        continue;
                    }
                }
                if (!findPkg || !focusPkg) {
                    continue;
                }
                // A non-null upgrade record means the header line itself reaches this point, so
                // the upgrade path is taken before any pattern is tested. isAppUpgrade is queried
                // again for the handoff.
                if (findPkg && appUpdateInfo != null) {
                    UtilsLog.d(TAG, "findPkg:" + pkgName + " update!");
                    mManagerService.handleAppUpdateConnectServer(pkgName,
                            mManagerService.isAppUpgrade(pkgName));
                    // No need to read the file information and app is update
                    return;
                }
                // Each line from the header onward is tested against every rule's regex in list
                // order, and the first rule that matches decides. Keys are compiled as regular
                // expressions, so special characters in a key change its meaning.
                for (ParseXmlInfo info : nativeInfos) {
                    String key = info.getTagKey();
                    if (TextUtils.isEmpty(key)) {
                        continue;
                    }
                    Pattern pattern = Pattern.compile(key);
                    Matcher matcher = pattern.matcher(readlogString);
                    find = matcher.find();
                    if (!find) {
                        continue;
                    }
                    //close all activity from third party app.
                    mManagerService.forceStopApp(pkgName);
                    OppoLog.e(TAG, " F " + pkgName);
                    UtilsLog.d("pkgName=" + pkgName + " find=" + find);
                    // If no label is found, break leaves only the rule loop; scanning continues,
                    // and a later matching line stops the app again.
                    String appLabel = getAppLabel(pkgName);
                    if (appLabel != null) {
                        // A text that parses to fewer than four entries shows no dialog.
                        List<String> list = FileUtil.getInstance().parseText(appLabel, info.getDialogText());
                        if (list.size() < 4) {
                            return;
                        }
                        // The first four parsed entries fill the dialog in order, and the crash
                        // type comes from FileUtil.
                        mManagerService.showDialogFromCrash(list.get(0), list.get(1),
                                list.get(2), list.get(3), pkgName, FileUtil.getInstance()
                                        .getDialogCrashType());
                        if (logLines != null) {
                            logLines.clear();
                        }
                        return;
                    }
                    break;
                }
            }
        }
    }
    /**
     * Returns null for an empty name or a package AbnormalManager cannot resolve.
     */
    private String getAppLabel(String pkgName) {
        if (TextUtils.isEmpty(pkgName)) {
            return null;
        }
        ApplicationInfo appInfo = AbnormalManager.getInstance().getAppInfo(pkgName);
        if (appInfo != null) {
            return AbnormalManager.getInstance().getAppLabel(appInfo);
        }
        return null;
    }
    /**
     * Returns an empty list when the target is not a regular file. If a read fails, the lines read
     * so far are kept. Blank lines are dropped and the rest are trimmed, so marker searches see
     * trimmed text.
     */
    private List<String> readLineFromFile(String path, String file) {
        List<String> readList = new ArrayList<>();
        File readFile = new File(path, file);
        if (readFile.isFile()) {
            FileInputStream is = null;
            InputStreamReader data = null;
            BufferedReader bufferedReader = null;
            try {
                is = new FileInputStream(readFile);
                data = new InputStreamReader(is, "UTF-8");
                bufferedReader = new BufferedReader(data);
                String temp;
                while ((temp = bufferedReader.readLine()) != null) {
                    // TextUtils.isEmpty checks length before trimming, so a line of spaces is kept
                    // as an empty string.
                    if (!TextUtils.isEmpty(temp)) {
                        readList.add(temp.trim());
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                if (data != null) {
                    try {
                        data.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return readList;
    }
}
