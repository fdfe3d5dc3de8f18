package com.dorletix.android.mapcentral.push;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

/**
 * 抽象出每种跳转的逻辑
 */
public abstract class AbsSchemaState implements ISchemaState {

    protected Context mContext;
    protected final Intent intent;
    protected final HashMap<String, String> paramsMap;
    protected boolean initIntentSuccess = false;
    protected SchemaStateSeperator seperator;

    /**
     * paramsMap is taken once from the seperator here, so subclasses read it directly. intent
     * starts empty and getSchemaIntent fills it.
     */
    public AbsSchemaState(Context context, SchemaStateSeperator seperator) {
        this.mContext = context;
        this.seperator = seperator;
        this.paramsMap = this.seperator.getParamsMap();
        this.intent = new Intent();
    }

    /**
     * get schema state by action type
     */
    public static AbsSchemaState getAbsSchemaState(Context context, SchemaStateSeperator seperator) {
        AbsSchemaState state = null;
        //真正解析schema
        HashMap<String, String> paramsMap = seperator.getParamsMap();
        String needLogin = null;
        if(paramsMap!=null&&paramsMap.containsKey("needLogin")){
            needLogin = paramsMap.get("needLogin");
        }

        if(needLogin!=null){
            Boolean.parseBoolean(needLogin);
        }

        // Only the "h5" action gets a state, and every other action, or none, returns null, so
        // callers must check. A switch on a null String throws, so no action returns here.
        if (seperator.getAction() == null) {
            return null;
        }
        switch (seperator.getAction()) {
            case "h5":
                state = new H5ActivitySchemaState(context, seperator);
                break;

            default:
                break;
        }
        return state;
    }


    public boolean isInitIntentSuccess() {
        return initIntentSuccess;
    }

    public void setInitIntentSuccess(boolean initIntentSuccess) {
        this.initIntentSuccess = initIntentSuccess;
    }
}
