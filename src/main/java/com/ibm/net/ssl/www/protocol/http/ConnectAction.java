package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedExceptionAction;

/**
 * Connects the connection's socket straight to the host (a proxy, for plain HTTP).
 */
class ConnectAction implements PrivilegedExceptionAction {
    private final FallbackHttpConnection connection;
    private final String host;
    private final int port;

    ConnectAction(FallbackHttpConnection connection, String host, int port) {
        this.connection = connection;
        this.host = host;
        this.port = port;
    }

    public Object run() throws Exception {
        FallbackHttpConnection.connectDirectTo(connection, host, port);
        return null;
    }
}
