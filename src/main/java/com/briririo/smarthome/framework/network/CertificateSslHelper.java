/*
 * Builds TLS socket factories whose trust comes either from certificates supplied as streams or
 * from the platform's defaults. createSocketFactory loads each stream as an X.509 certificate into
 * an empty in-memory KeyStore, closes every stream, and backs a TLS context with a trust manager
 * built from that store. An empty list keeps the platform's default trust.
 */
package com.briririo.smarthome.framework.network;

import com.vise.log.ViseLog;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CertificateSslHelper {

    public static TrustManager[] createTrustAllManagers() {
        try {
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            trustManagerFactory.init((KeyStore) null);
            return trustManagerFactory.getTrustManagers();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 创建用于校验HTTPS证书的SSLSocketFactory
     *
     * @param certificates 证书输入流数据
     * @return SSLSocketFactory
     */
    public static SSLSocketFactory createSocketFactory(List<InputStream> certificates) {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

            // 从输入流中读取证书
            keyStore.load(null);
            try {
                int index = 0;
                for (InputStream certificate : certificates) {
                    // Aliases are "0", "1" and so on, in list order; a stream that fails to parse
                    // throws CertificateException, which skips to the outer catch and ends in
                    // null.
                    keyStore.setCertificateEntry(Integer.toString(index++), certificateFactory.generateCertificate(certificate));
                    if (certificate != null) {
                        certificate.close();
                    }
                }
            } catch (IOException e) {
                // Reached when a close fails; the loop stops there, so certificates after that
                // stream are not added.
                ViseLog.e(e.getMessage());
            } finally {
                // Closes every stream, including ones already closed in the loop.
                for (InputStream certificate : certificates) {
                    if (certificate != null) {
                        try {
                            certificate.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }

            SSLContext sslContext = SSLContext.getInstance("TLS");

            // 使用证书容器校验服务端证书，没有证书时使用系统默认
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // An empty list passes null, which keeps the platform defaults; otherwise only the
            // loaded certificates are trusted.
            trustManagerFactory.init(certificates.isEmpty() ? null : keyStore);
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());

            return sslContext.getSocketFactory();
        } catch (Exception e) {
            ViseLog.e(e.getMessage());
            // Every failure returns null, so callers must check before using the factory.
            return null;
        }
    }
}
