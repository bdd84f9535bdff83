package com.ibm.net.ssl.www.protocol.https;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import com.ibm.net.ssl.www.protocol.http.SslHttpConnection;

/**
 * The HTTP protocol work of an HTTPS connection: the HTTP connection with
 * its transport made secure (HttpsConnectionImpl over the owner's socket
 * factory), through a proxy by a CONNECT tunnel.
 */
final class HttpsDelegate extends SslHttpConnection {
    private final HttpsURLConnectionImpl owner;
    // the last secure transport, kept for its session after the response is read
    private HttpsConnectionImpl secure;

    HttpsDelegate(URL url, HttpsURLConnectionImpl owner) throws IOException {
        super(url, null, -1);
        this.owner = owner;
    }

    private SSLSocketFactory factory() {
        return owner.getSSLSocketFactory();
    }

    // the platform's host name verifier: asked where the certificate's names do not match
    private static HostnameVerifier verifier() {
        return javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier();
    }

    protected void connectInternal() throws IOException {
        if (connected) {
            return;
        }
        transport = secure = (HttpsConnectionImpl) HttpsConnectionImpl.getConnection(factory(), url, verifier());
        if (transport.isProxied()) {
            connected = true;
            establishTunnel();
        }
        transport.ensureConnected();
        requestWriter = (PrintStream) transport.getOutputStream();
        connected = true;
    }

    protected void createTransport(URL url, boolean reuse) throws IOException {
        transport = secure = (HttpsConnectionImpl) HttpsConnectionImpl.getConnection(factory(), url, verifier(), reuse);
        transport.ensureConnected();
    }

    // a socket to the proxy: the tunnel through it is set up before it is made secure
    protected void openSocket(URL url, String host, int port, boolean reuse) throws IOException {
        transport = secure = (HttpsConnectionImpl) HttpsConnectionImpl.getConnection(factory(), url, verifier(), host, port, reuse);
    }

    protected void connectViaProxy(URL url, String proxyHost, int proxyPort) throws IOException {
        openSocket(url, proxyHost, proxyPort, false);
        connected = true;
        establishTunnel();
        transport.ensureConnected();
    }

    HttpsConnectionImpl secureTransport() {
        if (secure == null) {
            throw new IllegalStateException("not connected");
        }
        return secure;
    }
}
