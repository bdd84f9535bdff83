package com.ibm.jsse;

import java.security.KeyManagementException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * SSLContext SPI of this provider: one engine configuration per context, set
 * up from the key and trust managers, and the socket factories and session
 * caches over it. Connections are sockets only; there is no SSLEngine.
 */
public abstract class SSLContextImpl extends SSLContextSpi {
    private final JsseSslEngine engine;

    SSLContextImpl(int profile) {
        engine = new JsseSslEngine(profile);
    }

    protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws KeyManagementException {
        engine.initialize(km, tm, random);
    }

    protected SSLSocketFactory engineGetSocketFactory() {
        return new SSLSocketFactoryImpl(engine);
    }

    protected SSLServerSocketFactory engineGetServerSocketFactory() {
        return new SSLServerSocketFactoryImpl(engine);
    }

    protected SSLSessionContext engineGetClientSessionContext() {
        return engine.primarySession;
    }

    protected SSLSessionContext engineGetServerSessionContext() {
        return engine.secondarySession;
    }

    protected SSLEngine engineCreateSSLEngine() {
        throw new UnsupportedOperationException("this provider makes SSL sockets only");
    }

    protected SSLEngine engineCreateSSLEngine(String host, int port) {
        throw new UnsupportedOperationException("this provider makes SSL sockets only");
    }
}
