/*
 * Identifies a TCP connection by host name and port, for use as a lookup key. Host names compare
 * without regard to case, so Server:900 equals server:900. A null host equals only another null
 * host.
 */
package com.ibm.rmi.transport;

import com.ibm.CORBA.transport.ConnectionKey;

/** The connection key of the TCP transport: host name and port. */
public class ConnectionKeyImpl implements ConnectionKey {
    private final String host;
    private final int port;

    public ConnectionKeyImpl(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ConnectionKeyImpl))
            return false;
        ConnectionKeyImpl k = (ConnectionKeyImpl) o;
        return port == k.port && (host == null ? k.host == null : host.equalsIgnoreCase(k.host));
    }

    public int hashCode() {
        // Lowercasing the host keeps the hash consistent with the case-insensitive equals. A null
        // host contributes 0, so its hash is just the port.
        return (host == null ? 0 : host.toLowerCase().hashCode()) * 31 + port;
    }

    public String toString() {
        return host + ":" + port;
    }
}
