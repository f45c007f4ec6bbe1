package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The chosen language is kept as an index into Languages; -1 means auto (the system language).
 */
public class LanguageHelper {
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getLanguageIndex(Context context) {
        return getPreferences(context).getInt("language_index", -1);
    }

    public static void setLanguageIndex(Context context, int index) {
        getPreferences(context).edit().putInt("language_index", index).apply();
    }
}
