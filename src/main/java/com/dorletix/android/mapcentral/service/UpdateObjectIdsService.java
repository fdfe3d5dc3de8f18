/*
 * Sends the object ids queued in preferences to LeanCloud for the signed-in user. startService
 * sends a caller-chosen action, and onHandleIntent goes on only for ACTION_UPDATE_OBJECT_IDS when
 * openId is not null. uploadObjectIds then saves one updateSuggestCity object per stored id.
 */
package com.dorletix.android.mapcentral.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.avos.avoscloud.AVException;
import com.dorletix.android.mapcentral.db.LeanCloudHelper;
import com.dorletix.android.mapcentral.request.ApiUtils;
import com.dorletix.android.mapcentral.utils.PrefUtils;

import java.util.Set;

public class UpdateObjectIdsService extends IntentService {
    private static final String logTag = UpdateObjectIdsService.class.getSimpleName();

    public static final String ACTION_UPDATE_OBJECT_IDS = "com.dorletix.android.offlinemap.hongkong.UPDATE_OBJECT_IDS";

    /**
     * The action is passed through as given, so onHandleIntent ignores intents with any other
     * action.
     */
    public static void startService(@NonNull Context context, @NonNull String action){
        Intent intent = new Intent(context, UpdateObjectIdsService.class);
        intent.setAction(action);
        context.startService(intent);
    }

    public UpdateObjectIdsService() {
        super("UpdateObjectIdsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null || !intent.getAction().equals(ACTION_UPDATE_OBJECT_IDS)){
            return;
        }

        String openId = ApiUtils.getInstance().getOpenId();
        if(openId == null){
            return;
        }

        uploadObjectIds();
    }

    /**
     * Each id is saved with a blocking call, and an AVException is printed without stopping the
     * loop. The stored set is cleared afterwards whether or not every save succeeded, so failed
     * ids are not retried.
     */
    private void uploadObjectIds(){
        Set<String> objectIds = PrefUtils.getObjectIds(getApplicationContext());
        if(objectIds.size() > 0){
            for (String objectId : objectIds){
                try{
                    LeanCloudHelper.getInstance().updateSuggestCity(objectId, ApiUtils.getInstance().getOpenId()).save();
                }
                catch (AVException ex){
                    ex.printStackTrace();
                }
            }

            PrefUtils.cleanObjectIds(getApplicationContext());
        }
    }
}
