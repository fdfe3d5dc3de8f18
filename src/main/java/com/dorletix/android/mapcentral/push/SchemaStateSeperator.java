package com.dorletix.android.mapcentral.push;

import android.util.Log;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * parse a schema into meaningful parts like scheme, host, action and params
 */
public class SchemaStateSeperator {
    public static final String SEPERATOR_ACTION = "\\?";
    public static final String SEPERATOR_PARAMS = "&";
    private HashMap<String, String> paramsMap;
    private String[] params;
    private String action;
    private String host;
    private String paramString;
    private String scheme;
    private String originalSchema;

    public SchemaStateSeperator(String originalSchema) {
    	 if(originalSchema.startsWith(SchemaStateConstant.APP_SCHEMA+SchemaStateConstant.APP_HOST)){
             this.originalSchema = originalSchema;
             Pattern pattern = Pattern.compile("(\\w+://)(\\w+)/(\\w+)/?.*");
             Matcher matcher = pattern.matcher(originalSchema);
             boolean isMatch = matcher.matches();
             int count = matcher.groupCount();

             // group() is valid only after a successful match, so host and action must be
             // word-character segments; otherwise all three stay null.
             if (isMatch) {
                 scheme = matcher.group(1);
                 host = matcher.group(2);
                 action = matcher.group(3);
             }
             Log.e("pattern", isMatch + " .. " + count + ".." + scheme+".."+ host + ".. " + action);

             if (originalSchema.contains("?")) {
                 paramsMap = new HashMap<>();
                 String[] schemaParts = originalSchema.split(SEPERATOR_ACTION, -1);
                 // Only the text between the first and second '?' is kept as parameters.
                 paramString = schemaParts[1];
                 params = schemaParts[1].split(SEPERATOR_PARAMS);
                 for (String v : params) {
                     // An item without a value maps to "". For "a=b=c" only "b" is kept, and a
                     // repeated key keeps its last value.
                     String[] vs = v.split("=");
                     paramsMap.put(vs[0], vs.length > 1 ? vs[1] : "");
                 }
             }
    	 }
       
    }

    public String getOriginalSchema() {
        return originalSchema;
    }


    public String getHost() {
        return host;
    }

    public String getAction() {
        return action;
    }

    public String getSchema() {
        return scheme;
    }


    public String[] getParams() {
        return params;
    }

    public HashMap<String, String> getParamsMap() {
        return paramsMap;
    }
}
