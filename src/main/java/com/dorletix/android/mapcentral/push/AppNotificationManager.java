/*
 * Builds and posts the app's system notifications through one shared instance. A caller gets a
 * Notification from a getNotification overload, picks an id with getNotificationId from the push
 * action, and posts it with sendNotification. Because the id is fixed for each action type, a new
 * notification of the same type replaces the one still showing.
 */
package com.dorletix.android.mapcentral.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.utils.AppUtils;

public class AppNotificationManager {

    private static AppNotificationManager instance = null;

    private AppNotificationManager() {
    }

    /**
     * Creates the single instance lazily on first use. The check inside the lock stops two threads
     * that both saw null from creating two instances.
     */
    public static AppNotificationManager getInstance() {
        if (instance == null) {
            synchronized (AppNotificationManager.class) {
                if (instance == null) {
                    instance = new AppNotificationManager();
                }
            }
        }
        return instance;
    }

    /**
     * 根据参数获取一个notification
     */
    public Notification getNotification(Context context, String text, PendingIntent pendingIntent) {
        // Both overloads build the same notification. This one always uses the app's name as its
        // title.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(AppUtils.getAppName(context));
        builder.setContentText(text);
        // The ticker repeats the body text, which is the line some older systems scroll in the
        // status bar when the notification arrives.
        builder.setTicker(text);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        builder.setSmallIcon(getSmallIconRes(context));
        builder.setWhen(System.currentTimeMillis());
        // Auto-cancel removes the notification when the user taps it, after the pending intent
        // fires.
        builder.setAutoCancel(true);
        // Each notification plays the device's default notification sound.
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        builder.setContentIntent(pendingIntent);
        return builder.build();
    }

    /**
     * 根据参数获取一个notification
     */
    public Notification getNotification(Context context, String title, String text, PendingIntent pendingIntent) {
        // Same as the overload above except that the caller supplies the title.
        // LeanCloudPushReceiver passes the push title or, when that is empty, the app name.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setTicker(text);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        builder.setSmallIcon(getSmallIconRes(context));
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        builder.setContentIntent(pendingIntent);
        return builder.build();
    }

    /**
     * 发送一个Notification
     */
    public void sendNotification(Context context, int id, Notification notification) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // If notify is called again with the same id, the notification already on screen is
        // replaced, not joined by a second one.
        notificationManager.notify(id, notification);
    }

    private int getSmallIconRes(Context context) {
        boolean isAboveLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        // From Lollipop on, the small icon is the drawable named notification_icon_white, looked
        // up by name at run time. getIdentifier returns 0 when no such drawable exists. Older
        // versions use the app's launcher icon.
        return isAboveLollipop ? context.getResources().getIdentifier("notification_icon_white", "drawable", context.getPackageName()) : context.getApplicationInfo().icon;
    }

    /**
     * 根据跳转类型，获取不同的notification id
     */
    public int getNotificationId(String type) {
        // Unknown action types keep 0, so they all share one notification slot and replace each
        // other.
        int id = 0;
        // A switch on a String throws NullPointerException for null, so type must be non-null;
        // LeanCloudPushReceiver checks this before it calls.
        switch (type) {
            case "h5":
                id = SchemaStateConstant.ID_OPEN_H5;
                break;
            case "main":
                id = SchemaStateConstant.ID_MSG_MAIN;
                break;
            case "msgcenter":
                id = SchemaStateConstant.ID_MESSAGE;
                break;

            default:
                break;
        }
        return id;
    }


}
