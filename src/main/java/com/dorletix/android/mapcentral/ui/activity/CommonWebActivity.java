/*
 * Shows a web page in a WebView. launch passes the address and a flag in the intent; onCreate
 * enables JavaScript, swaps in a user agent derived from the default one, keeps link clicks inside
 * the view when the flag is set, and chooses what to load from the address's scheme.
 */
package com.dorletix.android.mapcentral.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorletix.android.mapcentral.R;
import com.dorletix.android.mapcentral.push.SchemaStateSeperator;
import com.dorletix.android.mapcentral.request.UserAgentInterceptor;

import java.util.Map;

/**
 * this activity is for webview
 */
public class CommonWebActivity extends Activity {
    public static final String TAG_URL = "website";

    public static final String TAG_ISWEB = "isWeb";

    private WebView webView;
    public static void launch(Context context,String website, boolean isWeb) {
        // A null or empty address starts nothing, so when launched this way onCreate always finds
        // a non-empty address extra.
        if(!TextUtils.isEmpty(website)){
            Intent intent = new Intent(context,CommonWebActivity.class);
            intent.putExtra(TAG_URL, website);
            intent.putExtra(TAG_ISWEB, isWeb);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_info_web);
        String website = getIntent().getExtras().getString(TAG_URL);
        boolean isWeb = getIntent().getExtras().getBoolean(TAG_ISWEB, false);
        webView = (WebView) findViewById(R.id.mapinfo_web);
        webView.getSettings().setJavaScriptEnabled(true);

        /*** UA **/
        String ua = webView.getSettings().getUserAgentString();
        String webUA = UserAgentInterceptor.webViewUA(ua);
        webView.getSettings().setUserAgentString(webUA);

        /***为了让webView点击链接后覆盖本页面 而不是打开新的*/
        if(isWeb){
            // Loading each clicked URL in this same view and returning true keeps navigation on
            // this screen; without the flag no client is set.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }

            });
        }

        /***加载Url
         * 没有协议头时补上 http://
         **/
        if(isHttpUrl(website)){
            // An http or https address, in any letter case, is loaded as given.
            webView.loadUrl(website);
        } else if(website.startsWith("sjbofflinemap://")){
            // The custom-scheme address is split into parameters, and only its targetUrl is
            // loaded, only when that is itself http or https; otherwise nothing is loaded.
            SchemaStateSeperator schemaState = new SchemaStateSeperator(website);
            Map<String, String> map = schemaState.getParamsMap();
            String targetUrl = map.get("targetUrl");
            if (targetUrl != null && isHttpUrl(targetUrl)) {
                webView.loadUrl(targetUrl);
            }
        } else {
            webView.loadUrl("http://"+website);
        }
    }

    /**
     * Uri.parse gives a null scheme when the string has none, and equalsIgnoreCase(null) is false,
     * so a bare host name counts as not http.
     */
    private static boolean isHttpUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }
}
