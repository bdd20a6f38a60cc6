/*
 * Observes lifecycle events to manage the chat connection and a lock screen. Moving to the
 * background stamps the time into the app_session preference and disconnects unless an activity
 * was started for result. Moving to the foreground reconnects, fetches configuration and shows the
 * PIN or biometric screen once the time since that stamp reaches the pinTimeOut session length. A
 * screen receiver registered on create sets the static deviceLock flag when the keyguard is not
 * locked, and the flag is consumed either in the receiver or on the next resume while in the
 * foreground.
 */
package com.talvotra;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.contus.flycommons.SharedPreferenceManager;
import com.talvotra.api.ChatManager;
import com.talvotra.api.FlyCore;

/**
 * SDK Lifecycle implementation to handle life cycle events of the Application.
 *
 */
public class SdkLifecycleListener implements LifecycleObserver {

    private static final String TAG = SdkLifecycleListener.class.getSimpleName();

    /**
     * Read once when the class loads, converting pinTimeOut seconds to milliseconds, so 30 gives
     * 30000; later changes to pinTimeOut do not affect it.
     */
    private static final long SESSION_TIME = SharedPreferenceManager.instance.getInt("pinTimeOut") * 1000L;

    /**
     * Static, so every instance and the static helpers share them; isForeground follows ON_START
     * and ON_STOP.
     */
    private static boolean isForeground = false, deviceLock = false;


    /**
     * To check whether the pin screen is already enabled or not.
     *
     * @return boolean value of the pin screen.
     */
    public static boolean getBackPressedSP() {
        // True only while back_press is set and the session has not yet timed out.
        return SharedPreferenceManager.instance.getBoolean("back_press") && !shouldShowPinActivity();
    }

    /**
     * To check the conditions and handle the pin screen enabling.
     */
    public static void showPinActivity(String from) {
        if (!shouldShowPinActivity()) {
            return;
        }

        presentPinActivity(from);
    }

    /**
     * To set the activity state.
     *
     * @param isForeground boolean value of the activity state.
     */
    public static void setIsForeground(boolean isForeground) {
        SdkLifecycleListener.isForeground = isForeground;
    }

    /**
     * To check whether the activity is active or not.
     *
     * @return boolean value of the activity state.
     */
    public static boolean isForeground() {
        return isForeground;
    }


    /**
     * To check whether the device is locked or not.
     *
     * @return boolean value to indicate the device state.
     */
    public static boolean isDeviceLock() {
        return deviceLock;
    }

    /**
     * To set the device state.
     *
     * @param isDeviceLock boolean value to indicate the device state.
     */
    public static void setDeviceLock(boolean isDeviceLock) {
        SdkLifecycleListener.deviceLock = isDeviceLock;
    }

    /**
     * To check the session time difference for showing the pin screen.
     *
     * @return boolean value to indicate the pin screen state.
     */
    public static boolean shouldShowPinActivity() {
        // With SESSION_TIME 30000, backgrounding at 1000000 and returning at 1045000 gives 45000,
        // so the screen is due; a missing stamp gives 0, which is due only when SESSION_TIME is 0
        // or less.
        return getSessionTimeDifference() >= SESSION_TIME;
    }

    /**
     * To get the session timeout difference for showing the pin screen.
     *
     * @return long value to indicate the time difference.
     */
    private static long getSessionTimeDifference() {
        long currentTimeInMillis = System.currentTimeMillis();
        String spValue = SharedPreferenceManager.instance.getString("app_session");
        // An empty value means no background stamp has been stored yet; a stored zero or negative
        // value also gives 0, while a non-numeric one would make parseLong throw.
        if (spValue.isEmpty()) {
            return 0L;
        }

        if (Long.parseLong(spValue) == 0L) {
            return 0L;
        }

        if (Long.parseLong(spValue) >= 0L) {
            long timeSinceLastUse = Long.parseLong(spValue);
            return (currentTimeInMillis - timeSinceLastUse);
        }
        return 0L;
    }

    /**
     * To check the pin enabled state from the shared preference value.
     *
     * @return boolean value of the pin enabled state.
     */
    public static boolean isPinEnabled() {
        return SharedPreferenceManager.instance.getBoolean("show_pin");
    }

    /**
     * To check quick share is enabled or not; the flag is reset once read.
     */
    public static boolean isQuickShare() {
        // Reading consumes the flag, so a quick share suppresses exactly one lock-screen
        // presentation.
        if (SharedPreferenceManager.instance.getBoolean("quick_share")) {
            SharedPreferenceManager.instance.storeBoolean("quick_share", false);
            return true;
        }
        return false;
    }

