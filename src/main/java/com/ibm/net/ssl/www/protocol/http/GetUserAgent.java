package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Reads the user agent set for the process (the platform's http.agent).
 */
class GetUserAgent implements PrivilegedAction {
    public Object run() {
        return System.getProperty("http.agent");
    }
}
