/*
 * Wraps one private SharedPreferences file for string and int values. with(context) builds a new
 * wrapper on every call, save writes through an editor with apply, and the getters return the
 * stored value or the given default.
 */
package com.dorletix.android.mapcentral.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's default preferences: PreferenceUtils.with(context).save(key, value).
 */
public class PreferenceUtils {
    private static final String PREF_NAME = "app_preferences";
    private final SharedPreferences preferences;

    private PreferenceUtils(Context context) {
        // Every instance opens the same file name, so a value saved through one wrapper is read
        // back by any other.
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static PreferenceUtils with(Context context) {
        return new PreferenceUtils(context);
    }

    public void save(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void save(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }
}
