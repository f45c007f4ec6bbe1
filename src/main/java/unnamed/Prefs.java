/*
 * Static helpers read and write typed values in the default SharedPreferences of the application
 * context, so every caller shares one store keyed by string. Each helper fetches the store again
 * through getPreferences instead of caching it.
 */
package unnamed;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torsavia.cast.xcast.MyApplication;

/**
 * The app's one preference store: the default SharedPreferences.
 */
public class Prefs {
    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
    }

    public static boolean getBoolean(String key, boolean defValue) {
        // Reading a key that was stored with another type makes SharedPreferences throw
        // ClassCastException rather than return the default.
        return getPreferences().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        // apply updates memory at once and writes to disk in the background, so a following get
        // sees the value even before it is saved.
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return getPreferences().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return getPreferences().getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }
}
