/*
 * Builds the intent for the "h5" schema action, which opens CommonWebActivity on the URL given in
 * the schema's targetUrl parameter.
 */
package com.dorletix.android.mapcentral.push;

import android.content.Context;
import android.content.Intent;

import com.dorletix.android.mapcentral.ui.activity.CommonWebActivity;

import java.net.URLDecoder;

public class H5ActivitySchemaState extends AbsSchemaState {
    public H5ActivitySchemaState(Context mContext, SchemaStateSeperator seperator) {
        super(mContext, seperator);
    }

    @Override
    public Intent getSchemaIntent() {
        // Gets null when the schema has no targetUrl. URLDecoder.decode then throws, and the catch
        // below handles it.
        String targetUrl = paramsMap.get("targetUrl");
        try {
            // Parameters arrive URL-encoded, so "a%20b" becomes "a b". A malformed escape such as
            // "%zz" throws IllegalArgumentException.
            String url = URLDecoder.decode(targetUrl,"utf-8");
            intent.setClass(mContext, CommonWebActivity.class);
            intent.putExtra("website",url);
            intent.putExtra("isWeb",true);
            // Set only after every step above succeeds. On failure the bare intent is still
            // returned, so callers must check isInitIntentSuccess before starting it.
            initIntentSuccess =true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return intent;
    }
}
