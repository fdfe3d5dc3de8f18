/*
 * Robolectric tests that call helper classes through their public methods and check the visible
 * result. Many of them fetch files from the TestApp server and compare them with the files under
 * stubs/data. ProgressClient callbacks are recorded as text through Events, and touch replays a
 * gesture as one DOWN, the MOVEs and one UP. The assertions follow ProgressClient.start directly,
 * so these tests expect its callbacks to have run by the time it returns.
 */
package com.dorletix.android.mapcentral;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dorletix.android.mapcentral.commom.view.MyTextView;
import com.dorletix.android.mapcentral.model.ad.UnreadMsgSize;
import com.dorletix.android.mapcentral.request.ApiUtils;
import com.dorletix.android.mapcentral.request.GsonHelper;
import com.dorletix.android.mapcentral.request.ProgressClient;
import com.dorletix.android.mapcentral.request.https.AuthImageDownloader;
import com.dorletix.android.mapcentral.request.https.MyTrustmanager;
import com.dorletix.android.mapcentral.ui.activity.BaseActivity;
import com.dorletix.android.mapcentral.ui.fragment.ToolbarFragment;
import com.dorletix.android.mapcentral.utils.glid.GlidUtil;
import com.dorletix.android.mapcentral.view.DraggableFloatingButton;
import com.dorletix.android.mapcentral.view.DraggableImageView;
import com.dorletix.android.mapcentral.view.FloatingActionButtonBehavior;
import com.dorletix.android.mapcentral.view.LoadingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** 还没有页面调用的辅助类：各自按它们的用法调用一次 */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /**
     * Counts taps on the up arrow, so the tests can see that the callback reached the fragment.
     */
    public static class UpFragment extends ToolbarFragment {
        int ups;

        @Override
        public void onNavigationUpClick(View view) {
            ups++;
        }
    }

    /**
     * GlidUtil with GlideCircleTransform: the 96x48 picture comes out as a 48x48 circle. Drawing
     * needs native graphics, whose tests Robolectric runs in a class loader of their own, so this
     * one reads the picture's file and starts no second stand-in server.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void circlePicture() throws Exception {
        // setup() takes the activity through create, start and resume, so it has a window the
        // image can be laid out in.
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        final ImageView image = new ImageView(activity);
        activity.setContentView(image, new FrameLayout.LayoutParams(100, 100));
        GlidUtil.loadImgCircle(activity, image, new File("stubs/data/ads/ad.png").getAbsolutePath());
        // Glide sets the drawable later, so the test waits until a BitmapDrawable is present
        // before reading it.
        TestApp.waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap circle = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(48, circle.getWidth());
        assertEquals(48, circle.getHeight());
        // Shifting right by 24 keeps only the alpha byte: 0 at corner (0,0), which lies outside
        // the circle, and 255 at its centre (24,24).
        assertEquals(0, circle.getPixel(0, 0) >>> 24);
        assertEquals(255, circle.getPixel(24, 24) >>> 24);
    }

    /** ToolbarFragment destroyed while its toolbar is still sliding: the slide ends without a crash. */
    @Test
    public void toolbarSlideOutlivesItsFragment() throws Exception {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        UpFragment fragment = new UpFragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "toolbar").commitNow();
        Toolbar toolbar = new Toolbar(activity);
        activity.setContentView(toolbar);
        fragment.setToolbar(toolbar);
        // Starts the slide, then the fragment is removed straight away, so the animation carries
        // on with no fragment behind it.
        fragment.moveToolbar(-100f);
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // The toolbar still reaches -100, so the slide ran to its end after the removal.
        assertEquals(-100f, ViewCompat.getTranslationY(toolbar), 0f);
    }

    @Test
    public void helpersWorkWhenCalled() throws Exception {
        // Base URL of the test server; the download and image checks below add file paths to it.
        String site = TestApp.server().getUrl();
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();

        // ToolbarFragment moves its toolbar up out of sight and back; the up arrow calls back.
        UpFragment fragment = new UpFragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "toolbar").commitNow();
        Toolbar toolbar = new Toolbar(activity);
        // -1 is MATCH_PARENT for the width; the height is the action bar size the fragment
        // reports.
        activity.setContentView(toolbar, new FrameLayout.LayoutParams(-1, fragment.getActionBarSize()));
        fragment.setToolbar(toolbar);
        fragment.setTitle("城市");
        fragment.showNavigationUp();
        // Runs posted work so the title and the navigation icon are in place before they are read.
        ShadowLooper.idleMainLooper();
        assertEquals("城市", toolbar.getTitle());
        assertTrue(fragment.getActionBarSize() > 0);
        // The toolbar's last child is clicked as the navigation button that showNavigationUp
        // added.
        toolbar.getChildAt(toolbar.getChildCount() - 1).performClick();
        assertEquals(1, fragment.ups);
        fragment.hideToolbar();
        // 300 ms of looper time lets the hide animation finish before the hidden state is checked,
        // and the same holds for the show below.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(fragment.toolbarIsHidden());
        fragment.showToolbar();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(fragment.toolbarIsShown());

        // LoadingDialog: the back key doesn't close it, dismiss does.
        LoadingDialog.INSTANCE.show(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ShadowLooper.idleMainLooper();
        // Both down and up are sent, since a Dialog reacts to the back key on key up.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());
        LoadingDialog.INSTANCE.dismiss();
        assertFalse(dialog.isShowing());

        // MyTextView: each icon of its attributes gets iconSize square bounds.
        MyTextView text = new MyTextView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.iconSize, "24px").addAttribute(R.attr.iconLeft, "@mipmap/ic_launcher")
                .addAttribute(R.attr.iconBottom, "@mipmap/ic_launcher").build());
        // The "24px" attribute gives 24-pixel bounds. Index 0 is the left icon and 3 the bottom,
        // in the order left, top, right, bottom.
        assertEquals(24, text.getCompoundDrawables()[0].getBounds().width());
        assertEquals(24, text.getCompoundDrawables()[3].getBounds().height());
        // No iconTop attribute was given, so the top slot stays empty.
        assertEquals(null, text.getCompoundDrawables()[1]);

        // ProgressClient downloads a file of the server and reports its progress.
        File file = new File(activity.getCacheDir(), "xiang-gang.map");
        final List<Long> progress = new ArrayList<>();
        final File[] finished = new File[1];
        // The callback keeps every progress value and the finished file for the checks after start
        // returns.
        ProgressClient.start(site + "/files/maps/xiang-gang.map", file.getPath(), new ProgressClient.DownloadCallback() {
            public void onPrepare(String name, String path, boolean retry) { }
            public void onStart(String name, String path, long total) { }
            public void onProgress(String name, long done, long total) { progress.add(done); }
            public void onStop(String name, long done) { }
            public void onError(String name, int errorCode, String errorMsg) { }
            public void onFinish(String name, File path) { finished[0] = path; }
        });
        byte[] map = Files.readAllBytes(new File("stubs/data/maps/xiang-gang.map").toPath());
        assertEquals(file, finished[0]);
        assertArrayEquals(map, Files.readAllBytes(file.toPath()));
        // The last byte count reported equals the whole file's length, so progress covered the
        // full body.
        assertEquals(Long.valueOf(map.length), progress.get(progress.size() - 1));

        // AuthImageDownloader opens the server's picture; its TLS context trusts through MyTrustmanager.
        AuthImageDownloader downloader = new AuthImageDownloader(activity);
        InputStream in = downloader.getStream(site + "/files/ads/ad.png", null);
        byte[] png = Files.readAllBytes(new File("stubs/data/ads/ad.png").toPath());
        // One byte larger than the file, so a stream that sent extra bytes would push n past
        // png.length.
        byte[] read = new byte[png.length + 1];
        int n = 0;
        // Loops until read returns -1 at the end of the stream, or 0 once the buffer is full.
        for (int r; (r = in.read(read, n, read.length - n)) > 0; ) {
            n += r;
        }
        assertEquals(png.length, n);
        assertNotNull(downloader.sslContextForTrustedCertificates().getSocketFactory());
        assertTrue(new MyTrustmanager().getAcceptedIssuers().length > 0);

        // FloatingActionButtonBehavior: scrolling a list up hides the button, down shows it.
        CoordinatorLayout coordinator = new CoordinatorLayout(activity);
        View list = new View(activity);
        FloatingActionButton fab = new FloatingActionButton(activity);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(100, 100);
        params.setBehavior(new FloatingActionButtonBehavior());
        coordinator.addView(list);
        coordinator.addView(fab, params);
        activity.setContentView(coordinator);
        // Drives the behavior by hand: a vertical nested scroll starts, then dyConsumed of 30
        // scrolls toward the end of the list.
        coordinator.onStartNestedScroll(list, list, ViewCompat.SCROLL_AXIS_VERTICAL);
        coordinator.onNestedScroll(list, 0, 30, 0, 0);
        // The hide is animated, so 500 ms of looper time passes before the button is expected
        // INVISIBLE.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, fab.getVisibility());
        coordinator.onNestedScroll(list, 0, -30, 0, 0);
        // No looper time passes here, so the button must turn VISIBLE as soon as the -30 scroll
        // arrives.
        assertEquals(View.VISIBLE, fab.getVisibility());

        // DraggableFloatingButton follows the finger and stays inside its parent's margins.
        FrameLayout parent = new FrameLayout(activity);
        DraggableFloatingButton button = new DraggableFloatingButton(activity);
        FrameLayout.LayoutParams margins = new FrameLayout.LayoutParams(100, 100);
        // 10 px margins on every side limit the drag inside a parent that is 1000 px wide.
        margins.setMargins(10, 10, 10, 10);
        parent.addView(button, margins);
        activity.setContentView(parent, new FrameLayout.LayoutParams(1000, 1000));
        ShadowLooper.idleMainLooper();
        int left = button.getLeft();
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        // The finger moves from (50,50) to (250,350), 200 px right, and the button's left edge
        // follows by the same 200.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 250, 350, 0));
        assertEquals(left + 200, button.getLeft());
        assertEquals(button.getLeft(), button.getLastLeft());
        button.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 2000, 350, 0));
        // x=2000 would carry the button far out, so its right edge stops at 1000 minus the 10 px
        // right margin: 990.
        assertEquals(1000 - 10, button.getRight());

        // UnreadMsgSize holds the server's unread counts and travels in a Parcel.
        UnreadMsgSize unread = GsonHelper.getInstance().fromJson(ApiUtils.getInstance().getApi()
                .unreadSize("open_10001").toBlocking().first().data, UnreadMsgSize.class);
        Parcel parcel = Parcel.obtain();
        unread.writeToParcel(parcel, 0);
        // Rewinds to the start, otherwise createFromParcel would read after the written data.
        parcel.setDataPosition(0);
        assertEquals(unread.getSystem(), UnreadMsgSize.CREATOR.createFromParcel(parcel).getSystem());
    }

    /** MyTextView without the icon-size attribute draws its icons at the default 50 px. */
    @Test
    public void myTextViewIconsTakeTheDefaultSize() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        MyTextView text = new MyTextView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.iconLeft, "@mipmap/ic_launcher").build());
        assertEquals(50, text.getCompoundDrawables()[0].getBounds().width());
    }

    /** Records a download's callbacks as text. */
    static class Events implements ProgressClient.DownloadCallback {
        /**
         * Entries look like "start 5000", "1000/5000", "stop 0", "error" and "finish", so whole
         * sequences can be compared as lists.
         */
        final List<String> list = new ArrayList<>();
        public void onPrepare(String name, String path, boolean retry) { }
        public void onStart(String name, String path, long total) { list.add("start " + total); }
        public void onProgress(String name, long done, long total) { list.add(done + "/" + total); }
        public void onStop(String name, long done) { list.add("stop " + done); }
        public void onError(String name, int errorCode, String errorMsg) { list.add("error"); }
        public void onFinish(String name, File path) { list.add("finish"); }
    }

    /** ProgressClient resumes a partial file with progress and total of the whole file; started again on the whole file it fails and keeps it. */
    @Test
    public void progressClientResumesAndKeepsAWholeFile() throws Exception {
        String url = TestApp.server().getUrl() + "/files/maps/xiang-gang.map";
        byte[] map = Files.readAllBytes(new File("stubs/data/maps/xiang-gang.map").toPath());
        File file = File.createTempFile("xiang-gang", ".map");
        // Keeps only the first 1000 bytes, so the download has to carry on from byte 1000.
        Files.write(file.toPath(), Arrays.copyOf(map, 1000));
        Events resumed = new Events();
        ProgressClient.start(url, file.getPath(), resumed);
        assertArrayEquals(map, Files.readAllBytes(file.toPath()));
        // start reports the whole file's length, not only the part still missing.
        assertEquals("start " + map.length, resumed.list.get(0));
        assertEquals(Arrays.asList(map.length + "/" + map.length, "finish"),
                resumed.list.subList(resumed.list.size() - 2, resumed.list.size()));
        Events again = new Events();
        // Second run on the complete file: the single callback is error, and the file stays byte
        // for byte the same.
        ProgressClient.start(url, file.getPath(), again);
        assertEquals(Arrays.asList("error"), again.list);
        assertArrayEquals(map, Files.readAllBytes(file.toPath()));
    }

    /** ProgressClient reports progress for a URL that OkHttp writes differently (its query encoded). */
    @Test
    public void progressClientReportsProgressForAnEncodedUrl() throws Exception {
        // 香港 is not ASCII, so the URL OkHttp sends differs from this string; full-length progress
        // and finish are still expected at the end.
        String url = TestApp.server().getUrl() + "/files/maps/xiang-gang.map?city=香港";
        long length = new File("stubs/data/maps/xiang-gang.map").length();
        Events events = new Events();
        ProgressClient.start(url, new File(Files.createTempDirectory("map").toFile(), "xiang-gang.map").getPath(), events);
        assertEquals(Arrays.asList(length + "/" + length, "finish"), events.list.subList(events.list.size() - 2, events.list.size()));
    }

    /** ProgressClient stopped while the server hasn't answered yet reports the stop and no error. */
    @Test
    public void progressClientStopIsNoError() throws Exception {
        // Port 0 takes any free port; backlog 1 on the loopback address keeps the server to this
        // one connection.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final String url = "http://127.0.0.1:" + server.getLocalPort() + "/maps/xiang-gang.map";
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                // Reading the request leaves the client waiting for an answer, and the stop is
                // then called from this thread while it waits.
                socket.getInputStream().read(new byte[8192]); // the request; the answer doesn't come
                ProgressClient.stop(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        Events events = new Events();
        ProgressClient.start(url, new File(Files.createTempDirectory("map").toFile(), "xiang-gang.map").getPath(), events);
        server.close();
        // The single event is stop with 0 bytes: no progress, no error and no finish.
        assertEquals(Arrays.asList("stop 0"), events.list);
    }

    /** DraggableFloatingButton released after more than 200 ms doesn't click and isn't left pressed. */
    @Test
    public void draggableButtonEndsItsPressAfterALongTouch() throws Exception {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        DraggableFloatingButton button = new DraggableFloatingButton(activity);
        parent.addView(button, new FrameLayout.LayoutParams(100, 100));
        activity.setContentView(parent, new FrameLayout.LayoutParams(1000, 1000));
        final int[] clicks = new int[1];
        button.setOnClickListener(v -> clicks[0]++);
        ShadowLooper.idleMainLooper();
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        Thread.sleep(300); // the button times the press by the wall clock
        // Runs whatever the button posted during those 300 ms before the pressed state is read.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(button.isPressed());
        button.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, 50, 50, 0));
        ShadowLooper.idleMainLooper();
        assertFalse(button.isPressed());
        // Released after 300 ms, past the 200 ms limit, so no click is counted.
        assertEquals(0, clicks[0]);
    }

    /** DraggableImageView clicks on a quick tap, also right after a drag, and not on a quick drag of small steps. */
    @Test
    public void draggableImageClicksOnATapOnly() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        DraggableImageView image = new DraggableImageView(activity);
        parent.addView(image, new FrameLayout.LayoutParams(100, 100));
        activity.setContentView(parent, new FrameLayout.LayoutParams(1000, 1000));
        final int[] clicks = new int[1];
        image.setOnClickListener(v -> clicks[0]++);
        ShadowLooper.idleMainLooper();
        // A move from x=50 to 100 is a 50 px drag and is not taken as a click.
        touch(image, 50, 100, 100);
        assertEquals(0, clicks[0]);
        // A tap with no move, right after the drag, counts as a click.
        touch(image, 60, 60);
        assertEquals(1, clicks[0]);
        // Steps of 5 px adding up to 20 px make a quick drag of small steps, which still doesn't
        // click.
        touch(image, 50, 55, 60, 65, 70, 70);
        assertEquals(1, clicks[0]);
    }

    /** DOWN at the first x, MOVE through the middle ones, UP at the last, all at once. */
    private static void touch(View view, int... xs) {
        for (int i = 0; i < xs.length; i++) {
            // The first x is DOWN, the last UP, the rest MOVE; with two xs there is no MOVE. Every
            // event has time 0 and y=50.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xs[i], 50, 0));
        }
    }
}
