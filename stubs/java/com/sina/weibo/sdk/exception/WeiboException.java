// Stand-in for the Weibo SDK's error (com.sina.weibo.sdk), written from LoginFragment.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {

    public WeiboException(String message, Throwable cause) {
        super(message, cause);
    }
}
