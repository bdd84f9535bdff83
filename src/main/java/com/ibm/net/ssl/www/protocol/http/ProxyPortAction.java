package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Reads the proxy port for the connection's protocol (http.proxyPort,
 * https.proxyPort) into port[0]; without one, the default proxy port.
 */
class ProxyPortAction implements PrivilegedAction {
    private final FallbackHttpConnection connection;
    private final int[] port;

    ProxyPortAction(FallbackHttpConnection connection, int[] port) {
        this.connection = connection;
        this.port = port;
    }

    public Object run() {
        port[0] = Integer.getInteger(connection.url.getProtocol() + ".proxyPort", FallbackHttpConnection.defaultProxyPort).intValue();
        return null;
    }
}
