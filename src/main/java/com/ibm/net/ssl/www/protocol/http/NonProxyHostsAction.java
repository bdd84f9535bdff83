package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Reads the hosts reached without a proxy (the platform's http.nonProxyHosts).
 */
class NonProxyHostsAction implements PrivilegedAction {
    NonProxyHostsAction(FallbackHttpConnection connection) {
    }

    public Object run() {
        return System.getProperty("http.nonProxyHosts");
    }
}
