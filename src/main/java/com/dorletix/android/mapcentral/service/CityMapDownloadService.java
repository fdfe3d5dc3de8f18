/*
 * Runs map downloads as a started service: intents are queued to one background handler thread in
 * order, and the download manager reports progress through listener callbacks. Each callback moves
 * the matching CityMap through its download or update states. It then saves the map asynchronously
 * and sends a local broadcast that receivers pick up with getIntentFilter. A finished download is
 * checksum-verified, decrypted and unzipped on a new thread, and the result is handled back on the
 * handler thread. mapsById holds active downloads and mapsByUrl holds pending deletions; the
 * service stops itself once both are empty.
 */
package com.dorletix.android.mapcentral.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.golshadi.majid.core.DownloadManagerPro;
import com.golshadi.majid.report.ReportStructure;
import com.golshadi.majid.report.listener.DownloadManagerListener;
import com.dorletix.android.mapcentral.Constants;
import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.db.DBThread;
import com.dorletix.android.mapcentral.db.LeanCloudHelper;
import com.dorletix.android.mapcentral.entities.CityMap;
import com.dorletix.android.mapcentral.unzip.FileEncryptAndDecrypt;
import com.dorletix.android.mapcentral.unzip.ZipUtils;
import com.dorletix.android.mapcentral.utils.AppUtils;
import com.dorletix.android.mapcentral.utils.MD5;
import com.dorletix.android.mapcentral.utils.NetUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.lingala.zip4j.exception.ZipException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.HandlerScheduler;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class CityMapDownloadService extends Service implements DownloadManagerListener {

    /**
     * Command actions sent in start intents, each with the map in the "city_map" extra;
     * DELETE_FILE and CANCEL are also reused as result broadcast actions.
     */
    public final static String ACTION_DOWNLOAD = CityMapDownloadService.class.getName() + "" +
            ".DOWNLOAD";
    public final static String ACTION_STOP = CityMapDownloadService.class.getName() + ".STOP";
    public final static String ACTION_CANCEL = CityMapDownloadService.class.getName() + ".CANCEL";
    public final static String ACTION_DELETE_FILE = CityMapDownloadService.class.getName() +
            ".DELETE_FILE";

    /**
     * Result actions broadcast locally after state changes, each carrying the updated map in
     * "city_map".
     */
    public final static String ACTION_DOWNLOAD_START = CityMapDownloadService.class.getName() + "" +
            ".DOWNLOAD_START";
    public final static String ACTION_DOWNLOAD_PROGRESS = CityMapDownloadService.class.getName() +
            ".DOWNLOAD_PROGRESS";
    public final static String ACTION_DOWNLOAD_FINISH = CityMapDownloadService.class.getName() +
            ".DOWNLOAD_FINISH";
    public final static String ACTION_DOWNLOAD_STOP = CityMapDownloadService.class.getName() +
            ".DOWNLOAD_STOP";
    public final static String ACTION_FILE_UNZIP_START = CityMapDownloadService.class.getName() +
            ".FILE_UNZIP_START";

    public final static String ACTION_FILE_UNZIP_FINISH = CityMapDownloadService.class.getName() +
            ".FILE_UNZIP_FINISH";
    public final static String ACTION_ERROR = CityMapDownloadService.class.getName() +
            ".ERROR";

    private final static String TAG = CityMapDownloadService.class.getSimpleName();

    private DownloadManagerPro downloadManager;

    /**
     * Maps with a live download, keyed by the download manager's task id so listener callbacks can
     * find them; entries are removed on completion, cancel, lost connection or unzip failure.
     */
    private final Map<Integer, CityMap> mapsById = new ConcurrentHashMap<>();
    /**
     * Maps whose files are being deleted, keyed by map URL; this keeps stopIfIdle from stopping
     * the service while a deletion is still running.
     */
    private final Map<String, CityMap> mapsByUrl = new ConcurrentHashMap<>();

    private volatile Looper looper;
    private volatile ServiceHandler handler;

    /**
     * Chooses the onStartCommand return value: redeliver the intent after a kill when true,
     * otherwise not sticky.
     */
    private boolean intentRedelivery;

    /**
     * Id of the most recent start request, passed to stopSelf so the service only stops if no
     * newer start has arrived.
     */
    private int startId;

    /**
     * Covers every result action the service broadcasts; ACTION_DOWNLOAD and ACTION_STOP are only
     * commands and are never broadcast, so they are left out.
     */
    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DOWNLOAD_START);
        filter.addAction(ACTION_DOWNLOAD_PROGRESS);
        filter.addAction(ACTION_DOWNLOAD_STOP);

        filter.addAction(ACTION_DOWNLOAD_FINISH);
        filter.addAction(ACTION_FILE_UNZIP_START);
        filter.addAction(ACTION_FILE_UNZIP_FINISH);

        filter.addAction(ACTION_DELETE_FILE);
        filter.addAction(ACTION_CANCEL);
        filter.addAction(ACTION_ERROR);
        return filter;
    }

    /**
     * Only affects start requests made after the call, because the flag is read when
     * onStartCommand returns.
     */
    public void setIntentRedelivery(boolean intentRedelivery) {
        this.intentRedelivery = intentRedelivery;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager is set up only when a download directory exists; the handler thread always.
        downloadManager = DownloadManagerPro.getInstance(getApplicationContext());
        File downloadDir = CityMap.getDownloadDir(getApplicationContext());
        if (downloadDir != null) {
            downloadManager.init(downloadDir.getAbsolutePath(), 4, this);
        }
        // The thread is started before getLooper is called, and that call blocks until the looper
        // exists, so the handler is never built on a null looper.
        HandlerThread thread = new HandlerThread("IntentService[" + TAG + "]");
        thread.start();
        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
    }

    @Override
    public void onStart(Intent intent, int startId) {

        // Posts the intent to the handler thread so intents run one at a time in arrival order,
        // off the main thread.
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        this.startId = startId;
        handler.sendMessage(msg);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        return (intentRedelivery) ? Service.START_REDELIVER_INTENT : Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Quitting the looper drops any intents still queued and not yet handled.
        looper.quit();
        downloadManager.dispose();
    }

    /**
     * Binding is not supported; the service is driven only by start intents.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            CityMapDownloadService.this.onHandleIntent((Intent) msg.obj);
        }
    }

    /**
     * Needs both registries empty, so an active download or a running deletion keeps the service
     * alive.
     */
    private void stopIfIdle() {
        if (mapsById.size() == 0 && mapsByUrl.size() == 0) {
            stopSelf(startId);
        }
    }

    /**
     * Fresh or stopped downloads move to DOWNLOAD_PROGRESS and stopped or pending updates to
     * UPDATE_PROGRESS; any other state is left as is but is still saved and broadcast.
     */
    @Override
    public void onDownloadStarted(long downloadId) {
        CityMap map = findMapById((int) downloadId);
        if (map != null) {
            if (map.getState() == CityMap.STATE_NULL || map.getState() == CityMap.STATE_DOWNLOAD_STOP) {
                map.setState(CityMap.STATE_DOWNLOAD_PROGRESS);
            } else if (map.getState() == CityMap.STATE_NEED_UPDATE
                    || map.getState() == CityMap.STATE_UPDATE_STOP) {
                map.setState(CityMap.STATE_UPDATE_PROGRESS);
            }
            saveMap(map);
            broadcastAction(ACTION_DOWNLOAD_START, map);
        }
    }

    @Override
    public void onDownloadProcess(long downloadId, double percent, long downloadedLength) {
        CityMap map = findMapById((int) downloadId);
        if (map != null) {
            // Stores the byte count downloaded so far rather than the percent; the same state
            // moves as in onDownloadStarted are repeated, so a missed start callback still ends in
            // a progress state.
            map.setDownloadProgress(downloadedLength);

            if (map.getState() == CityMap.STATE_NULL || map.getState() == CityMap.STATE_DOWNLOAD_STOP) {
                map.setState(CityMap.STATE_DOWNLOAD_PROGRESS);
            } else if (map.getState() == CityMap.STATE_NEED_UPDATE
                    || map.getState() == CityMap.STATE_UPDATE_STOP) {
                map.setState(CityMap.STATE_UPDATE_PROGRESS);
            }
            saveMap(map);
            broadcastAction(ACTION_DOWNLOAD_PROGRESS, map);
        }
    }

    /**
     * Only the two progress states change here; a map in any other state is saved and broadcast
     * unchanged.
     */
    @Override
    public void onDownloadPaused(long downloadId) {
        CityMap map = findMapById((int) downloadId);
        if (map != null) {
            if (map.getState() == CityMap.STATE_DOWNLOAD_PROGRESS) {
                map.setState(CityMap.STATE_DOWNLOAD_STOP);
            } else if (map.getState() == CityMap.STATE_UPDATE_PROGRESS) {
                map.setState(CityMap.STATE_UPDATE_STOP);
            }
            saveMap(map);
            broadcastAction(ACTION_DOWNLOAD_STOP, map);
        }
    }

    /**
     * Finishing and the two rebuild stages need no handling; all completion work runs in
     * onDownloadCompleted.
     */
    @Override
    public void onDownloadFinished(long downloadId, String filePath) {

    }

    @Override
    public void onDownloadRebuildStart(long downloadId) {

    }

    @Override
    public void onDownloadRebuildFinished(long downloadId) {

    }

    /**
     * The downloadId argument is kept final because the map's own id is reset to -1 below, so only
     * this argument can remove the entry from mapsById later.
     */
    @Override
    public void onDownloadCompleted(final long downloadId, String path) {
        final CityMap map = findMapById((int) downloadId);
        if (map != null) {
            if (map.getState() == CityMap.STATE_NULL || map.getState() == CityMap.STATE_DOWNLOAD_STOP
                    || map.getState() == CityMap.STATE_DOWNLOAD_PROGRESS) {
                map.setState(CityMap.STATE_DOWNLOAD_FINISH);
            } else if (map.getState() == CityMap.STATE_NEED_UPDATE
                    || map.getState() == CityMap.STATE_UPDATE_STOP
                    || map.getState() == CityMap.STATE_UPDATE_PROGRESS) {
                map.setState(CityMap.STATE_UPDATE_FINISH);
            }
            // The download fields are cleared and the finish state is saved before unzipping, so
            // the task is no longer linked to the map even if unzipping fails.
            map.setDownloadProgress(0);
            map.setDownloadId(-1);
            saveMap(map);

            // FILE_UNZIP is only broadcast and gets no save call of its own; the next saved state
            // is NORMAL on success or NULL on failure.
            map.setState(CityMap.STATE_FILE_UNZIP);
            broadcastAction(ACTION_FILE_UNZIP_START, map);

            final File file = new File(path);
            // Unzipping runs on a new thread, and onNext or onError is delivered on the service's
            // handler thread, in order with queued intents.
            Observable.create(new Observable.OnSubscribe<File>() {

                @Override
                public void call(Subscriber<? super File> subscriber) {
                    subscribeUnzip(subscriber);
                }

                public void subscribeUnzip(Subscriber<? super File> subscriber) {
                    if (subscriber.isUnsubscribed()) {
                        subscriber.onCompleted();
                        return;
                    }
                    try {
                        subscriber.onNext(unzipMap(map, file));
                        subscriber.onCompleted();
                    } catch (IOException e) {
                        e.printStackTrace();
                        subscriber.onError(e);
                    }
                }
            }).subscribeOn(Schedulers.newThread()).observeOn(HandlerScheduler.from(handler)).subscribe(new
                    Subscriber<File>() {
                @Override
                public void onNext(File file) {
                    onUnzipped(file);
                }

                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    Log.e(TAG, "processFile error!", e);
                    // Failure resets the map to a fresh, undownloaded state with progress -1 and
                    // reports error code 272.
                    map.setState(CityMap.STATE_NULL);
                    map.setDownloadProgress(-1L);
                    map.setDownloadId(-1);
                    saveMap(map);
                    broadcastError(map, 272, e.getMessage());
                    mapsById.remove((int) downloadId);
                    stopIfIdle();
                }

                // Success points the map at the unzipped directory, saves the state and bumps the
                // map's download count through increaseCityMapDownloadTimes in the background
                // before broadcasting.
                public void onUnzipped(final File file) {
                    map.setState(CityMap.STATE_NORMAL);
                    map.setMapDir(file.getAbsolutePath());
                    saveMap(map);
                    LeanCloudHelper.getInstance().increaseCityMapDownloadTimes(map).saveInBackground();
                    broadcastAction(ACTION_FILE_UNZIP_FINISH, map);

                    mapsById.remove((int) downloadId);
                    stopIfIdle();
                }
            });
        }
    }

    /**
     * Applies the same pause transitions as onDownloadPaused, then reports error 257. The old
     * notification is cancelled before an error notification is posted. Dropping the map from
     * mapsById means later callbacks for this id are ignored until a resume registers it again.
     */
    @Override
    public void connectionLost(long downloadId) {
        Log.e(TAG, "connection lost! - " + downloadId);
        CityMap map = findMapById((int) downloadId);
        if (map != null) {
            if (map.getState() == CityMap.STATE_DOWNLOAD_PROGRESS) {
                map.setState(CityMap.STATE_DOWNLOAD_STOP);
            } else if (map.getState() == CityMap.STATE_UPDATE_PROGRESS) {
                map.setState(CityMap.STATE_UPDATE_STOP);
            }
            saveMap(map);
            broadcastError(map, 257, getString(R.string
                    .error_connection_lost));

            cancelNotification(map);
            showErrorNotification(map);
            // The map's download id is still the live task id here, since only completion and
            // cancel reset it.
            mapsById.remove(map.getDownloadId());
            stopIfIdle();
        }
    }

    /**
     * Expects an action and a non-null "city_map" extra; cancelNotification reads the map's object
     * id, so a missing map fails on the first line that uses it.
     */
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        CityMap map = intent.getParcelableExtra("city_map");
        // Every command clears that map's error notification first, so a retry, stop or delete
        // removes a connection-lost notice.
        cancelNotification(map);
        if (action.equals(ACTION_DOWNLOAD)) {

            // Network, Wi-Fi and disk space are checked in that order; the first failure
            // broadcasts its error code (1, 16 or 17), lets the service stop if idle and returns.
            if (!NetUtil.checkNetworkConnection(getApplicationContext())) {
                broadcastError(map, 1, Constants
                        .getDefaultErrorMessage(getApplicationContext(), 1));
                stopIfIdle();
                return;
            }
            if (!NetUtil.checkWifiConnection(getApplicationContext())) {
                broadcastError(map, 16, Constants
                        .getDefaultErrorMessage(getApplicationContext(), 16));
                stopIfIdle();
                return;
            }
            if (!AppUtils.checkDiskSpace(map.getMapSizeMb())) {
                broadcastError(map, 17, Constants
                        .getDefaultErrorMessage(getApplicationContext(), 17));
                stopIfIdle();
                return;
            }

            // A map with a task id of its own tries to resume that task before a new one is
            // created.
            int downloadId = map.getDownloadId();
            if (downloadId != -1) {
                try {
                    ReportStructure status = downloadManager.singleDownloadStatus(downloadId);
                    if (status != null) {
                        int state = status.toJsonObject().optInt("state");
                        // Resumes only when the manager reports the task as resumable and its JSON
                        // state is 3; the map is registered before startDownload so the first
                        // callback finds it.
                        if (status.isResumable() && state == 3) {
                            mapsById.put(downloadId, map);
                            downloadManager.startDownload(downloadId);
                            return;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "download " + map.getNameCn() + " error");
                }
            }
            // Reached when there is no id, no status, a status that fails the test, or an
            // exception in the status check; a new task is then created and failures report code
            // 257.
            try {
                startDownload(map);
            } catch (Exception e) {
                broadcastError(map, 257, Constants.getDefaultErrorMessage
                        (getApplicationContext(), 257));
            }
        } else if (action.equals(ACTION_STOP)) {
            // The registered instance is preferred because the callbacks keep updating it; the
            // intent's map is used only when no download is registered under that id.
            CityMap m = mapsById.get(map.getDownloadId());
            stopDownload(m == null ? map : m);
        } else if (action.equals(ACTION_CANCEL)) {
            CityMap m = mapsById.get(map.getDownloadId());
            cancelDownload(m == null ? map : m);
        } else if (action.equals(ACTION_DELETE_FILE)) {
            deleteMapFiles(map);
        }
    }

    private void stopDownload(final CityMap map) {

        // The state is changed here only when pauseDownload returns false; on true it is left to
        // the listener callbacks such as onDownloadPaused.
        if (!downloadManager.pauseDownload(map.getDownloadId())) {
            if (map.getState() == CityMap.STATE_NULL
                    || map.getState() == CityMap.STATE_DOWNLOAD_PROGRESS) {
                map.setState(CityMap.STATE_DOWNLOAD_STOP);
            } else if (map.getState() == CityMap.STATE_NEED_UPDATE
                    || map.getState() == CityMap.STATE_UPDATE_PROGRESS) {
                map.setState(CityMap.STATE_UPDATE_STOP);
            }
            saveMap(map);
            broadcastAction(ACTION_DOWNLOAD_STOP, map);
        }

    }

    /**
     * Removes the task and its partial data, then rolls the map back according to whether it was
     * an update or a first download.
     */
    private void cancelDownload(final CityMap map) {

        downloadManager.pauseDownload(map.getDownloadId());
        downloadManager.delete(map.getDownloadId(), true);

        // In update states only temp files are trimmed and the map returns to NEED_UPDATE with its
        // existing directory kept; any other state clears the directory, trims old and temp files
        // and returns to NULL.
        if (map.getState() == CityMap.STATE_UPDATE_FINISH || map.getState() == CityMap.STATE_UPDATE_PROGRESS
                || map.getState() == CityMap.STATE_UPDATE_STOP || map.getState() == CityMap.STATE_NEED_UPDATE) {
            try {
                map.trimTmpFiles(getApplicationContext());
            } catch (IOException e) {
                e.printStackTrace();
            }

            map.setState(CityMap.STATE_NEED_UPDATE);
        } else {
            map.setMapDir(null);
            try {
                map.trimOldFile(getApplicationContext());
                map.trimTmpFiles(getApplicationContext());
            } catch (IOException e) {
                e.printStackTrace();
            }

            map.setState(CityMap.STATE_NULL);
        }
        // Must come before setDownloadId(-1), because the registry is keyed by the current id.
        mapsById.remove(map.getDownloadId());
        map.setDownloadId(-1);
        map.setDownloadProgress(-1);
        saveMap(map);
        broadcastAction(ACTION_CANCEL, map);
        stopIfIdle();
    }

    /**
     * Registration happens synchronously before the background work starts, so stopIfIdle cannot
     * stop the service in between.
     */
    private void deleteMapFiles(final CityMap map) {
        mapsByUrl.put(map.getMapUrl(), map);
        Observable.create(new Observable.OnSubscribe<Boolean>() {

            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                subscribeDelete(subscriber);
            }

            public void subscribeDelete(Subscriber<? super Boolean> subscriber) {
                if (subscriber.isUnsubscribed()) {
                    subscriber.onCompleted();
                    return;
                }
                try {
                    map.trimOldFile(getApplicationContext());
                    map.trimTmpFiles(getApplicationContext());

                    // The reset in onDeleted runs whatever deleteMapFile returns; only an
                    // IOException leads to the error path with code 273.
                    boolean deleted = map.deleteMapFile();
                    subscriber.onNext(deleted);
                    subscriber.onCompleted();
                } catch (IOException e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(HandlerScheduler.from(handler)).subscribe(new Subscriber
                <Boolean>() {
            @Override
            public void onNext(Boolean deleted) {
                onDeleted(deleted);
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

                broadcastError(map, 273, Constants.getDefaultErrorMessage(getApplicationContext
                        (), 273));
                mapsByUrl.remove(map.getMapUrl());
                stopIfIdle();
            }

            public void onDeleted(Boolean deleted) {
                map.setState(CityMap.STATE_NULL);
                map.setDownloadProgress(-1L);
                map.setDownloadId(-1);
                map.setMapDir(null);
                saveMap(map);
                broadcastAction(ACTION_DELETE_FILE, map);
                mapsByUrl.remove(map.getMapUrl());
                stopIfIdle();
            }
        });
    }

    /**
     * If there is no download directory, nothing happens: no task, no registration, no broadcast
     * and no exception.
     */
    private void startDownload(@NonNull final CityMap map) throws IOException {
        File downloadDir = CityMap.getDownloadDir(getApplicationContext());
        if (downloadDir != null) {
            int downloadId = downloadManager.addTask(map.getDownloadedTmpFileName(), map.getMapUrl(), 1,
                    downloadDir.getAbsolutePath(), true, true);
            map.setDownloadId(downloadId);
            saveMap(map);
            // The map is registered before startDownload so callbacks fired right after the start
            // can find it by id.
            mapsById.put(downloadId, map);
            downloadManager.startDownload(downloadId);
        }
    }

    /**
     * Runs on a worker thread; every failure comes out as an IOException, which the caller turns
     * into the error path.
     */
    private File unzipMap(final CityMap map, File file) throws IOException {
        //校验文件
        if (!MD5.checkMD5(map.getChecksum(), file)) {
            // A checksum mismatch deletes the downloaded file, so a later download starts again
            // from nothing.
            file.delete();
            throw new IOException("文件校验失败");
        }

        // Decrypts into the map's zip file path and unzips the returned path, not the downloaded
        // file.
        String decryptFilePath = FileEncryptAndDecrypt.decrypt(file.getAbsolutePath(), map.getZipFile(this)
                .getAbsolutePath(), 16);
        try {
            // Extracts into a per-map folder under the temp directory, named by the map's object
            // id.
            File outputDir = new File(map.getTmpDir(getApplicationContext()), map.getObjectId());
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }
            ZipUtils.unzip(decryptFilePath, outputDir.getAbsolutePath(), "");
            // Only directories are considered, and the first one listed becomes the map's folder;
            // an archive with no top-level folder is reported as an unzip failure.
            File[] mapFiles = outputDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isDirectory();
                }
            });
            if (mapFiles.length < 1) {
                throw new IOException("解压缩失败!");
            }
            File mapFileDir = mapFiles[0];
            // Renames the extracted folder to the map's final location, which is the same
            // directory returned at the end.
            mapFileDir.renameTo(map.getMapFileDir(getApplicationContext()));
        } catch (ZipException e) {
            e.printStackTrace();
            throw new IOException("解压缩失败!");
        } finally {
            // Runs on success and on failure, so old and temp files are cleared either way.
            map.trimOldFile(CityMapDownloadService.this);
            map.trimTmpFiles(CityMapDownloadService.this);
        }
        return map.getMapFileDir(CityMapDownloadService.this);
    }

    /**
     * The lock only covers building the subscription; the actual save runs later on the DB
     * scheduler, and failures are logged and never reach the caller, which broadcasts anyway.
     */
    private synchronized void saveMap(@NonNull final CityMap map) {

        Observable.just(map).flatMap(new Func1<CityMap, Observable<CityMap>>() {
            @Override
            public Observable<CityMap> call(CityMap map) {
                return saveMapObservable(map);
            }

            public Observable<CityMap> saveMapObservable(CityMap map) {
                try {
                    map.save(getContentResolver());
                    return Observable.just(map);
                } catch (Exception e) {
                    return Observable.error(e);
                }
            }
        }).subscribeOn(DBThread.scheduler()).subscribe(new Action1<CityMap>() {
            @Override
            public void call(CityMap cityMap) {
                onMapSaved(cityMap);
            }

            public void onMapSaved(CityMap cityMap) {

            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                onSaveFailed(throwable);
            }

            public void onSaveFailed(Throwable throwable) {
                Log.e(TAG, "CityMap save failed", throwable);
            }
        });


    }

    /**
     * Sends the map with a numeric code in "error" and a message in "status"; the broadcast stays
     * inside the app.
     */
    private void broadcastError(final CityMap map, int code, String status) {
        Intent intent = new Intent(ACTION_ERROR);
        intent.putExtra("city_map", map);
        intent.putExtra("error", code);
        intent.putExtra("status", status);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void broadcastAction(String action, CityMap map) {
        Intent intent = new Intent(action);
        intent.putExtra("city_map", map);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }


    /**
     * Callers cast the manager's long task id to int, matching the Integer keys stored by
     * startDownload and the resume path.
     */
    private synchronized CityMap findMapById(final int id) {
        return mapsById.get(id);
    }

    private void showErrorNotification(CityMap map) {
        Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());

        // Tapping the notification opens the app's launch activity; FLAG_CANCEL_CURRENT replaces
        // any earlier pending intent with request code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification notification = new NotificationCompat.Builder(getApplicationContext())
                .setContentTitle(getString(R.string.error_download_error))
                .setContentText(getString(R.string
                        .notification_content_download_error, map.getNameCn()))
                .setSmallIcon(R.drawable.ic_stat_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                        R.mipmap.ic_launcher))
                .setContentIntent(pendingIntent).build();
        // The notification id is the hash of the map's object id, the same id cancelNotification
        // uses, so each map has at most one such notification.
        NotificationManagerCompat.from(getApplicationContext()).notify(map.getObjectId().hashCode
                (), notification);
    }

    private void cancelNotification(CityMap map) {
        NotificationManagerCompat.from(getApplicationContext()).cancel(map.getObjectId().hashCode
                ());
    }
}
