package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * The proxy host to use where no property names one: the connection class's default proxy.
 */
class ProxyHostFallbackAction implements PrivilegedAction {
    ProxyHostFallbackAction(FallbackHttpConnection connection) {
    }

    public Object run() {
        return FallbackHttpConnection.defaultProxy;
    }
}
