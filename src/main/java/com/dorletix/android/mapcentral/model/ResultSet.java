package com.dorletix.android.mapcentral.model;

/**
 * Envelope of every API response: code 0 means success, msg carries the server's message and data
 * the payload.
 */
public class ResultSet<T> {
    public int code;

    public String msg;

    public T data;
}
