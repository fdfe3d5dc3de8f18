package com.dorletix.android.mapcentral.utils;

import android.content.Context;

/**
 * The application context, set by the Application before the first screen, for code that has no
 * context of its own.
 */
public class SJBGlobalContext {
    private static Context context;

    public static void setContext(Context context) {
        SJBGlobalContext.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
