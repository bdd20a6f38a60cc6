// Replacement of the maker's common library: helpers on the SDK's result maps, strings, permissions and the main thread.
package com.contus.flycommons;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import java.util.HashMap;
import java.util.Map;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class FlyExtensions {
    static final String DATA = "data", MESSAGE = "message", PARAMS = "params";
    public static final String countKey = "count";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private FlyExtensions() { }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> raw(Map<String, ?> map) { return (Map<String, Object>) map; }

    public static void addData(HashMap<String, ?> map, @Nullable Object data) { raw(map).put(DATA, data); }

    @Nullable public static Object getData(HashMap<String, ?> map) { return map.get(DATA); }

    public static void addMessage(HashMap<String, ?> map, @Nullable String message) { raw(map).put(MESSAGE, message); }

    public static void addParams(HashMap<String, ?> map, @Nullable Object value, String key) { raw(map).put(key, value); }

    /** The request object the network library stored under "params". */
    @Nullable public static Object getParams(HashMap<String, ?> map) { return map.get(PARAMS); }

    public static String emptyStringFE() { return ""; }

    public static String getTAG(Object any) { return any.getClass().getSimpleName(); }

    public static String getString(int resId) { return FlyCommons.getContext().getString(resId); }

    /** Since Android 10 apps write their own storage without this permission. */
    public static boolean isWritePermissionAllowed(Context context, String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void runOnUiThread(Function0<Unit> task) {
        if (Looper.myLooper() == Looper.getMainLooper()) task.invoke();
        else MAIN.post(task::invoke);
    }
}
