/*
 * Hosts one WebView that is kept in a field, so it outlives the fragment's own view. The first
 * onCreateView configures it and loads the start page. That setup turns on JavaScript, sets the
 * user agent from UserAgentInterceptor.webViewUA and adds a client that keeps link navigation
 * inside the view. Later calls return the same WebView after detaching it from its previous
 * parent.
 */
package com.dorletix.android.mapcentral.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.request.UserAgentInterceptor;

/**
 * @description 首页“发现”标签：WebView 打开应用的网页，页内链接仍在本页打开，返回键由 MainActivity 交给 mWebView
 */
public class H5Fragment extends BaseFragment {

    /**
     * Null until the first onCreateView; after that it is reused by every later onCreateView.
     */
    public WebView mWebView;

    public static H5Fragment getSJBMain() {
        return new H5Fragment();
    }

    /**
     * WebView 只建一次，翻页销毁视图后再回来时沿用，浏览历史不丢
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mWebView == null) {
            mWebView = new WebView(inflater.getContext());
            mWebView.getSettings().setJavaScriptEnabled(true);
            // The WebView's default user agent string goes through UserAgentInterceptor.webViewUA,
            // and whatever that returns becomes the agent the page requests send.
            mWebView.getSettings().setUserAgentString(
                    UserAgentInterceptor.webViewUA(mWebView.getSettings().getUserAgentString()));
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Loading the URL here and returning true keeps the navigation in this WebView
                    // instead of handing the link to another app.
                    view.loadUrl(url);
                    return true;
                }
            });
            // 网页地址可由系统属性 mapcentral.h5.url 指定
            mWebView.loadUrl(System.getProperty("mapcentral.h5.url",
                    "https://www.mapservice.example/h5/index.html"));
        } else if (mWebView.getParent() != null) {
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
        }
        // A View can have only one parent, so the reused WebView must be detached above; otherwise
        // adding it to the new container would throw IllegalStateException.
        return mWebView;
    }

    @Override
    public String getPageName() {
        return getString(R.string.sjb_main);
    }
}
