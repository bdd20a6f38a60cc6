/*
 * Shows a short toast with the given text. The toast is posted to the main thread, so callers on
 * any thread (services, coroutines) may use it.
 */
package com.talvotra.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class CustomToast {

    private CustomToast() {
    }

    public static void show(Context context, String message) {
        Context appContext = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show());
    }
}
