/*
 * Turns a push broadcast into a system notification and, when the app is in the foreground and the
 * push asks for it, a dialog. onReceive first calls parsePushData, which decodes the JSON payload
 * and fills the instance fields that onReceive and showNotification read later (pushData, alert,
 * schemaEntity, seperator, action). So the parse must run first and succeed. Tapping the
 * notification sends the whole pushData to NotificationActionReceiver, and the dialog receives the
 * same object.
 */
package com.dorletix.android.mapcentral.push;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dorletix.android.mapcentral.request.GsonHelper;
import com.dorletix.android.mapcentral.utils.AppRunningInBackground;
import com.dorletix.android.mapcentral.utils.AppUtils;

import java.util.HashMap;
import java.util.List;

public class LeanCloudPushReceiver extends BroadcastReceiver {
    /**
     * Extra key that carries the parsed PushDataModel to the dialog and to
     * NotificationActionReceiver. MsgDialogActivity and MsgDialogActivity_ read their data back
     * under this name.
     */
    public static final String NOTIFICATION_ACTION_DATA = "notification_action_data";
    private String title, body, action;
    private SchemaStateSeperator seperator;
    private PushDataModel.ApsEntity.AlertEntity alert;
    private PushDataModel pushData;
    private List<PushDataModel.ExtraEntity.SchemaArrayEntity> schemaArray;
    private PushDataModel.ExtraEntity.SchemaArrayEntity schemaEntity;
    private String schemaUrl;
    private Context appContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("app_push", LeanCloudPushReceiver.class.getSimpleName() + "  receive  push");

        //解析获取的json数据
        boolean parseDataSuccess = parsePushData(context, intent);
        /**
         * 执行的初始化;
         * 为了避免后期重复的去解析intent,所以将context存起来;
         */
        if (parseDataSuccess) {
            Log.e("app_push", LeanCloudPushReceiver.class.getSimpleName() + "  data---> " + pushData.toString());
            // Stored so that showNotification builds and posts with the same context this
            // broadcast delivered.
            this.appContext = context;
            title = alert.getTitle();
            body = alert.getBody();

            // A push with an empty body shows nothing at all: no dialog and no notification.
            if (!TextUtils.isEmpty(body)) {
                if (TextUtils.isEmpty(title)) {
                    title = AppUtils.getAppName(context);
                }

                boolean inBackground = AppRunningInBackground.getInstance(context).isApplicationBroughtToBackgroundByTask();

                // The dialog appears only when the app is in the foreground and alwaysAlert is
                // set. The notification below is posted in both cases, so a foreground alert gets
                // both.
                if (!inBackground && pushData.getExtra().getAlwaysAlert()) {
                    Intent startIntent = new Intent();
                    startIntent.setClass(context, MsgDialogActivity.class);
                    startIntent.putExtra(NOTIFICATION_ACTION_DATA, pushData);
                    // The receiver's context is not an Activity, so starting an activity from it
                    // needs a new task.
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


                    context.startActivity(startIntent);
                }

                showNotification(context);
            }

        }

    }

    /**
     * 解析push携带的数据;
     *
     * @param context 上下文句柄
     * @param intent  携带的数据
     * @return true -- 成功解析相关数据
     */
    private boolean parsePushData(Context context, Intent intent) {
        boolean result = false;
        // Without an action or extras there is no payload to read, so the broadcast is ignored.
        if (intent == null || intent.getAction() == null || intent.getExtras() == null) {
            return result;
        }
        Bundle extras = intent.getExtras();
        // The payload is a JSON string kept under this fixed extra key. A missing or empty value
        // stops parsing.
        String jsonData = extras.getString("com.avos.avoscloud.Data");
        if (TextUtils.isEmpty(jsonData)) {
            return result;
        }
        // Gson maps the JSON onto PushDataModel. Parts missing from the JSON stay null and are
        // caught by the check below.
        pushData = GsonHelper.getInstance().fromJson(jsonData, PushDataModel.class);
        PushDataModel.ExtraEntity extra = pushData.getExtra();
        PushDataModel.ApsEntity aps = pushData.getAps();
        if (aps != null) {
            alert = pushData.getAps().getAlert();
        }

        if (extra != null) {
            schemaArray = extra.getSchema_array();
        }

        // Only the first schema entry decides the notification's action. MsgDialogActivity may
        // still use a second entry.
        if (null != schemaArray && schemaArray.size() > 0) {
            schemaEntity = extra.getSchema_array().get(0);
        }

        // Any missing part fails the parse. An empty schema_array counts as missing because
        // schemaEntity stays null.
        if (pushData == null || aps == null || extra == null || alert == null || schemaArray == null || schemaEntity == null) {
            return result;
        }

        schemaUrl = schemaEntity.getSchema_url();
        if (TextUtils.isEmpty(schemaUrl)) {
            return result;
        }

        // The separator splits the schema URL into an action and a parameter map. Both must be
        // present, because the action chooses the notification id.
        seperator = new SchemaStateSeperator(schemaUrl);
        action = seperator.getAction();
        HashMap<String, String> intentParamsMap = seperator.getParamsMap();
        if (action == null || intentParamsMap == null) {
            return result;
        }
        return true;
    }


    /**
     * 显示Notification
     *
     * @param context
     */
    private void showNotification(Context context) {
        Intent actionIntent = new Intent();
        actionIntent.setClass(context, NotificationActionReceiver.class);
        actionIntent.putExtra(NOTIFICATION_ACTION_DATA, pushData);
        // The notification id also serves as the request code. With FLAG_UPDATE_CURRENT, two "h5"
        // pushes share one PendingIntent whose extras hold the newer pushData, and notify with the
        // same id replaces the older notification.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                AppNotificationManager.getInstance().getNotificationId(action),
                actionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        final Notification notification = AppNotificationManager.getInstance().getNotification(appContext, title, body, pendingIntent);
        AppNotificationManager.getInstance().sendNotification(appContext, AppNotificationManager.getInstance().getNotificationId(action), notification);
    }
}
