// Stand-in for the Weibo SDK's sign-in (com.sina.weibo.sdk), written from LoginFragment. There is
// no Weibo app to hand over to: authorize() posts the app key to the Weibo endpoint of the
// server named by the system property weibo.api.url ({url}/weibo/oauth2/access_token) on a new
// thread, and calls the listener on the main thread with the token or the failure.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SsoHandler {
    private final AuthInfo authInfo;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * The activity is not stored or used; the SDK's SsoHandler uses it to open the Weibo app, or
     * Weibo's web sign-in page, and gets the answer back through authorizeCallBack.
     */
    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    /**
     * onCancel is never called here, while the SDK calls it when the user backs out of sign-in;
     * every failure, including a missing weibo.api.url, reaches onWeiboException instead.
     */
    public void authorize(final WeiboAuthListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle values = null;
                WeiboException error = null;
                try {
                    values = requestToken();
                } catch (IOException | JSONException e) {
                    error = new WeiboException("Weibo sign-in failed: " + e.getMessage(), e);
                }
                final Bundle result = values;
                final WeiboException failure = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null) {
                            listener.onWeiboException(failure);
                        } else {
                            listener.onComplete(result);
                        }
                    }
                });
            }
        }, "weibo-auth").start();
    }

    /** Results come to authorize's listener directly, so there is nothing to pass on here. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }

    private Bundle requestToken() throws IOException, JSONException {
        String base = System.getProperty("weibo.api.url");
        if (base == null) {
            throw new IOException("weibo.api.url is not set");
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(base + "/weibo/oauth2/access_token").openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String form = "client_id=" + URLEncoder.encode(authInfo.appKey, "UTF-8")
                    + "&redirect_uri=" + URLEncoder.encode(authInfo.redirectUrl, "UTF-8")
                    + "&scope=" + URLEncoder.encode(authInfo.scope, "UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
            if (conn.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            if (!json.has("access_token")) {
                throw new IOException("no access_token in " + json);
            }
            Bundle values = new Bundle();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.putString(key, json.getString(key));
            }
            return values;
        } finally {
            conn.disconnect();
        }
    }
}
