/*
 * Wraps one SharedPreferences file. Getters supply fixed defaults for keys never written, and each
 * setter applies its own edit, so the value is visible in memory at once and written to disk in
 * the background.
 */
package jp.co.seldevex.printrush.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored flags and values (terms version, first-run flags, device token), kept in one
 * private preferences file named after the package.
 */
public class SharedPrefs {
    private SharedPreferences preferences;

    public SharedPrefs(Context context) {
        // Every instance opens the same file, named after the package, so values written through
        // one are seen by all the others.
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Returns false when the key was never stored.
     */
    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    /**
     * Returns "" when the key was never stored; SplashActivity relies on that.
     */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putBoolean(String key, boolean value) {
        // Each put is a separate edit, so several puts in a row are not applied together as one.
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
