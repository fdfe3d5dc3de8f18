/*
 * Runs a background two-way sync of the signed-in user's personal POIs between LeanCloud and the
 * local personal_poi table, and reports the outcome through local broadcasts and a status
 * notification. onHandleIntent checks the network, Wi-Fi and login first, then performSync fills
 * cloudPois and localPois one after the other and passes both to mergePois. mergePois decides
 * which side's data wins and uploads or saves POIs to match. Every status message uses
 * notification id 1, so each new one replaces the last.
 */
package com.dorletix.android.mapcentral.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.db.DatabaseHelper;
import com.dorletix.android.mapcentral.db.LeanCloudHelper;
import com.dorletix.android.mapcentral.entities.PersonalPoi;
import com.dorletix.android.mapcentral.request.ApiUtils;
import com.dorletix.android.mapcentral.utils.NetUtil;
import com.squareup.sqlbrite.BriteDatabase;
import com.squareup.sqlbrite.SqlBrite;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

public class SyncMapDataService extends IntentService {
    private static final String logTag = SyncMapDataService.class.getSimpleName();


    /**
     * Both names are built from the fully qualified class name. ACTION_ERROR carries an int
     * "error" extra set in onHandleIntent, and ACTION_SUCCESS carries no extras.
     */
    public static final String ACTION_ERROR = SyncMapDataService.class.getName() + ".ERROR";
    public static final String ACTION_SUCCESS = SyncMapDataService.class.getName() + ".SUCCESS";

    /**
     * loadLocalPois uses this to wrap DatabaseHelper in a BriteDatabase on every run.
     */
    private final SqlBrite sqlBrite = SqlBrite.create();

    /**
     * performSync clears both lists before each run, so each stays null until this run's fetch
     * succeeds. performSync treats null as a failed sync.
     */
    private List<PersonalPoi> cloudPois;

    private List<PersonalPoi> localPois;


