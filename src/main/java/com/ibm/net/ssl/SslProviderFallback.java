/*
 * Adapts this package's trust manager factory engine to a javax.net.ssl.TrustManagerFactory from a
 * chosen provider, passing init straight through.
 */
package com.ibm.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

/**
 * TrustManagerFactorySpi of this package over a provider's javax.net.ssl
 * TrustManagerFactory.
 */
final class SslProviderFallback extends TrustManagerFactorySpi {
    private final javax.net.ssl.TrustManagerFactory factory;

    SslProviderFallback(String algorithm, Provider provider) throws NoSuchAlgorithmException {
        // Throws NoSuchAlgorithmException when the provider lacks this algorithm.
        factory = javax.net.ssl.TrustManagerFactory.getInstance(algorithm, provider);
    }

    protected void engineInit(KeyStore keyStore) throws KeyStoreException {
        factory.init(keyStore);
    }

    protected TrustManager[] engineGetTrustManagers() {
        // Keeps only X509TrustManager results, each wrapped in LenientTrustManager; any other kind
        // is left out, so the returned array may be empty.
        javax.net.ssl.TrustManager[] managers = factory.getTrustManagers();
        java.util.List<TrustManager> list = new java.util.ArrayList<TrustManager>();
        for (int i = 0; i < managers.length; i++) {
            if (managers[i] instanceof javax.net.ssl.X509TrustManager) {
                list.add(new LenientTrustManager((javax.net.ssl.X509TrustManager) managers[i]));
            }
        }
        return list.toArray(new TrustManager[list.size()]);
    }
}
