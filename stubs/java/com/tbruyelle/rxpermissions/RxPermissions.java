// Stand-in for RxPermissions (com.tbruyelle.rxpermissions), written from MapActivity's calls.
// requestEach emits what is granted already at once; the rest is asked of the system with
// Activity.requestPermissions, and the answer is read back (checkSelfPermission) when the asking
// activity resumes after the permission dialog paused it. Emissions come on the main thread.
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

public class RxPermissions {

    private final Context context;

    private RxPermissions(Context context) {
        this.context = context;
    }

    /** context is the Activity that asks; any other context only reports the current state. */
    public static RxPermissions getInstance(Context context) {
        return new RxPermissions(context);
    }

    /** One Permission per name, then completes (also completes if the activity is destroyed first). */
    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.create(new Observable.OnSubscribe<Permission>() {
            @Override
            public void call(Subscriber<? super Permission> subscriber) {
                List<String> asked = new ArrayList<>();
                for (String name : permissions) {
                    if (isGranted(name)) {
                        subscriber.onNext(new Permission(name, true));
                    } else {
                        asked.add(name);
                    }
                }
                // Before Android 6 nothing can be asked at run time.
                if (asked.isEmpty() || Build.VERSION.SDK_INT < 23 || !(context instanceof Activity)) {
                    for (String name : asked) {
                        subscriber.onNext(new Permission(name, false));
                    }
                    subscriber.onCompleted();
                    return;
                }
                Activity activity = (Activity) context;
                activity.getApplication().registerActivityLifecycleCallbacks(new Answer(activity, asked, subscriber));
                activity.requestPermissions(asked.toArray(new String[asked.size()]), 42);
            }
        });
    }

    private boolean isGranted(String name) {
        return context.checkPermission(name, android.os.Process.myPid(), android.os.Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Waits for the asking activity to pause (the dialog) and resume, then reports each answer. */
    private final class Answer implements Application.ActivityLifecycleCallbacks {
        private final Activity activity;
        private final List<String> asked;
        private final Subscriber<? super Permission> subscriber;
        private boolean paused;

        Answer(Activity activity, List<String> asked, Subscriber<? super Permission> subscriber) {
            this.activity = activity;
            this.asked = asked;
            this.subscriber = subscriber;
        }

        @Override
        public void onActivityPaused(Activity a) {
            paused |= a == activity;
        }

        @Override
        public void onActivityResumed(Activity a) {
            if (a == activity && paused) {
                finish(true);
            }
        }

        @Override
        public void onActivityDestroyed(Activity a) {
            if (a == activity) {
                finish(false);
            }
        }

        private void finish(boolean answered) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            for (String name : asked) {
                if (answered && !subscriber.isUnsubscribed()) {
                    subscriber.onNext(new Permission(name, isGranted(name)));
                }
            }
            subscriber.onCompleted();
        }

        @Override
        public void onActivityCreated(Activity a, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity a) {
        }

        @Override
        public void onActivityStopped(Activity a) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle outState) {
        }
    }
}
