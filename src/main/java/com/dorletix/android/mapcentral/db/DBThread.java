package com.dorletix.android.mapcentral.db;

import android.os.Handler;
import android.os.HandlerThread;

import rx.Scheduler;
import rx.android.schedulers.HandlerScheduler;

/**
 * The one thread for database work, so writes run one after another off the main thread. Started
 * on first use.
 */
public class DBThread {
    private static Handler handler;
    private static Scheduler scheduler;

    public static synchronized Handler getHandler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("DBThread");
            thread.start();
            handler = new Handler(thread.getLooper());
            scheduler = HandlerScheduler.from(handler);
        }
        return handler;
    }

    public static synchronized Scheduler scheduler() {
        getHandler();
        return scheduler;
    }
}
