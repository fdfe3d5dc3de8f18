/*
 * Singleton that turns a schema URL into an Activity launch. Both execute methods store the
 * context and a SchemaStateSeperator for the URL in shared fields. startSchemaActivity then asks
 * AbsSchemaState for an Intent and, only when the state reports success, starts it with the
 * fromPush and backgroundPush extras. On the push path callers set both flags first, as the
 * receiver does; the message path skips empty URLs and clears both flags itself.
 */
package com.dorletix.android.mapcentral.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.HashMap;

public class SchemaStateManager {
    private Context context;
    private SchemaStateSeperator seperator;
    private boolean backgroundPush = false;
    private boolean fromPush = false;

    private static SchemaStateManager instance = null;

    private SchemaStateManager() {

    }

    public static SchemaStateManager getInstance() {
        if (instance == null) {
            synchronized (SchemaStateManager.class) {
                if (instance == null) {
                    instance = new SchemaStateManager();
                }
            }

        }
        return instance;
    }

    public void excuteMsgSchemaAction(Context context, String schemaUrl) {
        if (TextUtils.isEmpty(schemaUrl)) {
            return;
        }

        this.context = context;
        seperator = new SchemaStateSeperator(schemaUrl);
        // Cleared here so a message launch never carries flags left set by an earlier push.
        fromPush = false;
        backgroundPush = false;
        startSchemaActivity();
    }

    public void excutePushSchemaAction(Context context, String orginalUrl) {
        this.context = context;
        seperator = new SchemaStateSeperator(orginalUrl);
        startSchemaActivity();
    }

    public void setBackgroundPush(boolean backgroundPush) {
        this.backgroundPush = backgroundPush;
    }

    public void setFromPush(boolean fromPush) {
        this.fromPush = fromPush;
    }

    private void startSchemaActivity() {

        AbsSchemaState schemaState = AbsSchemaState.getAbsSchemaState(context, seperator);
        if (schemaState == null) {
            return;
        }
        Intent intent = schemaState.getSchemaIntent();

        if (schemaState.isInitIntentSuccess()) {
            intent.putExtra(PushConstant.FROM_PUSH, fromPush);
            intent.putExtra(PushConstant.PUSH_APP_BACKGROUND, backgroundPush);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }


    }

    /**
     * Reads the separator from the latest execute call, so one must have run first; the map is
     * null when that URL had no ? or lacked the app prefix.
     */
    public HashMap<String, String> getParamsMap() {
        return seperator.getParamsMap();
    }

}
