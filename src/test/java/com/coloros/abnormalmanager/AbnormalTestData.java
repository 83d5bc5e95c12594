/*
 * Holds static helpers shared by the monitor's tests: fixed black-list and permission XML, file
 * writing with undo, fake packages in Robolectric's package manager, issue-list JSON, and provider
 * calls, app starts and file-observer events on shadowed loopers. writeFile and cleanUp share the
 * static sMade list. Every file or folder writeFile creates stays on disk and in that list until
 * cleanUp runs. The helpers that call the provider idle the main looper, so handler work they post
 * has run when they return.
 */
package com.coloros.abnormalmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.util.ReflectionHelpers;

/** Shared set-up of the abnormal-app monitor's tests: device files, apps and provider calls. */
final class AbnormalTestData {
    /** Types, dialog types and texts as the ROM black list file writes them. */
    static final String BLACK_LIST = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<filter-conf>\n"
            + "<dialogType enable=\"true\" normalType=\"0\" crashType=\"1\"/>\n"
            + "<abnormal type=\"drain\" min=\"10\" max=\"20\">com.example.toast</abnormal>\n"
            + "<dialogType normalType=\"1\"/>\n"
            + "<abnormal type=\"drain\" min=\"10\" max=\"20\">com.example.dialog</abnormal>\n"
            + "<dialogType normalType=\"2\"/>\n"
            + "<abnormal type=\"drain\" min=\"10\" max=\"20\">com.example.notify</abnormal>\n"
            + "<drain key=\"en-US\">May drain the battery</drain>\n"
            + "<drain key=\"zh-CN\">可能耗电</drain>\n"
            + "<crash type=\"npe\" key=\"NullPointerException\">com.example.crashy</crash>\n"
            + "<npe key=\"en-US\">* stopped#It keeps crashing#Details#Close</npe>\n"
            + "<crash type=\"native\" key=\"SIGSEGV\">tombstone</crash>\n"
            + "<native key=\"en-US\">* closed#Native crash#Details#Close</native>\n"
            + "<appupdateText key=\"en-US\">Update *?#A newer version is out#Update#Later</appupdateText>\n"
            + "<notificationSubText key=\"en-US\">App warning</notificationSubText>\n"
            + "</filter-conf>\n";
    /** A permission entry for any app, with its category's text and the privacy text. */
    static final String PERMISSION_ENTRY = "<permission category=\"contact\" type=\"readContacts\""
            + " dialogType=\"1\" key=\"android.permission.READ_CONTACTS\" bt=\"2\">all</permission>\n"
            + "<contact key=\"en-US\">* cannot read \"*\"#Allow it in its permissions#Settings#Cancel</contact>\n"
            + "<readContacts category=\"contact\" key=\"en-US\">contacts</readContacts>\n"
            + "<permissionPrivacyText key=\"en-US\">Privacy protection keeps * from *#Turn it off?#Turn off#Cancel"
            + "</permissionPrivacyText>\n";

    /**
     * Holds what writeFile created, in creation order with parents before children; deleting in
     * reverse therefore empties each folder before the folder itself. Entries that already existed
     * are never added, so cleanUp leaves them.
     */
    private static final List<File> sMade = new ArrayList<>();

    private AbnormalTestData() {
    }

    static Application context() {
        return ApplicationProvider.getApplicationContext();
    }

    /** Writes a file under /data, making the folders it lacks; cleanUp removes them again. */
    static File writeFile(String path, String text) throws IOException {
        File file = new File(path);
        List<File> dirs = new ArrayList<>();
        // Climbs from the parent to the first existing ancestor, inserting each missing folder at
        // the front, so dirs runs outermost first; for /data/a/b/f with only /data present, dirs
        // is [/data/a, /data/a/b].
        for (File dir = file.getParentFile(); !dir.exists(); dir = dir.getParentFile()) {
            dirs.add(0, dir);
        }
        for (File dir : dirs) {
            dir.mkdir();
            sMade.add(dir);
        }
        // A file that already exists is overwritten but not recorded, so cleanUp keeps it with the
        // new text.
        if (!file.exists()) {
            sMade.add(file);
        }
        // Truncates any old content and writes UTF-8 bytes, which the non-ASCII text in BLACK_LIST
        // needs.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    static void writeBlackList(String xml) throws IOException {
        writeFile(ConstUtil.SYS_ROM_BLACK_LIST_FILE, xml);
    }

