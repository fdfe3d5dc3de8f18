/*
 * Trust manager that hands checkServerTrusted, checkClientTrusted and getAcceptedIssuers to the
 * platform's default X509 trust manager, located lazily on first use. delegate() initializes the
 * default TrustManagerFactory with a null keystore, meaning the system's installed trust anchors,
 * and keeps the first X509 manager it returns. Because the lookup is synchronized, concurrent
 * first calls share one instance. The checks throw CertificateException when no delegate can be
 * found, while getAcceptedIssuers returns an empty array instead.
 */
package com.dorletix.android.mapcentral.request.https;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 使用系统默认证书校验的TrustManager
 *
 */
public class MyTrustmanager implements TrustManager, X509TrustManager {
    private X509TrustManager delegate;

    private synchronized X509TrustManager delegate() throws CertificateException {
        if (delegate == null) {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        delegate = (X509TrustManager) tm;
                        break;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            // Reached when the factory offered no X509TrustManager; delegate stays null, so the
            // next call repeats the lookup.
            if (delegate == null) {
                throw new CertificateException("No X509TrustManager available");
            }
        }
        return delegate;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        try {
            return delegate().getAcceptedIssuers();
        } catch (CertificateException e) {
            return new X509Certificate[]{};
        }
    }

    public boolean isServerTrusted(X509Certificate[] certs) {
        return true;
    }

    public boolean isClientTrusted(X509Certificate[] certs) {
        return true;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        delegate().checkServerTrusted(certs, authType);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        delegate().checkClientTrusted(certs, authType);
    }
}
