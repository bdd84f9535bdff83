/*
 * Adapts this package's key manager factory engine to a javax.net.ssl.KeyManagerFactory from a
 * chosen provider. Both init forms pass straight through, and the managers it yields come back as
 * this package's type.
 */
package com.ibm.net.ssl;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;

/**
 * KeyManagerFactorySpi of this package over a provider's javax.net.ssl
 * KeyManagerFactory.
 */
final class SslProviderEngine extends KeyManagerFactorySpi {
    private final javax.net.ssl.KeyManagerFactory factory;

    SslProviderEngine(String algorithm, Provider provider) throws NoSuchAlgorithmException {
        // Throws NoSuchAlgorithmException when the provider has no KeyManagerFactory of this
        // algorithm.
        factory = javax.net.ssl.KeyManagerFactory.getInstance(algorithm, provider);
    }

    protected void engineInit(KeyStore keyStore, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        factory.init(keyStore, password);
    }

    protected void engineInit(KeyManagerFactoryParametersSpec spec) throws InvalidAlgorithmParameterException {
        factory.init(spec);
    }

    protected KeyManager[] engineGetKeyManagers() {
        // Only X509KeyManager results are kept, each wrapped in KeyManagerAdapter; others are
        // dropped, so the array can be shorter than the factory's, even empty.
        javax.net.ssl.KeyManager[] managers = factory.getKeyManagers();
        java.util.List<KeyManager> list = new java.util.ArrayList<KeyManager>();
        for (int i = 0; i < managers.length; i++) {
            if (managers[i] instanceof javax.net.ssl.X509KeyManager) {
                list.add(new KeyManagerAdapter((javax.net.ssl.X509KeyManager) managers[i]));
            }
        }
        return list.toArray(new KeyManager[list.size()]);
    }
}
