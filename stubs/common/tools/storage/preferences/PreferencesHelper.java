// Replacement for the outside storage library's preferences helper: long values on the app's
// default SharedPreferences, the same store that PreferenceUtils uses.
package common.tools.storage.preferences;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferencesHelper {

    /** Absent values read as 0. */
    public static long getLong(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, 0);
    }

    public static void putLong(Context context, String key, long value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).apply();
    }

    public static void remove(Context context, String key) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).apply();
    }
}
