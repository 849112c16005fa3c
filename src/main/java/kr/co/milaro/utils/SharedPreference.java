/*
 * Wraps one private SharedPreferences file in static helpers for strings, booleans and ints. Each
 * call looks up the same file by name, so values written through one call can be read through any
 * other.
 */
package kr.co.milaro.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings; a missing key reads as null, false or 0.
 */
public class SharedPreference {
    /**
     * Every method shares this file name.
     */
    private static final String NAME = "apm_preference";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, String value) {
        // apply writes to disk in the background, but a read right after already sees the new
        // value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static void put(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void put(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key) {
        // Reading a key stored with another type throws ClassCastException.
        return prefs(context).getString(key, null);
    }

    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }
}
