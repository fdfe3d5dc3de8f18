package com.dorletix.android.mapcentral.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * One toast at a time: a new message replaces the one on screen instead of queuing after it.
 */
public class ToastUtils {
    private static Toast toast;

    public static void showToast(Context context, CharSequence text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1).
     */
    public static synchronized void showToast(Context context, CharSequence text, int duration) {
        clearToast();
        toast = Toast.makeText(context.getApplicationContext(), text, duration);
        toast.show();
    }

    public static void showToast(Context context, int resId, int duration) {
        showToast(context, context.getString(resId), duration);
    }

    public static synchronized void clearToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }
}
