package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * The part of the default user agent that names the runtime: its version.
 */
class GetDefaultAgent implements PrivilegedAction {
    public Object run() {
        return System.getProperty("java.version");
    }
}
