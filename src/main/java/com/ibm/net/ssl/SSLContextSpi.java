/*
 * Declares the engine methods of an SSL context. It is initialised from manager arrays and a
 * random source, or from store paths and a random algorithm name, and then supplies client and
 * server socket factories.
 */
package com.ibm.net.ssl;

import java.security.KeyManagementException;
import java.security.SecureRandom;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Service provider interface of {@link SSLContext}.
 */
public abstract class SSLContextSpi {
    protected abstract void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException;

    protected abstract void engineInit(String keyStorePath, String trustStorePath, String randomAlgorithm) throws KeyManagementException;

    protected abstract SSLSocketFactory engineGetSocketFactory();

    protected abstract SSLServerSocketFactory engineGetServerSocketFactory();
}
