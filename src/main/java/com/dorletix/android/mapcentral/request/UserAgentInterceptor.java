/*
 * Builds a fixed User-Agent string from the device's build properties plus constant app
 * identifiers, and forces it onto each request that passes through this OkHttp interceptor. The
 * interceptor either takes a caller-supplied string or generates one once at construction. On each
 * call it strips any existing User-Agent header and adds its own. webViewUA reuses the same
 * generator to append that string to a WebView's agent.
 */
package com.dorletix.android.mapcentral.request;

import android.os.Build;
import android.text.TextUtils;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Rewrites requests to replace the User-Agent header.
 *
 */
public final class UserAgentInterceptor implements Interceptor {

    private final String userAgent;

    public UserAgentInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    public UserAgentInterceptor() {
        userAgent = generateUserAgent();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        // Removing first matters because addHeader appends, so a request that already carried a
        // User-Agent would otherwise go out with two.
        Request requestWithUserAgent = originalRequest.newBuilder()
                .removeHeader("User-Agent")
                .addHeader("User-Agent", userAgent)
                .build();
        return chain.proceed(requestWithUserAgent);
    }

    /**
     * Spaces in brand, model and manufacturer become underscores so each slash-joined pair stays a
     * single space-separated token; PRODUCT is appended unchanged.
     */
    public static String generateUserAgent() {
        StringBuilder tBuilder = new StringBuilder();
        tBuilder.append("Android")
                .append("/")
                .append(Build.VERSION.SDK_INT)
                .append(" ")
                .append(Build.BRAND.replace(" ", "_"))
                .append("/")
                .append(Build.MODEL.replace(" ", "_"))
                .append(" ")
                .append(Build.MANUFACTURER.replace(" ", "_"))
                .append("/")
                .append(Build.PRODUCT);
        if (!TextUtils.isEmpty("")) {
            tBuilder.append(" ")
                    .append("".replace(" ", "_"));
        }
        tBuilder.append(" examplemaps ")
                .append("exm_offlinemap_hongkong")
                .append(" ")
                .append("com.examplemaps.android.offlinemap.hongkong")
                .append("/")
                .append(20180926);
        return tBuilder.toString();
    }

    /**
     * 给webView的UA(UserAgent)追加上Api接口访问中的UA
     *
     * @param pUA 添加之前原webView的UA
     * @return UA值
     */
    public static String webViewUA(String pUA) {
        //如果已经添加过 UA 则不再添加
        String tUA = UserAgentInterceptor.generateUserAgent();
        // A null or empty agent is returned as is, and the contains check keeps repeated calls
        // from appending twice; the generated string is joined with no separator.
        if (!TextUtils.isEmpty(pUA) && !pUA.contains(tUA)) {
            pUA += tUA;
        }
        return pUA;
    }
}
