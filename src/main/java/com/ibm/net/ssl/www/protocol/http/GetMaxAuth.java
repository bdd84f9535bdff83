package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * The most requests one connection makes for redirects and authentication
 * (the platform's http.maxRedirects, 20 by default).
 */
class GetMaxAuth implements PrivilegedAction {
    public Object run() {
        return Integer.getInteger("http.maxRedirects", 20);
    }
}
