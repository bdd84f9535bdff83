/*
 * Builds client SSL sockets, each constructed with this factory's one engine, for an unconnected
 * socket, a layer over an existing socket, a host name or an address, and optionally a local
 * binding. The cipher-suite queries are answered by that same engine. The no-argument constructor
 * uses JsseSslEngine.getDefault().
 */
package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Makes the SSL sockets of one engine configuration; made with no argument
 * (as the security property ssl.SocketFactory.provider does) it uses the
 * default configuration.
 */
public final class SSLSocketFactoryImpl extends SSLSocketFactory {
    private final JsseSslEngine engine;

    public SSLSocketFactoryImpl() {
        this(JsseSslEngine.getDefault());
    }

    /**
     * Package-private, so only code in this package can give the factory an engine other than the
     * default.
     */
    SSLSocketFactoryImpl(JsseSslEngine engine) {
        this.engine = engine;
    }

    public String[] getDefaultCipherSuites() {
        return engine.getEnabledCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return engine.getCipherSuites();
    }

    public Socket createSocket() {
        return new SSLSocketImpl(engine);
    }

    /**
     * Layers over a socket that already exists; host, port and autoClose go to SSLSocketImpl
     * unchanged.
     */
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return new SSLSocketImpl(socket, host, port, engine, autoClose);
    }

    public Socket createSocket(String host, int port) throws IOException {
        return new SSLSocketImpl(host, port, engine);
    }

    /**
     * The overloads with a local address and port pass that binding to SSLSocketImpl together with
     * the remote target.
     */
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return new SSLSocketImpl(host, port, localAddress, localPort, engine);
    }

    public Socket createSocket(InetAddress address, int port) throws IOException {
        return new SSLSocketImpl(address, port, engine);
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return new SSLSocketImpl(address, port, localAddress, localPort, engine);
    }
}
