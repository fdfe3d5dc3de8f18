/*
 * Stand-in for the LeanCloud SDK's AVInstallation: this device's record, class "_Installation" on
 * the stand-in server, with its installationId (kept in the app's preferences), deviceType and the
 * push channels that PushService adds. The server matches a saved installation by its id.
 */
package com.avos.avoscloud;

import android.content.SharedPreferences;

import java.util.UUID;

public class AVInstallation extends AVObject {
    private static AVInstallation current;

    AVInstallation() {
        super("_Installation");
    }

    public static synchronized AVInstallation getCurrentInstallation() {
        if (current == null) {
            current = new AVInstallation();
            current.put("installationId", newOrKeptId());
            current.put("deviceType", "android");
        }
        return current;
    }

    private static String newOrKeptId() {
        String id = UUID.randomUUID().toString();
        if (AVOSCloud.applicationContext == null) {
            return id;
        }
        SharedPreferences preferences = AVOSCloud.applicationContext.getSharedPreferences("avoscloud_installation", 0);
        if (!preferences.contains("installationId")) {
            preferences.edit().putString("installationId", id).apply();
        }
        return preferences.getString("installationId", id);
    }

    public String getInstallationId() {
        return getString("installationId");
    }

    /** Always sent with its id as a create, which the server turns into an update of that id. */
    @Override
    public void save() throws AVException {
        synchronized (this) {
            setObjectId(null);
            put("installationId", getInstallationId());
        }
        super.save();
    }
}
