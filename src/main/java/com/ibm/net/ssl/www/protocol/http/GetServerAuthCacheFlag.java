package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Whether a server's proof of identity in its responses is checked (the
 * platform's http.auth.digest.validateServer).
 */
class GetServerAuthCacheFlag implements PrivilegedAction {
    public Object run() {
        return Boolean.valueOf(Boolean.getBoolean("http.auth.digest.validateServer"));
    }
}
