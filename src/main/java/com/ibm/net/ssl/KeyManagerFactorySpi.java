/*
 * Declares the engine methods of a key manager factory. An implementation is initialised either
 * from a key store and password or from a parameters spec, and then hands out the key managers it
 * built.
 */
package com.ibm.net.ssl;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

/**
 * Service provider interface of {@link KeyManagerFactory}.
 */
public abstract class KeyManagerFactorySpi {
    protected abstract void engineInit(KeyStore keyStore, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException;

    protected abstract void engineInit(KeyManagerFactoryParametersSpec spec) throws InvalidAlgorithmParameterException;

    protected abstract KeyManager[] engineGetKeyManagers();
}
