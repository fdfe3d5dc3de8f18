/*
 * Stand-in for the LeanCloud SDK's AVException: a failed cloud call, with the server's code
 * (or CONNECTION_FAILED when the server could not be reached).
 */
package com.avos.avoscloud;

public class AVException extends Exception {
    public static final int CONNECTION_FAILED = 100;

    private final int code;

    public AVException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
