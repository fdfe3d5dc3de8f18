package com.dorletix.android.mapcentral.utils;

import android.content.Context;

/**
 * Unit conversion for sizes given in dp.
 */
public class DisplayUtil {
    /**
     * Rounded to the nearest pixel.
     */
    public static int dp2px(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
