package com.ibm.net.ssl.www.protocol.http;

/**
 * The host and port a connection goes through (a proxy; null host for none),
 * and the protocol's default server port.
 */
public class ServerEndpoint {
    public final String host;
    public final int port;

    public ServerEndpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public int getDefaultPort() {
        return FallbackHttpConnection.DEFAULT_PORT;
    }
}
