package com.dorletix.android.mapcentral.request;

import com.google.gson.Gson;

/**
 * The one Gson used for API responses, cached data and push payloads.
 */
public class GsonHelper {
    private static Gson instance;

    public static synchronized Gson getInstance() {
        if (instance == null) {
            instance = new Gson();
        }
        return instance;
    }
}
