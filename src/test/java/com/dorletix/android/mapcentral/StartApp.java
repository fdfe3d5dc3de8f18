/*
 * Drives the app under Robolectric the way a launcher and a user would. It resolves the manifest's
 * launch intent and brings up each activity that the current one starts, pausing the previous
 * activity and tearing it down only if it is finishing. Meanwhile it advances the database thread
 * and the main looper in 50 ms steps of wall time. Once no new activity has started for 3000 ms,
 * it walks the last activity's decor view to print its visible texts and renders that view to a
 * PNG.
 */
package com.dorletix.android.mapcentral;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorletix.android.mapcentral.db.DBThread;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/**
 * The start command (README): the stand-in server, then the app as a user starts it, with
 * Robolectric as the host: the launcher activity of the manifest, the clock running, each started
 * activity brought up. Prints the main screen's visible texts and writes target/main-screen.png.
 * Kept out of the suite (pom.xml); run it with mvn -q -B test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Getting the shared server here brings it up once for the class, before any activity is
     * built, so the app's first requests have somewhere to go.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        System.out.println("stand-in server at " + StandInServer.shared().getUrl());
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The intent names the manifest's launcher activity and becomes the first intent the loop
        // handles.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("application " + app.getClass().getSimpleName());
        // shown and activity always refer to the same, most recently started activity, and both
        // stay null until the first intent is handled.
        ActivityController<? extends Activity> shown = null;
        Activity activity = null;
        // 宿主：启动 intent 指向的界面（关掉已结束的上一个），时钟随墙上时间走，直到不再启动别的界面并静止 3 秒
        for (long quiet = 0; intent != null || quiet < 3000; ) {
            // The loop keeps going while an intent is pending or quiet is under 3000. Each pass
            // adds 50, so after the last start it takes 60 passes without a new start to leave.
            if (intent != null) {
                // The old activity is paused before the next one is set up, matching the lifecycle
                // order in which the leaving screen pauses first.
                if (shown != null) {
                    shown.pause();
                }
                // setup() takes the class named in the intent's component through create, start,
                // resume and visible, and the intent is passed on so the activity can read its
                // extras.
                ActivityController<? extends Activity> next = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
                // activity still refers to the previous screen at this point. Only a finishing
                // screen is stopped and destroyed, and one left on the back stack stays paused.
                if (shown != null && activity.isFinishing()) {
                    shown.stop().destroy();
                }
                shown = next;
                activity = next.get();
                System.out.println("started " + activity.getClass().getSimpleName());
                // Resetting quiet gives every newly started screen a full 3 s to settle or to
                // start another screen.
                quiet = 0;
            }
            // The real sleep lets background threads make progress in wall time between looper
            // passes.
            Thread.sleep(50);
            // Drains the database thread's queued messages so that their results can be posted to
            // the main looper, which is idled next.
            shadowOf(DBThread.getHandler().getLooper()).idle();
            // Moving the main clock by 50 ms per pass runs delayed posts, such as a splash delay,
            // once enough passes have gone by.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            quiet += 50;
            // getNextStartedActivity consumes the next intent that the current activity started,
            // or returns null. Starts made by earlier activities are not seen here.
            intent = shadowOf(activity).getNextStartedActivity();
        }

        View screen = activity.getWindow().getDecorView();
        System.out.println("visible texts of " + activity.getClass().getSimpleName() + ":");
        printTexts(screen);
        // The bitmap takes the decor view's laid-out size, and Bitmap.createBitmap throws if
        // either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first and skips any subtree whose root is not shown. It prints each
     * non-empty TextView, buttons and edit fields included, that has a visible area on screen.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && view.getGlobalVisibleRect(new Rect())) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
