/*
 * Robolectric tests of the splash screen. They cover the two-second wait before the main screen,
 * the cached splash ad with its skip button and tap-through, an empty cached ad list, and a back
 * press during the wait. The first test also reads this device's installation record from the test
 * server's query endpoint, to check that it was saved with three channels. isAd() tells the ad
 * image apart by its 2:1 shape, and MainActivityTest reuses it.
 */
package com.dorletix.android.mapcentral.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import com.avos.avoscloud.AVInstallation;
import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.TestApp;
import com.dorletix.android.mapcentral.utils.AndroidCache;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LogoActivityTest {

    /** 无缓存：2 秒后进首页；首页缓存开屏广告后再启动：显示广告图和跳过，跳过立即进首页，点图进首页再开广告页；安装记录带三个频道存到服务器 */
    @Test
    public void opensMainAfterTheDelayOrAtOnceOnSkip() throws Exception {
        String url = TestApp.server().getUrl();
        // A snapshot taken before the splash runs, so the wait below needs a changed record rather
        // than just any record.
        final String before = installation(url);
        long start = SystemClock.uptimeMillis();
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        assertEquals(View.GONE, logo.findViewById(R.id.tv_splash_skip).getVisibility());
        // Time is counted from before setup. Idling up to start + 1999 ms leaves the main screen
        // not yet started, and one more millisecond reaches 2000 and starts it. For example, if
        // setup took 30 ms, the first idle advances 1969 ms.
        ShadowLooper.idleMainLooper(start + 1999 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        assertNull(shadowOf(logo).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        Intent main = shadowOf(logo).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The saved record must differ from the snapshot and contain all three channel names.
        TestApp.waitUntil(() -> {
            String saved = installation(url);
            return !saved.equals(before) && saved.contains("\"public\"") && saved.contains("\"private\"")
                    && saved.contains("\"protected\"");
        });

        final MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // The main screen fetches the splash data. The next splash shows the ad only once that
        // data is cached under CACHE_SPLASH_KEY.
        TestApp.waitUntil(() -> AndroidCache.get(mainActivity).getAsString(LogoActivity.CACHE_SPLASH_KEY) != null);

        final LogoActivity splash = Robolectric.buildActivity(LogoActivity.class).setup().get();
        View skip = splash.findViewById(R.id.tv_splash_skip);
        // Skip is visible right after setup because the cache is already filled, while the image
        // itself still loads asynchronously.
        assertEquals(View.VISIBLE, skip.getVisibility());
        // Polls until the 2:1 ad image replaces the square placeholder.
        TestApp.waitUntil(() -> isAd((ImageView) splash.findViewById(R.id.logoImage)));
        skip.performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        LogoActivity tapped = Robolectric.buildActivity(LogoActivity.class).setup().get();
        tapped.findViewById(R.id.logoImage).performClick();
        // 最后启动的先取出：广告页开在首页之上
        assertEquals(url + "/files/ads/page.html",
                shadowOf(tapped).getNextStartedActivity().getStringExtra(CommonWebActivity.TAG_URL));
        assertEquals(MainActivity.class.getName(), shadowOf(tapped).getNextStartedActivity().getComponent().getClassName());
    }

    /** 缓存的开屏数据里没有广告：不显示跳过，2 秒后进首页 */
    @Test
    public void emptySplashListOpensMainAfterTheDelay() throws Exception {
        TestApp.server();
        // The cache is present but holds an empty splash array, so there is no ad to show.
        AndroidCache.get(RuntimeEnvironment.getApplication()).put(LogoActivity.CACHE_SPLASH_KEY, "{\"splash\":[]}");
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        assertEquals(View.GONE, logo.findViewById(R.id.tv_splash_skip).getVisibility());
        // Idling a full 2000 ms reaches the delay, so the main screen has started.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(), shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
    }

    /** 开屏时按返回键：不再进首页 */
    @Test
    public void backOnTheSplashOpensNothing() throws Exception {
        TestApp.server();
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        // Even after five seconds of idling, well past the delay, no activity starts.
        logo.onBackPressed();
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(logo).getNextStartedActivity());
    }

    /** 服务器上的广告图是 96x48，占位图和图标是方的 */
    static boolean isAd(ImageView view) {
        Drawable image = view.getDrawable();
        // Width is compared with twice the height. A missing drawable or a square one gives false:
        // 96x48 passes, 48x48 does not.
        return image != null && image.getIntrinsicWidth() == 2 * image.getIntrinsicHeight();
    }

    /** 服务器上本机的安装记录 */
    private static String installation(String url) throws Exception {
        // Queries the server's _Installation class, filtered on this device's installationId, with
        // the JSON filter URL-encoded for the query string.
        String where = "{\"installationId\":\"" + AVInstallation.getCurrentInstallation().getInstallationId() + "\"}";
        URL query = new URL(url + "/1.1/classes/_Installation?where=" + URLEncoder.encode(where, "UTF-8"));
        try (InputStreamReader in = new InputStreamReader(query.openStream(), "UTF-8")) {
            JsonObject answer = new JsonParser().parse(in).getAsJsonObject();
            // Returns the results array as JSON text, so callers compare and search it as a
            // string. An empty array means no record yet.
            return answer.getAsJsonArray("results").toString();
        }
    }
}
