package com.dorletix.android.mapcentral.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dorletix.android.mapcentral.ui.activity.MainActivity;
import com.dorletix.android.mapcentral.utils.AppRunningInBackground;
import com.dorletix.android.mapcentral.utils.SJBPrefUtils;

import java.util.ArrayList;

/**
 * Handles a push notification action: depending on whether the app is in background and on the
 * alwaysAlert flag, it opens the schema target, the main page or a message dialog.
 */
public class NotificationActionReceiver extends BroadcastReceiver{

    /**
     * State of the broadcast being handled. parseIntent overwrites it on every onReceive.
     */
    private PushDataModel pushData;
    private  PushDataModel.ExtraEntity.SchemaArrayEntity schemaEntity;
    private  String schemaUrl;
    private boolean alwaysAlert;
    private PushDataModel.ApsEntity.AlertEntity alert;
    private ArrayList<PushDataModel.ExtraEntity.SchemaArrayEntity> schemaArray;
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        parseIntent(context,intent);
        if(pushData!=null){
            // Set before either excutePushSchemaAction call, because SchemaStateManager is a
            // singleton that copies this flag into the intent it launches.
            SchemaStateManager.getInstance().setFromPush(true);
            Log.e(PushConstant.TAG_PUSH, NotificationActionReceiver.class.getSimpleName()+"  data---> "+pushData.toString());
            if(AppRunningInBackground.getInstance(context).isApplicationBroughtToBackgroundByTask()){
                // application is running in background
                // whether to direct to the page or just start the app
                if(alwaysAlert){
                    // start main activity
                    startMainActivity(context);
                }else {
                    SchemaStateManager.getInstance().setBackgroundPush(true);
                    SchemaStateManager.getInstance().excutePushSchemaAction(context,schemaUrl);
                }

            }else {
                // application is running on foreground
                // whether to direct to the page or pop up alert dialog
                if(alwaysAlert){
                    // pop up alert dialog
                    Intent dialogIntent=new Intent();
                    dialogIntent.setClass(context, MsgDialogActivity.class);
                    dialogIntent.putExtra("notification_action_data", pushData);
                    // Required because a receiver's context is not an Activity.
                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(dialogIntent);
                }else {
                    // Cleared explicitly, since the singleton keeps the value left by an earlier
                    // background push.
                    SchemaStateManager.getInstance().setBackgroundPush(false);
                    SchemaStateManager.getInstance().excutePushSchemaAction(context,schemaUrl);
                }
            }
        }
    }

    /**
     * app is running in background: open the main page, which is asked to show the push dialog
     */
    private void startMainActivity(Context context) {
        Intent mainIntent=new Intent();
        mainIntent.setClass(this.context, MainActivity.class);
        mainIntent.putExtra(PushConstant.FROM_PUSH,true);
        mainIntent.putExtra(PushConstant.PUSH_SHOW_DIALOG,true);
        mainIntent.putExtra("notification_action_data", pushData);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Besides the extra, the dialog flag is also saved under the same key through
        // SJBPrefUtils.
        SJBPrefUtils.getInstance().saveBoolean(PushConstant.PUSH_SHOW_DIALOG,true);
        this.context.startActivity(mainIntent);
    }

    /**
     * Expects aps, extra and a non-empty schema_array whenever the extra is present. Only the
     * first schema entry's URL is used. With no extra, pushData stays null and onReceive does
     * nothing.
     */
    private void parseIntent(Context context, Intent intent) {
        this.context=context;
        pushData = intent.getParcelableExtra("notification_action_data");
        if(pushData!=null){
            PushDataModel.ExtraEntity extra=  pushData.getExtra();
            alert=pushData.getAps().getAlert();
            alwaysAlert=extra.getAlwaysAlert();
            // The cast holds for lists built by Parcel.createTypedArrayList, which returns an
            // ArrayList.
            schemaArray=(ArrayList<PushDataModel.ExtraEntity.SchemaArrayEntity>)extra.getSchema_array();

            schemaEntity=schemaArray.get(0);
            schemaUrl=schemaEntity.getSchema_url();
        }

    }

}
