/*
 * Robolectric tests of the in-app web page. They check that it loads several kinds of address with
 * the app's user agent. They also check that the main screen's web tab steps back through its page
 * history on the back key, and that the key closes the screen once no history is left. open()
 * starts the page through its launch helper from a throwaway host, rebuilds it from the captured
 * intent and returns its WebView. back() sends a full back press.
 */
package com.dorletix.android.mapcentral.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.TestApp;
import com.dorletix.android.mapcentral.request.UserAgentInterceptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CommonWebActivityTest {

    /**
     * The page is built from the intent the host actually started, so it reads the extras that
     * launch puts in.
     */
    private static WebView open(String website) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CommonWebActivity.launch(host, website, true);
        Intent intent = shadowOf(host).getNextStartedActivity();
        CommonWebActivity activity = Robolectric.buildActivity(CommonWebActivity.class, intent).setup().get();
        return (WebView) activity.findViewById(R.id.mapinfo_web);
    }

    /**
     * A down event followed by an up event, as a real key press gives, so a handler that reacts to
     * either one sees the press.
     */
    private static void back(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** http、https、sjbofflinemap:// 的 targetUrl、无协议头的地址（补 http://），都带应用的 UA */
    @Test
    public void loadsEachKindOfAddressWithTheAppUserAgent() throws Exception {
        String site = TestApp.server().getUrl();
        WebView web = open(site + "/files/h5/index.html");
        assertEquals(site + "/files/h5/index.html", shadowOf(web).getLastLoadedUrl());
        // Only the end of the string is compared, so whatever comes before the app's agent in the
        // settings does not matter.
        assertTrue(web.getSettings().getUserAgentString().endsWith(UserAgentInterceptor.generateUserAgent()));
        assertEquals("https://www.example.com/a.html", shadowOf(open("https://www.example.com/a.html")).getLastLoadedUrl());
        // The targetUrl query value of the sjbofflinemap link is taken as the page to load, here a
        // page on the local test server.
        assertEquals(site + "/files/h5/page2.html", shadowOf(open("sjbofflinemap://sjbofflinemap/h5?targetUrl="
                + site + "/files/h5/page2.html")).getLastLoadedUrl());
        assertEquals("http://www.example.com/b.html", shadowOf(open("www.example.com/b.html")).getLastLoadedUrl());
        // A link whose target is no web address opens nothing.
        assertNull(shadowOf(open("sjbofflinemap://sjbofflinemap/h5?targetUrl=ftp://x")).getLastLoadedUrl());
    }

    /** 网页标签：页内点开的链接，按返回键退回上一页；没有历史时返回键照常关闭主页面 */
    @Test
    public void backKeyGoesBackInTheWebTab() throws Exception {
        String site = TestApp.server().getUrl();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        WebView web = main.h5Fragment.mWebView;
        assertEquals(site + "/files/h5/index.html", shadowOf(web).getLastLoadedUrl());
        // Calling the client's override hook acts as a tap on a link inside the page, so the last
        // loaded URL becomes page2.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, site + "/files/h5/page2.html");
        // Robolectric's WebView keeps no history by itself: record the two pages it loaded.
        shadowOf(web).pushEntryToHistory(site + "/files/h5/index.html");
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());

        // First press: there is an earlier entry, so the view goes back to index.html and the
        // screen stays open.
        back(main);
        assertEquals(site + "/files/h5/index.html", web.getUrl());
        assertFalse(main.isFinishing());
        // Second press: no earlier entry is left, so the key falls through and finishes
        // MainActivity.
        back(main);
        assertTrue(main.isFinishing());
    }
}