    /**
     * The broadcasts go out through LocalBroadcastManager, so receivers must register this filter
     * with LocalBroadcastManager to see them.
     */
    public static IntentFilter getIntentFilter(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_ERROR);
        intentFilter.addAction(ACTION_SUCCESS);
        return intentFilter;
    }

    public static void startService(@NonNull Context context){
        Intent intent = new Intent(context, SyncMapDataService.class);
        context.startService(intent);
    }

    public SyncMapDataService() {
        super("SyncMapDataService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String openId = ApiUtils.getInstance().getOpenId();

        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        boolean hasError = false;

        // Connectivity is checked before login, so a signed-out user who is offline or off Wi-Fi
        // still gets an error broadcast. The extra is 1 when there is no connection and 16 when
        // the connection is not Wi-Fi.
        if(!NetUtil.checkNetworkConnection(getApplicationContext())){
            hasError = true;
            errorIntent.putExtra("error",1);
        }
        else {
            if (!NetUtil.checkWifiConnection(getApplicationContext())) {
                hasError = true;
                errorIntent.putExtra("error",16);
            }
        }

        // The error path only broadcasts. It posts no notification and does not touch the POI
        // fields.
        if(hasError){
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(errorIntent);

            return;
        }

        if(openId == null || TextUtils.isEmpty(openId)){
            //用户未登录，不需要同步数据
            return;
        }

        performSync(openId);
    }
    /**
     * Posts the start text, then runs the cloud fetch and the local load in that order. If either
     * leaves its field null, the start text is replaced by the failure text and no merge takes
     * place.
     */
    private void performSync(@NonNull String openId){
        showNotification(getString(R.string.sync_notification_content_start));

        cloudPois = null;
        localPois = null;
        fetchCloudPois(openId);

        loadLocalPois();
        if(cloudPois == null || localPois == null)
        {
            showNotification(getString(R.string.sync_notification_content_failed));
            return;
        }

        mergePois(openId);
    }

    /**
     * No scheduler is set, so the blocking LeanCloud find runs on the service's worker thread
     * before this method returns. An AVException becomes an Rx error, which logs it, posts the
     * failure text and leaves cloudPois null.
     */
    private void fetchCloudPois(@NonNull final String openId){
        Observable.just(openId).flatMap(new Func1<String, Observable<List<AVObject>>>() {
            @Override
            public Observable<List<AVObject>> call(String openId) {
                Observable<List<AVObject>> observable = null;
                try {
                    observable = Observable.just(LeanCloudHelper.getInstance().queryPersonalPoi(openId).find());
                } catch (AVException e) {
                    observable = Observable.error(e);
                }

                return observable;
            }
        }).map(new Func1<List<AVObject>, List<PersonalPoi>>() {
            @Override
            public List<PersonalPoi> call(List<AVObject> avObjects) {
                List<PersonalPoi> personalPois = new ArrayList<PersonalPoi>();
                for(AVObject avObject : avObjects) {
                    personalPois.add(new PersonalPoi(avObject));
                }
                return personalPois;
            }
        }).subscribe(new Action1<List<PersonalPoi>>() {
            @Override
            public void call(List<PersonalPoi> personalPois) {
                cloudPois = personalPois;
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Log.e(logTag, "Query PersonalPoi data failed!", throwable);
                showNotification(getString(R.string.sync_notification_content_failed));
                //todo send broadcast

            }
        });
    }

    /**
     * Maps every row of personal_poi to a PersonalPoi. performSync reads localPois as soon as this
     * returns, so only a list delivered during subscribe is seen. Both the result action and the
     * error action close the wrapper.
     */
    private void loadLocalPois(){
        final BriteDatabase database = sqlBrite.wrapDatabaseHelper(DatabaseHelper.getInstance());
        database.createQuery("personal_poi", "select * from personal_poi").mapToList(new Func1<Cursor, PersonalPoi>() {
            @Override
            public PersonalPoi call(Cursor cursor) {
               return toPersonalPoi(cursor);

            }
            public PersonalPoi toPersonalPoi(Cursor cursor){
                return new PersonalPoi(cursor);
            }
        }).subscribe(new Action1<List<PersonalPoi>>() {
            @Override
            public void call(List<PersonalPoi> personalPois) {
                localPois = personalPois;

                try {
                    database.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Log.e(logTag, "get personal poi data from local database error!", throwable);

                showNotification(getString(R.string.sync_notification_content_failed));
                try {
                    database.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Picks one of three cases from the list sizes: cloud empty with local data, local empty with
     * cloud data, or anything else.
     */
    private void mergePois(@NonNull String openId){
        long cloudLatestUpdateTime = 0;
        long localLatestUpdateTime = 0;

        // With no cloud data, each local POI is uploaded. uploadPoi then stores the new objectId
        // locally.
        if(cloudPois.size() == 0 && localPois.size() > 0){
            for(PersonalPoi poi : localPois){
                uploadPoi(openId, poi);
            }
            showNotification(getString(R.string.sync_notification_content_succeed));

            Intent intent = new Intent();
            intent.setAction(ACTION_SUCCESS);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
        else if(cloudPois.size() > 0 && localPois.size() == 0){
            // Copies only the cloud POIs not marked deleted into the local table. If one save
            // throws, the error is logged and the flatMap error ends the stream, so the POIs after
            // it are not saved.
            Observable.from(cloudPois).filter(new Func1<PersonalPoi, Boolean>() {
                @Override
                public Boolean call(PersonalPoi personalPoi) {
                    return !personalPoi.isDeleted;
                }
            }).flatMap(new Func1<PersonalPoi, Observable<Boolean>>() {
                @Override
                public Observable<Boolean> call(PersonalPoi personalPoi) {

                    Observable<Boolean> observable = null;
                    try {
                        savePoi(personalPoi);

                        observable = Observable.just(true);
                    }
                    catch (Exception ex){
                        observable = Observable.error(ex);
                    }

                    return observable;
                }
            }).subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean isSuccess) {

                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    Log.e(logTag, "save person_poi to Local error", throwable);
                }
            });

            showNotification(getString(R.string.sync_notification_content_succeed));
            Intent intent = new Intent();
            intent.setAction(ACTION_SUCCESS);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
        else {
            // Reached when both lists are empty or both have data. When both are empty, both
            // maximums stay 0, so the cloud branch runs with an empty list. For example, a newest
            // cloud time of 5000 against a newest local time of 4000 makes the cloud side win, and
            // a tie also goes to the cloud side.
            for(PersonalPoi cloudPoi : cloudPois){
                cloudLatestUpdateTime = Math.max(cloudPoi.modifiedAt.getTime(), cloudLatestUpdateTime);
            }
            for(PersonalPoi localPoi : localPois){
                localLatestUpdateTime = Math.max(localPoi.modifiedAt.getTime(), localLatestUpdateTime);
            }

            if(localLatestUpdateTime <= cloudLatestUpdateTime){
                //本地数据更旧，用云端数据覆盖本地数据
                PersonalPoi.delete(null, null);
                PersonalPoi.save(cloudPois);
            }
            else {
                //云端数据更旧，用本地数据覆盖云端数据
                List<PersonalPoi> updatedPois = new ArrayList<>();
                updatedPois.addAll(cloudPois);

                for(PersonalPoi localPoi : localPois){
                    // A local POI without an objectId has never been uploaded, so it goes up as a
                    // new object.
                    if(TextUtils.isEmpty(localPoi.objectId)){
                        uploadPoi(openId, localPoi);
                        continue;
                    }

                    boolean hasBeenRemoteSaved = true;

                    for(PersonalPoi cloudPoi : cloudPois){
                        if(localPoi.objectId.equals(cloudPoi.objectId)){
                            // For a matched pair the newer modifiedAt wins. Equal timestamps leave
                            // both sides untouched.
                            if(localPoi.modifiedAt.getTime() > cloudPoi.modifiedAt.getTime()){
                                uploadPoi(openId, localPoi);
                            }
                            else if(localPoi.modifiedAt.getTime() < cloudPoi.modifiedAt.getTime()){
                                // The cloud copy takes the local POI's id before it is saved
                                // locally.
                                cloudPoi.id = localPoi.id;
                                savePoi(cloudPoi);
                            }
                            hasBeenRemoteSaved = false;
                            updatedPois.remove(cloudPoi);

                            break;
                        }
                    }
                    // No cloud POI shares this objectId, so the objectId is cleared and the POI is
                    // uploaded as a new object.
                    if(hasBeenRemoteSaved)
                    {
                        //本地保存的poi有可能被remote保存了，但是数据还没更新回本地，这种情况就在随后的操作覆盖本地数据吧
                        localPoi.objectId = null;
                        uploadPoi(openId, localPoi);
                    }
                }

                // Each cloud-only POI is marked deleted and uploaded. uploadPoi also saves it
                // locally with isDeleted set.
                for(PersonalPoi updatedPoi : updatedPois){
                    updatedPoi.isDeleted = true;
                    uploadPoi(openId, updatedPoi);
                }
            }
            // Either way this case clears the id 1 notification instead of posting the success text.
            NotificationManagerCompat.from(getApplicationContext()).cancel(1);

            Intent intent = new Intent();
            intent.setAction(ACTION_SUCCESS);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    }

    /**
     * Tags the AVObject with the user id under sjbUserId and saves it with a blocking call. It
     * then copies the objectId back and saves the POI locally. On an AVException the trace is
     * printed and the local save is skipped, so poi.objectId keeps its previous value.
     */
    private void uploadPoi(@NonNull String openId, @NonNull PersonalPoi poi){
        AVObject avObject = poi.getAVObject();

        avObject.put("sjbUserId", openId);

        try {
            avObject.save();
            poi.objectId = avObject.getObjectId();
            poi.save();
        } catch (AVException e) {
            e.printStackTrace();
        }
    }

    private void savePoi(@NonNull PersonalPoi poi){
        poi.save();
    }

    /**
     * Tapping the notification opens the app's launch activity. FLAG_CANCEL_CURRENT replaces any
     * earlier PendingIntent with request code 0.
     */
    private void showNotification(@NonNull CharSequence contentText){

        Intent starterIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, starterIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification notification = new NotificationCompat.Builder(getApplicationContext())
                                                        .setContentTitle(getString(R.string.sync_notification_title))
                                                        .setContentText(contentText)
                                                        .setSmallIcon(R.drawable.ic_stat_launcher)
                                                        .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher))
                                                        .setContentIntent(contentIntent)
                                                        .build();

        NotificationManagerCompat.from(getApplicationContext()).notify(1, notification);
    }
}
