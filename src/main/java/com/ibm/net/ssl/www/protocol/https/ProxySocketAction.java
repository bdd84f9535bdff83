package com.ibm.net.ssl.www.protocol.https;

import java.net.Socket;
import java.security.PrivilegedExceptionAction;

/**
 * Opens the plain socket to the connection's proxy, through which the
 * secure connection is tunnelled.
 */
class ProxySocketAction implements PrivilegedExceptionAction {
    private final HttpsConnectionImpl connection;

    ProxySocketAction(HttpsConnectionImpl connection) {
        this.connection = connection;
    }

    public Object run() throws Exception {
        return new Socket(HttpsConnectionImpl.getProxyHostField(connection), HttpsConnectionImpl.getProxyPortField(connection));
    }
}
