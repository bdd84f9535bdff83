package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Reads whether connections are kept alive (the platform's http.keepAlive).
 */
class HttpProxyPropertyAction implements PrivilegedAction {
    public Object run() {
        return System.getProperty("http.keepAlive");
    }
}
