/*
 * Identifies an accepted connection by its partner's host and port so it can serve as a map key:
 * equals and hashCode both depend on the two values, so two keys match only when the host strings
 * are equal and the ports are the same.
 */
package com.ibm.rmi.channel.giop;

/** The key an accepted connection is kept under in the connection table: the partner's address. */
public class ServerConnectionKey {
    private final String host;
    private final int port;

    public ServerConnectionKey(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getRemoteHost() {
        return host;
    }

    public int getRemotePort() {
        return port;
    }

    public boolean equals(Object o) {
        return o instanceof ServerConnectionKey && ((ServerConnectionKey) o).port == port
               && ((ServerConnectionKey) o).host.equals(host);
    }

    public int hashCode() {
        return host.hashCode() * 31 + port;
    }

    public String toString() {
        return "ServerConnectionKey[" + host + ":" + port + "]";
    }
}
