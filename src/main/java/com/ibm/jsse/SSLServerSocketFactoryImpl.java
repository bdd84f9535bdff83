/*
 * Builds SSL server sockets and hands this factory's one engine to each of them. The cipher-suite
 * queries are answered by that same engine. The no-argument constructor takes
 * JsseSslEngine.getDefault(), and the package constructor accepts any engine.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Makes the SSL server sockets of one engine configuration; made with no
 * argument (as the security property ssl.ServerSocketFactory.provider does)
 * it uses the default configuration.
 */
public final class SSLServerSocketFactoryImpl extends SSLServerSocketFactory {
    /**
     * Backlog for createServerSocket(port), which has no backlog argument; the other overloads
     * pass the caller's backlog through unchanged.
     */
    private static final int BACKLOG = 50;

    private final JsseSslEngine engine;

    public SSLServerSocketFactoryImpl() {
        this(JsseSslEngine.getDefault());
    }

    SSLServerSocketFactoryImpl(JsseSslEngine engine) {
        this.engine = engine;
    }

    /**
     * Defaults are the engine's enabled suites, while getSupportedCipherSuites reports every suite
     * the engine lists.
     */
    public String[] getDefaultCipherSuites() {
        return engine.getEnabledCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return engine.getCipherSuites();
    }

    public ServerSocket createServerSocket(int port) throws IOException {
        return new SSLServerSocketImpl(port, BACKLOG, engine);
    }

    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        return new SSLServerSocketImpl(port, backlog, engine);
    }

    public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
        return new SSLServerSocketImpl(port, backlog, address, engine);
    }
}
