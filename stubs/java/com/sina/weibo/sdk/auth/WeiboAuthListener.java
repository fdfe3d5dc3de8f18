// Stand-in for the Weibo SDK's sign-in callback (com.sina.weibo.sdk), written from LoginFragment.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {

    /** values holds "access_token", "uid" and "expires_in" (seconds), read by Oauth2AccessToken. */
    void onComplete(Bundle values);

    void onWeiboException(WeiboException e);

    void onCancel();
}
