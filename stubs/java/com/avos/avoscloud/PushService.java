/*
 * Stand-in for the LeanCloud SDK's PushService: subscribing adds the channel to the current
 * installation's "channels", which the next save of the installation sends to the stand-in server.
 * The stand-in delivers no pushes itself, so there is no activity to open for them.
 */
package com.avos.avoscloud;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PushService {
    public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
    }

    public static synchronized void subscribe(Context context, String channel, Class<? extends Activity> cls) {
        AVInstallation installation = AVInstallation.getCurrentInstallation();
        List<Object> channels = new ArrayList<>();
        Object old = installation.get("channels");
        if (old instanceof List) {
            channels.addAll((List<?>) old);
        }
        if (!channels.contains(channel)) {
            channels.add(channel);
        }
        // Marked as changed even when already there, so a new server gets the channels too.
        installation.put("channels", channels);
    }
}
