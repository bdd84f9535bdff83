/*
 * Resolves a proxy host name to its address as a privileged action.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.net.InetAddress;
import java.security.PrivilegedExceptionAction;

/**
 * Looks up the address of a proxy.
 */
class ProxyAddressLookup implements PrivilegedExceptionAction {
    private final String host;

    ProxyAddressLookup(SslHttpConnection connection, String host) {
        this.host = host;
    }

    /**
     * A name that does not resolve makes getByName throw UnknownHostException, and that checked
     * exception leaves run.
     */
    public Object run() throws Exception {
        return InetAddress.getByName(host);
    }
}
