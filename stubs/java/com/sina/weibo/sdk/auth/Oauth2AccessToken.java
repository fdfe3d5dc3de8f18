// Stand-in for the Weibo SDK's access token (com.sina.weibo.sdk), written from LoginFragment and
// AccessTokenKeeper.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
    private final String token;
    private final String uid;
    private final long expiresTime;

    /** expiresTime is in milliseconds since the epoch. */
    public Oauth2AccessToken(String token, String uid, long expiresTime) {
        this.token = token;
        this.uid = uid;
        this.expiresTime = expiresTime;
    }

    /** Reads "access_token", "uid" and "expires_in" (seconds from now); null without a token. */
    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        String token = values == null ? null : values.getString("access_token");
        if (TextUtils.isEmpty(token)) {
            return null;
        }
        long expiresIn;
        try {
            expiresIn = Long.parseLong(values.getString("expires_in", "0"));
        } catch (NumberFormatException e) {
            expiresIn = 0;
        }
        return new Oauth2AccessToken(token, values.getString("uid"), System.currentTimeMillis() + expiresIn * 1000);
    }

    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }

    public long getExpiresTime() {
        return expiresTime;
    }
}
