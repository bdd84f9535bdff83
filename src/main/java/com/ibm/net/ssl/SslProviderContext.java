/*
 * Puts this package's SSL context engine on top of a javax.net.ssl.SSLContext obtained from one
 * named provider, so every call ends in that context. One engineInit converts the package's X.509
 * key and trust managers into javax.net.ssl wrappers. The other builds managers from key store
 * files through the default manager factories. One of them must run before the socket factories
 * are asked for, since both factories come straight from the wrapped context.
 */
package com.ibm.net.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSLContextSpi of this package over a provider's javax.net.ssl SSLContext.
 */
final class SslProviderContext extends SSLContextSpi {
    private final javax.net.ssl.SSLContext context;

    SslProviderContext(String algorithm, Provider provider) throws NoSuchAlgorithmException {
        // Fails with NoSuchAlgorithmException when the provider has no SSLContext of this
        // algorithm; the wrapped context is fixed for the object's life.
        context = javax.net.ssl.SSLContext.getInstance(algorithm, provider);
    }

    protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException {
        javax.net.ssl.KeyManager[] keyManagers = null;
        // A null array stays null, which leaves the choice of managers to the wrapped context;
        // null entries inside the array stay null in the copy.
        if (km != null) {
            keyManagers = new javax.net.ssl.KeyManager[km.length];
            for (int i = 0; i < km.length; i++) {
                if (km[i] instanceof X509KeyManager) {
                    keyManagers[i] = new KeyManagerWrapper((X509KeyManager) km[i]);
                } else if (km[i] != null) {
                    // Any other non-null kind of key manager is refused, with its class name as
                    // the message.
                    throw new KeyManagementException(km[i].getClass().getName());
                }
            }
        }
        javax.net.ssl.TrustManager[] trustManagers = null;
        if (tm != null) {
            trustManagers = new javax.net.ssl.TrustManager[tm.length];
            for (int i = 0; i < tm.length; i++) {
                if (tm[i] instanceof X509TrustManager) {
                    trustManagers[i] = new DelegatingTrustManager((X509TrustManager) tm[i]);
                } else if (tm[i] != null) {
                    throw new KeyManagementException(tm[i].getClass().getName());
                }
            }
        }
        context.init(keyManagers, trustManagers, random);
    }

    /**
     * Initializes from a key store file, a trust store file (both of the
     * default key store type, read without a password; null for the
     * provider's default) and the name of a SecureRandom algorithm.
     */
    protected void engineInit(String keyStorePath, String trustStorePath, String randomAlgorithm) throws KeyManagementException {
        try {
            javax.net.ssl.KeyManager[] keyManagers = null;
            if (keyStorePath != null) {
                javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory
                        .getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
                // Key entries are recovered with an empty password.
                kmf.init(load(keyStorePath), new char[0]);
                keyManagers = kmf.getKeyManagers();
            }
            javax.net.ssl.TrustManager[] trustManagers = null;
            if (trustStorePath != null) {
                javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory
                        .getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(load(trustStorePath));
                trustManagers = tmf.getTrustManagers();
            }
            // A null algorithm name passes null on, so the context picks its own SecureRandom.
            SecureRandom random = randomAlgorithm == null ? null : SecureRandom.getInstance(randomAlgorithm);
            context.init(keyManagers, trustManagers, random);
        } catch (GeneralSecurityException | IOException e) {
            // Every security or file error is reported as KeyManagementException, carrying over
            // only the original message.
            throw new KeyManagementException(e.getMessage());
        }
    }

    private static KeyStore load(String path) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(path)) {
            // A null password loads the store without an integrity check; try-with-resources
            // closes the file even when loading throws.
            keyStore.load(in, null);
        }
        return keyStore;
    }

    protected SSLSocketFactory engineGetSocketFactory() {
        return context.getSocketFactory();
    }

    protected SSLServerSocketFactory engineGetServerSocketFactory() {
        return context.getServerSocketFactory();
    }
}
