/*
 * Stand-in for the LeanCloud SDK (com.avos.avoscloud): initialise call, and the HTTP exchange with
 * the cloud, which is the stand-in server (standin.StandInServer, paths /1.1/...) at the URL of the
 * system property avoscloud.server.url. Bodies are plain JSON; see AVObject for values.
 */
package com.avos.avoscloud;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AVOSCloud {
    /** Kept for the installation id, which lives in the app's preferences. */
    static Context applicationContext;

    /** The stand-in server takes any application id and key, so they are not kept. */
    public static void initialize(Context context, String applicationId, String clientKey) {
        applicationContext = context.getApplicationContext();
    }

    /** Blocks; a non-2xx answer {"code","error"} becomes an AVException with that code. */
    static JsonObject request(String method, String path, JsonObject body) throws AVException {
        String server = System.getProperty("avoscloud.server.url");
        if (server == null) {
            throw new AVException(AVException.CONNECTION_FAILED, "avoscloud.server.url is not set");
        }
        JsonObject answer;
        int status;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes("UTF-8"));
                }
            }
            status = connection.getResponseCode();
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                answer = new JsonParser().parse(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
            }
        } catch (IOException | RuntimeException e) {
            throw new AVException(AVException.CONNECTION_FAILED, e.toString());
        }
        if (status >= 400) {
            throw new AVException(answer.get("code").getAsInt(), answer.get("error").getAsString());
        }
        return answer;
    }
}
