/*
 * Wraps one call to Authenticator.requestPasswordAuthentication so it can run as a privileged
 * action. The six values fixed at construction are passed on unchanged. The result comes back as
 * an Object and is either a PasswordAuthentication or null.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.net.Authenticator;
import java.net.InetAddress;
import java.security.PrivilegedAction;

/**
 * Asks the installed java.net.Authenticator for a user name and password.
 */
class PasswordAuthRequest implements PrivilegedAction {
    /**
     * The fields are final, so one request object always asks the same question however often run
     * is called.
     */
    private final String host;
    private final InetAddress address;
    private final int port;
    private final String protocol;
    private final String prompt;
    private final String scheme;

    PasswordAuthRequest(String host, InetAddress address, int port, String protocol, String prompt, String scheme) {
        this.host = host;
        this.address = address;
        this.port = port;
        this.protocol = protocol;
        this.prompt = prompt;
        this.scheme = scheme;
    }

    public Object run() {
        return Authenticator.requestPasswordAuthentication(host, address, port, protocol, prompt, scheme);
    }
}
