/*
 * Static helpers over the app's default SharedPreferences. Every call looks the preferences up
 * again. Writes go through apply, which updates the in-memory values at once and saves to disk in
 * the background, so a read right after a write already sees the new value.
 */
package com.quasafen.toolslibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's default SharedPreferences. Absent values read as false or 0 unless
 * a default is given.
 */
public class PreferenceUtils {

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void clearAll(Context context) {
        // Removes every key in the default preferences, whoever stored it.
        getPreferences(context).edit().clear().apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        // Reading a key that was stored as another type makes SharedPreferences throw
        // ClassCastException rather than return the default.
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        // A missing key reads as 0, the same as a stored 0.
        return getPreferences(context).getLong(key, 0);
    }

    public static void setLong(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return getPreferences(context).getInt(key, 0);
    }
}
