package com.ibm.net.ssl.www.protocol.http;

import java.security.PrivilegedAction;

/**
 * Whether a proxy's proof of identity in its responses is checked (the
 * platform's http.auth.digest.validateProxy).
 */
class GetProxyAuthCacheFlag implements PrivilegedAction {
    public Object run() {
        return Boolean.valueOf(Boolean.getBoolean("http.auth.digest.validateProxy"));
    }
}
