// Stand-in for the HyperLog library (not on Maven Central): logs through android.util.Log and to a file.
package com.hypertrack.hyperlog;

import android.content.Context;
import android.util.Log;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class HyperLog {
    private static File logFile;
    private static int logLevel = Log.WARN;

    private HyperLog() { }

    public static synchronized void initialize(Context context) {
        logFile = new File(context.getFilesDir(), "hyperlog.txt");
    }

    public static void setLogLevel(int level) { logLevel = level; }

    public static synchronized void v(String tag, String message) {
        if (logLevel > Log.VERBOSE) return;
        Log.v(tag, message);
        if (logFile == null) return;
        try (FileWriter w = new FileWriter(logFile, true)) {
            w.write(System.currentTimeMillis() + " V/" + tag + ": " + message + "\n");
        } catch (IOException e) {
            Log.e("HyperLog", "write failed", e);
        }
    }

    /** A copy of the logs in the cache folder, or null when there are none; deleteLogs empties the log. */
    public static synchronized File getDeviceLogsInFile(Context context, boolean deleteLogs) {
        if (logFile == null || !logFile.exists() || logFile.length() == 0) return null;
        File out = new File(context.getCacheDir(), "device_logs_" + System.currentTimeMillis() + ".txt");
        try {
            Files.copy(logFile.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if (deleteLogs) logFile.delete();
            return out;
        } catch (IOException e) {
            Log.e("HyperLog", "export failed", e);
            return null;
        }
    }
}
