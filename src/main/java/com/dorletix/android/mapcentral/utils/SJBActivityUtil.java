/*
 * Opens the target screen with an explicit intent built from the calling activity.
 */
package com.dorletix.android.mapcentral.utils;

import android.app.Activity;
import android.content.Intent;

/**
 * Screen navigation helpers.
 */
public class SJBActivityUtil {
    public static void startActivity(Activity activity, Class<? extends Activity> target) {
        activity.startActivity(new Intent(activity, target));
    }
}
