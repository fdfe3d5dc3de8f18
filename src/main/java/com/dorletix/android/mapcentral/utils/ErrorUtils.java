package com.dorletix.android.mapcentral.utils;

import android.content.Context;

import com.dorletix.android.mapcentral.R;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Turns a failed request into a message for the user.
 */
public class ErrorUtils {
    /**
     * No network comes first; then, searching the cause chain, a timeout or another I/O failure;
     * anything else gets the generic message.
     */
    public static String getErrorMessage(Context context, Throwable throwable) {
        if (!NetUtil.checkNetworkConnection(context)) {
            return context.getString(R.string.default_error_no_network);
        }
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            if (t instanceof InterruptedIOException) {
                return context.getString(R.string.default_error_timeout);
            }
            if (t instanceof IOException) {
                return context.getString(R.string.default_error_server);
            }
        }
        return context.getString(R.string.default_error_unknown);
    }
}
