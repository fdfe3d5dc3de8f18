// Stand-in for the social sharing helper (com.dorletix.social), written from LoginFragment: reads
// a Weibo user from {weibo.api.url}/weibo/2/users/show.json, weibo.api.url being a system
// property with the server's base URL. Blocking; call it off the main thread.
package com.dorletix.social;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareUtils {

    /** The user's JSON ("id", "name", "profile_image_url"); IOException for a failed request. */
    public static JSONObject fetchWeiboUser(String token, String uid) throws IOException, JSONException {
        String base = System.getProperty("weibo.api.url");
        if (base == null) {
            throw new IOException("weibo.api.url is not set");
        }
        URL url = new URL(base + "/weibo/2/users/show.json?access_token=" + URLEncoder.encode(token, "UTF-8")
                + "&uid=" + URLEncoder.encode(uid, "UTF-8"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            conn.disconnect();
        }
    }
}
