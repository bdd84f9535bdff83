/*
 * Declares what a trust manager factory engine supplies: initialization from a key store, then the
 * trust managers.
 */
package com.ibm.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;

/**
 * Service provider interface of {@link TrustManagerFactory}.
 */
public abstract class TrustManagerFactorySpi {
    protected abstract void engineInit(KeyStore keyStore) throws KeyStoreException;

    protected abstract TrustManager[] engineGetTrustManagers();
}
