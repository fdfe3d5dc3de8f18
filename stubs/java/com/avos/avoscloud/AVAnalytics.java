/*
 * Stand-in for the LeanCloud SDK's AVAnalytics: online config values, read from the stand-in
 * server (GET /1.1/config). Blocks; null when the key is unset or the server can't be reached.
 */
package com.avos.avoscloud;

import android.content.Context;

import com.google.gson.JsonElement;

public class AVAnalytics {
    public static String getConfigParams(Context context, String key) {
        try {
            JsonElement value = AVOSCloud.request("GET", "/1.1/config", null).get(key);
            return value == null || value.isJsonNull() ? null : value.getAsString();
        } catch (AVException e) {
            return null;
        }
    }
}
