package com.dorletix.android.mapcentral;

import android.app.Application;

import com.avos.avoscloud.AVOSCloud;
import com.dorletix.android.mapcentral.db.DatabaseHelper;
import com.dorletix.android.mapcentral.request.https.AuthImageDownloader;
import com.dorletix.android.mapcentral.utils.AppRunningInBackground;
import com.dorletix.android.mapcentral.utils.SJBGlobalContext;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up, before the first screen, what the rest of the app takes as ready: the global context,
 * the image loader, the cloud SDK, the local database helper and the background tracker.
 */
public class MapCentralApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SJBGlobalContext.setContext(this);

        // PicassoUtils loads every image through this loader; HTTPS images need the trusting
        // downloader.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .imageDownloader(new AuthImageDownloader(this))
                .build());

        // The cloud holds the map catalogue, favourites sync and push; its address comes from the
        // SDK's own settings.
        AVOSCloud.initialize(this, "mapcentral", "mapcentral");

        DatabaseHelper.getInstance();
        AppRunningInBackground.getInstance(this);
    }
}
