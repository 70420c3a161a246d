/*
 * Builds an SSL socket factory and a hostname verifier for HTTPS connections. The factory comes
 * from an "SSL" context initialized with the platform's default trust managers, and the verifier
 * is HttpsURLConnection's default. Any setup failure is rethrown as RuntimeException.
 */
package com.briririo.smarthome.framework.network;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class TrustAllSslHelper {

    public static SSLSocketFactory createSslSocketFactory() {
        SSLSocketFactory ssfFactory = null;
        try {
            // Provider support for the "SSL" name is platform-dependent; if it is missing,
            // getInstance throws and the catch below wraps the error.
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, createTrustAllManagers(), new SecureRandom());
            ssfFactory = sc.getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return ssfFactory;
    }

    private static TrustManager[] createTrustAllManagers() throws Exception {
        TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trusted certificates.
        trustManagerFactory.init((KeyStore) null);
        return trustManagerFactory.getTrustManagers();
    }

    public static HostnameVerifier createAllowAllVerifier() {
        // Returns the process-wide default verifier, so any verifier set through
        // HttpsURLConnection.setDefaultHostnameVerifier is what comes back.
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }
}
