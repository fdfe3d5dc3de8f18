package com.dorletix.android.mapcentral.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Ids of suggested cities saved before login, kept until UpdateObjectIdsService has attached them
 * to the user.
 */
public class PrefUtils {
    private static final String PREF_NAME = "suggest_city";
    private static final String KEY_OBJECT_IDS = "object_ids";

    public static void putObjectId(Context context, String objectId) {
        // The stored set must not be changed in place, so a copy is written back.
        Set<String> ids = getObjectIds(context);
        ids.add(objectId);
        getPreferences(context).edit().putStringSet(KEY_OBJECT_IDS, ids).apply();
    }

    /**
     * A copy of the saved ids; empty when there are none.
     */
    public static Set<String> getObjectIds(Context context) {
        return new HashSet<>(getPreferences(context).getStringSet(KEY_OBJECT_IDS, new HashSet<String>()));
    }

    public static void cleanObjectIds(Context context) {
        getPreferences(context).edit().remove(KEY_OBJECT_IDS).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
