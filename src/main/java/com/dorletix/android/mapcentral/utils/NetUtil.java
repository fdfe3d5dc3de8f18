/*
 * Both checks get the active network through getActiveNetwork and answer false when there is no
 * ConnectivityManager or no active network.
 */
package com.dorletix.android.mapcentral.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks on the active network.
 */
public class NetUtil {
    public static boolean checkNetworkConnection(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * Maps are downloaded over Wi-Fi only.
     */
    public static boolean checkWifiConnection(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Only the active network is tested. A connected mobile network gives false, and so does
        // Wi-Fi that is connected but not the active network.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
