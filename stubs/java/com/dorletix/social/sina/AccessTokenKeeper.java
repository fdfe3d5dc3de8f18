// Stand-in for the social helper's Weibo token store (com.dorletix.social.sina), written from
// LoginFragment: keeps the token in SharedPreferences.
package com.dorletix.social.sina;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

public class AccessTokenKeeper {
    private static final String PREFS = "weibo_access_token";

    /** A null token is not written. */
    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        if (token == null) {
            return;
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("access_token", token.getToken())
                .putString("uid", token.getUid())
                .putLong("expires_time", token.getExpiresTime())
                .apply();
    }

    /** An empty token (no token, no uid, time 0) if none was written. */
    public static Oauth2AccessToken readAccessToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return new Oauth2AccessToken(prefs.getString("access_token", ""), prefs.getString("uid", ""),
                prefs.getLong("expires_time", 0));
    }
}
