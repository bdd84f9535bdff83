/*
 * Opens https: URLs as HttpsURLConnectionImpl objects and uses 443 when a URL names no port.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The https: URL handler (for java.protocol.handler.pkgs=com.ibm.net.ssl.www.protocol).
 */
public class Handler extends URLStreamHandler {
    protected int getDefaultPort() {
        return 443;
    }

    /**
     * A new connection object is made for each call.
     */
    protected URLConnection openConnection(URL url) throws IOException {
        return new HttpsURLConnectionImpl(url);
    }
}
