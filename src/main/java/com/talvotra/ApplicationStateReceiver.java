/*
 * Debounces incoming broadcasts and, one second after the last one, reconnects chat through
 * ChatManager.connect when the network is up and the app's own process is found in a state the
 * reflection check accepts. onReceive only schedules the work, onMessage does the network and
 * process lookup, and checkProcessState reads the non-public processState field.
 */
package com.talvotra;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.contus.flycommons.LogMessage;
import com.talvotra.api.ChatManager;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Receives an Intent broadcast when the application state changed..</br>
 * The Receiver is also used to check if the xmpp connection is not closed when the network state changed.
 * 1.When network is enabled/disabled.
 * 2.When application add/remove from running tasks
 *
 * @see BroadcastReceiver
 */
public class ApplicationStateReceiver extends BroadcastReceiver {

    /**
     * Built with no explicit looper, so it posts to the looper of the thread that creates the
     * receiver.
     */
    private Handler handler = new Handler();

    private Runnable runnable;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        // Cancelling the pending check before posting a new one collapses a burst of broadcasts
        // into a single run, 1000 ms after the last one, using that last broadcast's context.
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
        runnable = () -> onMessage(context);
        handler.postDelayed(runnable, 1000);
    }

    /**
     * To check the network state to connect xmpp when it app goes to forground or network enabled
     *
     * @param context Context.
     */
    private void onMessage(Context context) {

        if (AppUtils.isNetConnected(context)) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
            for (int i = 0; procInfos != null && i < procInfos.size(); i++) {
                ActivityManager.RunningAppProcessInfo runningAppProcessInfo = procInfos.get(i);
                // Only the entry whose process name equals the package name is considered, so
                // other processes on the device are ignored.
                if (runningAppProcessInfo.processName.equals(context.getPackageName())) {
                    // Connect only when the process state of the app process allows it.
                    if (checkProcessState(runningAppProcessInfo)) {
                        ChatManager.connect();
                    }
                }
            }
        }
    }

    /**
     * checking the process state value in the runningProcessInfo
     *
     * @param runningAppProcessInfo the running process info of the app.
     * @return false if the process state cannot be read or is 10, true otherwise.
     */
    private boolean checkProcessState(ActivityManager.RunningAppProcessInfo runningAppProcessInfo) {
        try {
            // processState is not public on RunningAppProcessInfo, so it is read by reflection; a
            // missing or unreadable field ends in false, and no connect follows.
            Field processStateField = runningAppProcessInfo.getClass().getDeclaredField("processState");
            processStateField.setAccessible(true);
            if (!processStateField.isAccessible()) {
                return false;
            }
            int state = processStateField.getInt(runningAppProcessInfo);
            // Any state other than 10 allows the connect.
            return state != 10;
        } catch (IllegalAccessException | IllegalArgumentException | NoSuchFieldException e) {
            LogMessage.e(e);
        }
        return false;
    }


}