    /**
     * To handle the screen state.
     */
    public static void presentPinActivity(String from) {
        Log.d(TAG, from);
        if (!isPinEnabled()) {
            return;
        }

        // Checked after the pin check, so the quick-share flag is only consumed while the pin is
        // enabled.
        if (isQuickShare()) {
            return;
        }
        if (SharedPreferenceManager.instance.getBoolean("Biometric")) {
            Intent intent = new Intent(ChatManager.applicationContext, ChatManager.getBiometricActivty());
            // NEW_TASK is needed because the activity is started from the application context, not
            // from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ChatManager.applicationContext.startActivity(intent);
        } else {
            Intent intent = new Intent(ChatManager.applicationContext, ChatManager.getPinActivity());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ChatManager.applicationContext.startActivity(intent);
        }
    }

    /**
     * Exposing block of code when application moves to background.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        Log.e(TAG, "onMoveToBackground: sdk");
        setIsForeground(false);
        Log.d(TAG, "App moved to background");
        // getSessionTimeDifference later subtracts this stamp from the current time.
        SharedPreferenceManager.instance.storeString("app_session", String.valueOf(System.currentTimeMillis()));
        if (!ChatManager.INSTANCE.isActivityStartedForResult()) {
            Log.d(TAG, "App moved to background #isActivityStartedForResult is false");
            Log.d(TAG, "Disconnecting Xmpp connection");
            ChatManager.disconnect();
        } else {
            Log.d(TAG, "App moved to background #isActivityStartedForResult is true");
            Log.d(TAG, "Skipping Xmpp disconnection");
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void appLifeCycleOnCreate() {
        Log.e(TAG, "appLifeCycleOnCreate: sdk");
        registerBroadcastReceiver();
        // Clears back_press at creation so getBackPressedSP starts out false.
        SharedPreferenceManager.instance.storeBoolean("back_press", false);
        Log.d(TAG, "OnCreate");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        Log.e(TAG, "onMoveToForeground: sdk");
        setIsForeground(true);
        // Connects on every return to the foreground, before the configuration fetch and
        // regardless of the pin setting.
        ChatManager.connect();
        // To get configuration settings before showing pin screen.
        FlyCore.getConfigurationSettings();
        if(isPinEnabled()) {
            Log.d(TAG, " show pin " + getBackPressedSP());
            // showPinActivity applies the session-timeout check; back_press is reset afterwards
            // whether or not a screen was shown.
            showPinActivity("onMoveToForeground");
            SharedPreferenceManager.instance.storeBoolean("back_press", false);
        }else{
            Log.d(TAG,"Else dont show pin");
        }
        Log.d(TAG, "App moved to Foreground " + isPinEnabled() + " " + getSessionTimeDifference() + shouldShowPinActivity());
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResumeCallback() {
        Log.e(TAG, "onResumeCallback: sdk");
        Log.d(TAG, "App OnResume " + isDeviceLock() + " " + isForeground());
        // When an unlock was seen while the app was not in the foreground, presents the lock
        // screen directly without the session-timeout check, then clears the flag so this fires
        // once.
        if (isDeviceLock() && isForeground()) {
            presentPinActivity("onResumeCallback");
            setDeviceLock(false);
        }
    }

    /**
     * To regiser the broadcast receiver.
     */
    private static void registerBroadcastReceiver() {
        IntentFilter theFilter = new IntentFilter();
        theFilter.addAction(Intent.ACTION_SCREEN_ON);
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);
        theFilter.addAction(Intent.ACTION_USER_PRESENT);
        // Treats all three actions alike: only when the keyguard is not locked does it set
        // deviceLock, and if the app is already in the foreground it presents the lock screen at
        // once and clears the flag.
        BroadcastReceiver screenOnOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String strAction = intent.getAction();
                KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                if (strAction.equals(Intent.ACTION_USER_PRESENT) || strAction.equals(Intent.ACTION_SCREEN_OFF) || strAction.equals(Intent.ACTION_SCREEN_ON)) {
                    if (myKM.isKeyguardLocked()) {
                        Log.d(TAG, "Screen_off LOCKED");
                    } else {
                        Log.d(TAG, "Screen_off UNLOCKED");
                        setDeviceLock(true);
                        if (isForeground()) {
                            presentPinActivity("receiver ");
                            setDeviceLock(false);
                        }
                    }
                }
            }
        };
        ChatManager.applicationContext.registerReceiver(screenOnOffReceiver, theFilter);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onAppDestroyed() {
        Log.e(TAG, "onAppDestroyed: sdk");
        Log.d(TAG, "app destroyed");
    }

}
