/*
 * Holds process-wide static helpers shared across the SDK: visibility and contact-sync flags that
 * callers set and read elsewhere, a HyperLog logger that is initialised lazily, a network check, a
 * two-second click debounce, and colour lookups from the fly_colour_code resource array. Logging
 * and colour lookup both read ChatManager.applicationContext, so that context must be set before
 * they are used.
 */
package com.talvotra;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.util.Log;

import com.talvotra.api.ChatManager;
import com.hypertrack.hyperlog.HyperLog;

import java.io.File;
import java.util.Random;

/**
 * Customised app utilities available in this class.
 */
public class AppUtils {

    private static final String TAG = AppUtils.class.getSimpleName();
    /**
     * applicationVisible and isContactSyncOnProgress change only through their setters;
     * isHyperLogInitialized only moves from false to true, inside initHyperLog.
     */
    private static boolean isHyperLogInitialized = false, applicationVisible, isContactSyncOnProgress = false;
    /**
     * Elapsed realtime of the last accepted click; starting at 0 lets the first click through once
     * the device has been up for two seconds.
     */
    private static long lastClickTime = 0;

    private AppUtils() {
    }

    public static boolean isApplicationVisible() {
        return applicationVisible;
    }

    public static void setApplicationVisible(boolean visible) {
        applicationVisible = visible;
    }

    /**
     * The first call initialises HyperLog, so every message, the first included, is written at
     * verbose level.
     */
    public static void addHyperLog(String tag, String message) {
        if (!isHyperLogInitialized) {
            initHyperLog();
        }
        HyperLog.v(tag, message);
    }

    private static void initHyperLog() {
        HyperLog.initialize(ChatManager.applicationContext);
        HyperLog.setLogLevel(Log.VERBOSE);
        isHyperLogInitialized = true;
    }

    public static File getHyperLogAsFile(Context context) {
        File file = HyperLog.getDeviceLogsInFile(context, true);
        return file;
    }

    /**
     * To check whether the internet connection is available or not.
     *
     * @param context the Context.
     * @return the flag to indicate <code>true</code> if the internet connection is available,
     * <code>false</code> otherwise.
     */
    public static boolean isNetConnected(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null service or no active network both give false instead of throwing.
        return conMgr != null && conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isConnected();
    }

    /**
     * To restrict the user from double click by maintaining the delay for each click.
     *
     * @return boolean value.
     */
    public static boolean isClickSkippable() {
        long elapsedReal = SystemClock.elapsedRealtime();
        long timeDiff = elapsedReal - lastClickTime;
        Log.d(TAG, "Click timeDifference:" + timeDiff);
        // The window is measured from the last accepted click, because skipped clicks leave
        // lastClickTime unchanged: accepted at 10000 ms, a click at 11500 gives 1500 and is
        // skipped, and one at 12100 gives 2100 and is accepted, moving lastClickTime to 12100.
        if (timeDiff < 2000) {
            return true;
        }
        lastClickTime = elapsedReal;
        return false;
    }

    /**
     * To get random color from color array for display purpose.
     *
     * @return color value.
     */
    public static int getRandomColorFromArray() {
        TypedArray typedArray = ChatManager.applicationContext.getResources().obtainTypedArray(R.array.fly_colour_code);
        int[] colorsArray = new int[typedArray.length()];
        for (int index = 0; index < typedArray.length(); index++) {
            // Entries that are not colours fall back to -1.
            colorsArray[index] = typedArray.getColor(index, -1);
        }
        // Recycling returns the pooled TypedArray; the ints already copied out stay valid.
        typedArray.recycle();
        Random rand = new Random();
        // An empty resource array makes nextInt(0) throw IllegalArgumentException.
        int randomColor = rand.nextInt(colorsArray.length);
        return colorsArray[randomColor];
    }

    /**
     * To get random color array for display purpose.
     *
     * @return color value.
     */
    public static int[] getRandomColorArray() {
        TypedArray typedArray = ChatManager.applicationContext.getResources().obtainTypedArray(R.array.fly_colour_code);
        int[] colorsArray = new int[typedArray.length()];
        for (int index = 0; index < typedArray.length(); index++) {
            colorsArray[index] = typedArray.getColor(index, -1);
        }
        typedArray.recycle();
        return colorsArray;
    }

    public static boolean isContactSyncOnProgress() {
        return isContactSyncOnProgress;
    }

    public static void setIsContactSyncOnProgress(boolean isContactSyncOnProgress) {
        AppUtils.isContactSyncOnProgress = isContactSyncOnProgress;
    }
}
