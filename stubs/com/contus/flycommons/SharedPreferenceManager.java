// Replacement of the maker's common library: the SDK's key-value store on one SharedPreferences file (shared with Prefs).
package com.contus.flycommons;

import android.content.Context;
import android.content.SharedPreferences;
import androidx.annotation.Nullable;

public class SharedPreferenceManager {
    static final String FILE_NAME = "fly_commons_prefs";
    public static final SharedPreferenceManager instance = new SharedPreferenceManager();
    private SharedPreferences prefs;

    private SharedPreferenceManager() { }

    void init(Context context) {
        prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    private SharedPreferences prefs() {
        if (prefs == null) throw new IllegalStateException("FlyCommons.initialize(context) has not run");
        return prefs;
    }

    public String getString(String key) { return prefs().getString(key, ""); }

    public boolean getBoolean(String key) { return prefs().getBoolean(key, false); }

    public boolean getBooleanAsDefaultTrueValue(String key) { return prefs().getBoolean(key, true); }

    public int getInt(String key) { return prefs().getInt(key, 0); }

    public void storeString(String key, @Nullable String value) { prefs().edit().putString(key, value).apply(); }

    public void storeBoolean(String key, boolean value) { prefs().edit().putBoolean(key, value).apply(); }

    public void storeInt(String key, int value) { prefs().edit().putInt(key, value).apply(); }

    public String getCurrentUserJid() { return getString("sender_user_jid"); }
}
