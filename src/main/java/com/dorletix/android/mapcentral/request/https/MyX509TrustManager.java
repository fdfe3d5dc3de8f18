/*
 * Wraps the first X509TrustManager from a factory chosen at construction and forwards all three
 * checks to it. The constructor tries to load a JKS keystore from the file trustedCerts, resolved
 * against the process working directory, using a fixed passphrase. It then builds a SunX509
 * factory from the SunJSSE provider over that keystore. It falls back to the platform default
 * factory with system trust anchors only when no JKS KeyStore instance can be obtained. Any
 * failure opening or loading the file, or getting the named factory, escapes the constructor, and
 * the stream is closed either way.
 */
package com.dorletix.android.mapcentral.request.https;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class MyX509TrustManager implements X509TrustManager {


    X509TrustManager delegate;

    MyX509TrustManager() throws Exception {
        KeyStore ks = null;
        TrustManager[] tms;
        try {
            ks = KeyStore.getInstance("JKS");
        } catch (Exception exception) {
        }


        // get user-defined keystore to trust
        if (ks != null) {
            FileInputStream trustedCertStream = null;
            try {
                trustedCertStream = new FileInputStream("trustedCerts");
                ks.load(trustedCertStream, "passphrase".toCharArray());

                TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509", "SunJSSE");
                tmf.init(ks);
                tms = tmf.getTrustManagers();
            } finally {
                if (trustedCertStream != null) {
                    trustedCertStream.close();
                }
            }
        } else {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            tms = tmf.getTrustManagers();
        }
        // Stops at the first X509 manager; if there is none the constructor throws, so a
        // constructed instance always has a non-null delegate.
        for (int i = 0; i < tms.length; i++) {
            if (tms[i] instanceof X509TrustManager) {
                delegate = (X509TrustManager) tms[i];
                return;
            }
        }

        // if you got here, you don't have a good TrustManager
        throw new Exception("Couldn't initialize");
    }

    /*
     * Delegate to the wrapped trust manager.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            delegate.checkClientTrusted(chain, authType);
        } catch (CertificateException excep) {
            throw excep;
        }
    }

    /*
     * Delegate to the wrapped trust manager.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            delegate.checkServerTrusted(chain, authType);
        } catch (CertificateException excep) {
            throw excep;
        }
    }

    /*
     * Merely pass this through.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}
