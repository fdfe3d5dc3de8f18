package com.dorletix.android.mapcentral.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Tells whether the app's screens have all gone to the background (home key, another app on top)
 * or the process runs with no screen at all, e.g. started by a push. It counts the started
 * activities through the Application's lifecycle callbacks, so any screen's stop counts; BaseActivity
 * also reports its onCreate and onStop.
 */
public class AppRunningInBackground implements Application.ActivityLifecycleCallbacks {
    private static AppRunningInBackground instance;

    private final Application application;
    private int startedActivities;
    /**
     * True until a screen is created, and after a stop that leaves no started activity.
     */
    private boolean inBackground = true;

    public static synchronized AppRunningInBackground getInstance(Context context) {
        Application application = (Application) context.getApplicationContext();
        // One per Application: a process has one, a test run builds one per test.
        if (instance == null || instance.application != application) {
            instance = new AppRunningInBackground(application);
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    private AppRunningInBackground(Application application) {
        this.application = application;
    }

    public synchronized void onCreate() {
        inBackground = false;
    }

    /**
     * Called after the activity's own onStop, so a screen replaced by another of the app's screens
     * (started before this one stops) keeps the app in the foreground.
     */
    public synchronized void onStop() {
        inBackground = startedActivities == 0;
    }

    public synchronized boolean isApplicationBroughtToBackgroundByTask() {
        return inBackground;
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        startedActivities++;
        inBackground = false;
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        if (startedActivities > 0) {
            startedActivities--;
        }
        onStop();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
