// Stand-in for com.meizu.netaccess.SetHttpCertificate of the netaccess HTTP library that the tree
// holds only in part: makes an OkHttp client trust exactly the given X.509 certificates.
package com.meizu.netaccess;

import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SetHttpCertificate {
    private final OkHttpClient client;

    public SetHttpCertificate(OkHttpClient client) {
        this.client = client;
    }

    /** Installs a trust store holding the certificates; the client is left as it was on error. */
    public void setCertificates(InputStream... certificates) {
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null);
            int index = 0;
            for (InputStream certificate : certificates) {
                keyStore.setCertificateEntry(Integer.toString(index++), factory.generateCertificate(certificate));
                try {
                    certificate.close();
                } catch (IOException ignored) {
                    // The certificate is already read.
                }
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), new java.security.SecureRandom());
            client.setSslSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
