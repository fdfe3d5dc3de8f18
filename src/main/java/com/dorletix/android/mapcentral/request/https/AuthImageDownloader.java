/*
 * Supplies Universal Image Loader with image streams opened through HttpURLConnection. HTTPS
 * connections get a socket factory built from an SSLContext whose single trust manager is
 * MyTrustmanager, plus the platform's default hostname verifier. Both constructors build that
 * context once and keep its socket factory, so each download reuses it. getStreamFromNetwork
 * applies the base class's connect and read timeouts to each connection and wraps the input stream
 * in a buffer of the base class's BUFFER_SIZE.
 */
package com.dorletix.android.mapcentral.request.https;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * 实现https的证书授权
 *
 */
public class AuthImageDownloader extends BaseImageDownloader {
    private SSLSocketFactory socketFactory;

    /**
     * Captured from HttpsURLConnection's default when the object is created, so a later change to
     * the global default does not reach this downloader.
     */
    final HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    public AuthImageDownloader(Context context) {
        super(context);
        SSLContext sslContext = sslContextForTrustedCertificates();
        socketFactory = sslContext.getSocketFactory();
    }

    public AuthImageDownloader(Context context, int connectTimeout, int readTimeout) {
        super(context, connectTimeout, readTimeout);
        SSLContext sslContext = sslContextForTrustedCertificates();
        socketFactory = sslContext.getSocketFactory();
    }

    @Override
    protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
        URL url = null;
        try {
            url = new URL(imageUri);
        } catch (MalformedURLException e) {
        }

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();


        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        // Plain http URLs yield a non-HTTPS connection and skip the TLS settings; only the
        // timeouts apply.
        if (conn instanceof HttpsURLConnection) {
            ((HttpsURLConnection) conn).setSSLSocketFactory(socketFactory);
            ((HttpsURLConnection) conn).setHostnameVerifier(hostnameVerifier);
        }
        return new BufferedInputStream(conn.getInputStream(), BUFFER_SIZE);
    }

    /**
     * 创建使用 MyTrustmanager 的 SSLContext
     */
    public SSLContext sslContextForTrustedCertificates() {
        SSLContext tSSLContext = null;
        TrustManager[] wrappedTrustManagers = new TrustManager[1];
        wrappedTrustManagers[0] = new MyTrustmanager();
        try {
            // The trust manager array holds one entry, so certificate checks go through
            // MyTrustmanager alone; the null key managers and random source let the installed
            // providers supply their defaults.
            tSSLContext = SSLContext.getInstance("SSL");
            tSSLContext.init(null, wrappedTrustManagers, null);
        } catch (NoSuchAlgorithmException e) {
            try {
                e.printStackTrace();
            } catch (Throwable throwable) {
            }
        } catch (KeyManagementException e) {
            try {
                e.printStackTrace();
            } catch (Throwable throwable) {
            }
        } finally {
            // Returning from finally makes the method yield null when getInstance or init throws,
            // after the stack trace is printed.
            return tSSLContext;
        }
    }

}
