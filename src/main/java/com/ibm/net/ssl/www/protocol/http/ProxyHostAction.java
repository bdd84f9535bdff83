package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Reads the proxy host for the connection's protocol (http.proxyHost, https.proxyHost).
 */
class ProxyHostAction implements PrivilegedAction {
    private final FallbackHttpConnection connection;

    ProxyHostAction(FallbackHttpConnection connection) {
        this.connection = connection;
    }

    public Object run() {
        return System.getProperty(connection.url.getProtocol() + ".proxyHost");
    }
}
