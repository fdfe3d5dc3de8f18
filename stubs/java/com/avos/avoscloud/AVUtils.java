/*
 * Stand-in for the LeanCloud SDK's AVUtils: fills an AVObject from its plain JSON form (the form
 * the stand-in server answers, e.g. one entry of a query's "results").
 */
package com.avos.avoscloud;

import com.google.gson.JsonParser;

public class AVUtils {
    public static void copyPropertiesFromJsonStringToAVObject(String json, AVObject object) {
        object.read(new JsonParser().parse(json).getAsJsonObject());
    }
}
