/*
 * Opens http: URLs as SslHttpConnection objects and takes the default port from the
 * FallbackHttpConnection constant.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The http: URL handler (for java.protocol.handler.pkgs=com.ibm.net.ssl.www.protocol).
 */
public class Handler extends URLStreamHandler {
    protected int getDefaultPort() {
        return FallbackHttpConnection.DEFAULT_PORT;
    }

    /**
     * Each call returns a new connection object, so no two URLs share one.
     */
    protected URLConnection openConnection(URL url) throws IOException {
        return new SslHttpConnection(url, null, -1);
    }
}
