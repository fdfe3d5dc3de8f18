package com.dorletix.android.mapcentral.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Flags kept across launches, such as whether a push dialog is waiting to be shown. Uses the
 * global context, so it works from receivers.
 */
public class SJBPrefUtils {
    private static final String PREF_NAME = "sjb_prefs";
    private static SJBPrefUtils instance;

    public static synchronized SJBPrefUtils getInstance() {
        if (instance == null) {
            instance = new SJBPrefUtils();
        }
        return instance;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    public void saveBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    private SharedPreferences getPreferences() {
        return SJBGlobalContext.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
