package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedExceptionAction;

/**
 * Connects the connection to the host through its own connect, which a
 * secure connection overrides with its socket making.
 */
class ConnectSecureAction implements PrivilegedExceptionAction {
    private final FallbackHttpConnection connection;
    private final String host;
    private final int port;

    ConnectSecureAction(FallbackHttpConnection connection, String host, int port) {
        this.connection = connection;
        this.host = host;
        this.port = port;
    }

    public Object run() throws Exception {
        connection.connect(host, port);
        return null;
    }
}
