/*
 * Static shortcuts that resolve integer, string, formatted string, color and drawable resources.
 * Every lookup goes through the shared ChatManager.applicationContext, so it must be set before
 * any method here is called.
 */
package com.talvotra.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorRes;
import androidx.annotation.IntegerRes;
import androidx.annotation.StringRes;

import com.talvotra.api.ChatManager;

/**
 * <p>
 * Helper class to provide access to resources.
 *
 */
public class ResourceHelper {

    /**
     * Static-only helper; the private constructor prevents instantiation.
     */
    private ResourceHelper() {
        // Do nothing
    }


    /**
     * Reads an integer resource through the application context's Resources.
     */
    public static int getInteger(@IntegerRes int id) {
        return getApplicationContext().getResources().getInteger(id);
    }

    /**
     * Obtain the string of resource id.
     * @param resId ID of an string resource.
     * @return String object from app context.
     */
    public static String getString(@StringRes int resId) {
        return getApplicationContext().getString(resId);
    }

    /**
     * Obtain Application Context.
     *
     * @return Context object.
     */
    private static Context getApplicationContext() {
        // Single point where the static application context is read; every public accessor depends
        // on it being non-null.
        return ChatManager.applicationContext;
    }

    /**
     * Obtain the color value of the resource.
     *
     * @param colorResId ID of an color resource
     * @return color value.
     */
    @SuppressWarnings("deprecation")
    public static int getColor(@ColorRes int colorResId) {
        // Uses the single-argument Resources.getColor, which ignores themes, hence the deprecation
        // suppression.
        return getApplicationContext().getResources().getColor(colorResId);
    }

    /**
     * Obtain drawable resource after being scaled to the correct size for
     * the device's density.
     * @param resId The ID of the drawable resource
     * @return A Drawable object for the resource.
     */
    public static Drawable getDrawable(int resId) {
        // Uses the theme-less Resources.getDrawable overload, like getColor above.
        return getApplicationContext().getResources().getDrawable(resId);
    }

    /**
     * Obtain the string of resource id.
     * @param resId ID of an string resource.
     * @param args format arguments for the resource.
     * @return String object for the resource.
     */
    public static String getString(@StringRes int resId, Object... args) {
        // The varargs are passed to Context.getString as format arguments for the string resource.
        return getApplicationContext().getString(resId, args);
    }
}