    static void cleanUp() {
        // Reverse order deletes children before their folders; File.delete on a folder that is not
        // empty fails.
        for (int i = sMade.size() - 1; i >= 0; i--) {
            sMade.get(i).delete();
        }
        sMade.clear();
    }

    static void install(String pkg, String label, int versionCode) {
        // No source dir and an empty permission list.
        install(pkg, label, versionCode, null);
    }

    static void install(String pkg, String label, int versionCode, String sourceDir,
            String... permissions) {
        // The version code is set on both the PackageInfo and its ApplicationInfo, and the label
        // is a non-localized label, so it is read without any resources.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.setVersionCode(versionCode);
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = sourceDir;
        // Varargs with no arguments give an empty array, so requestedPermissions is never null
        // through the shorter overload.
        info.requestedPermissions = permissions;
        shadowOf(context().getPackageManager()).installPackage(info);
    }

    /**
     * Reads pairs two at a time as key then value, so pairs must have an even length. The
     * CALL_FRAMEWORK call carries type as its argument.
     */
    static Bundle framework(String type, String... pairs) {
        Bundle extras = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            extras.putString(pairs[i], pairs[i + 1]);
        }
        Bundle result = context().getContentResolver().call(ConstUtil.AUTHORITY_URI,
                ConstUtil.CALL_FRAMEWORK, type, extras);
        // Runs what the call posted to the main looper, so its effects are visible when the result
        // is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /** A server or install-call issue list: match 1, version 42, the given type and issue pairs. */
    static String issues(String... typeAndIssue) {
        // Values are pasted in without escaping, so types and issues must not contain quotes or
        // backslashes. issues("6","Steals") gives
        // {"match":"1","vId":"42","issues":[{"type":"6","issue":"Steals","desc":"about Steals"}]},
        // and no arguments give an empty issues array.
        StringBuilder sb = new StringBuilder("{\"match\":\"1\",\"vId\":\"42\",\"issues\":[");
        for (int i = 0; i < typeAndIssue.length; i += 2) {
            sb.append(i == 0 ? "" : ",").append("{\"type\":\"").append(typeAndIssue[i])
                    .append("\",\"issue\":\"").append(typeAndIssue[i + 1])
                    .append("\",\"desc\":\"about ").append(typeAndIssue[i + 1]).append("\"}");
        }
        return sb.append("]}").toString();
    }

    /** An app's start: the monitor's start delay, the app-issue server and the dialog check. */
    static void startAndWait(String pkg, HandlerThread serverThread) {
        // The order matters. The startup call comes first. The main looper is then advanced by the
        // monitor's start delay, the server thread's queue is drained, and the main looper is
        // advanced again by the dialog check time, each delay read from FileUtil.
        framework(ConstUtil.CALL_ARG_STARTUP, ConstUtil.CALL_PACKAGE_NAME, pkg);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FileUtil.getInstance().getMonitorStartDelay()));
        shadowOf(serverThread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FileUtil.getInstance().getDialogCheckTime()));
    }

    /** Writes a tombstone of pkg with the signal and hands the service's observer its event. */
    static void tombstone(String name, String pkg, String signal) throws IOException {
        // Puts pkg between ">>>" and "<<<" on the header line and the signal name on the signal
        // line, under the tombstones folder with the given file name.
        writeFile(ConstUtil.TOMBSTONES_DIR + "/" + name, "pid: 12, tid: 12, name: main  >>> "
                + pkg + " <<<\nsignal 11 (" + signal + "), code 1 (SEGV_MAPERR)\n");
        observe("mTombstonesObserver", name);
    }

    /** The host's FileObserver reports no CLOSE_WRITE: this sends the event the kernel would. */
    static void observe(String observer, String path) {
        // The observer is a private field of the FileListener singleton read by reflection, so
        // observer must match a field name.
        FileObserver fileObserver = ReflectionHelpers.getField(FileListener.getInstance(), observer);
        fileObserver.onEvent(FileObserver.CLOSE_WRITE, path);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
