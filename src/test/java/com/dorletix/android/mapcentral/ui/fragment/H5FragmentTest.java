/*
 * One Robolectric test adds H5Fragment.getSJBMain() to a bare AppCompatActivity. It then reads
 * fragment.mWebView's shadow to get the URL loaded first and the URL loaded after the
 * WebViewClient is handed a link.
 */
package com.dorletix.android.mapcentral.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class H5FragmentTest {

    /** 网页标签打开 mapcentral.h5.url 指定的页面，页内链接在同一个 WebView 里打开 */
    @Test
    public void loadsTheConfiguredPageAndKeepsLinksInside() throws Exception {
        // The server's base URL is used to build the link that is handed to the WebViewClient
        // below.
        String site = StandInServer.shared().getUrl();
        // the stand-in points mapcentral.h5.url at its page for the whole run
        String page = System.getProperty("mapcentral.h5.url");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        H5Fragment fragment = H5Fragment.getSJBMain();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // getLastLoadedUrl gives the last URL passed to loadUrl, so the first page must be the one
        // the system property names.
        assertEquals(page, shadowOf(fragment.mWebView).getLastLoadedUrl());

        // Calls the client directly, as a tap on a link would. The assertion below expects this
        // WebView to have loaded the link itself.
        shadowOf(fragment.mWebView).getWebViewClient()
                .shouldOverrideUrlLoading(fragment.mWebView, site + "/files/ads/page.html");
        assertEquals(site + "/files/ads/page.html", shadowOf(fragment.mWebView).getLastLoadedUrl());
    }
}
