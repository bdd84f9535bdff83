package com.ibm.net.ssl.www.protocol.http;

import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Basic authentication: user and password, sent encoded with each request.
 * The credentials come as a PasswordAuthentication, or already encoded (as
 * an AuthHandler gives them).
 */
public class BasicAuthScheme extends AuthScheme {
    private final String encoded;

    public BasicAuthScheme(boolean proxy, String host, int port, String realm, PasswordAuthentication credentials) {
        this(proxy, host, port, realm, encode(credentials));
    }

    public BasicAuthScheme(boolean proxy, String host, int port, String realm, String encoded) {
        super(proxy, host, port, realm, null);
        this.encoded = encoded;
    }

    public BasicAuthScheme(boolean proxy, URL url, String realm, PasswordAuthentication credentials) {
        this(proxy, url, realm, encode(credentials));
    }

    public BasicAuthScheme(boolean proxy, URL url, String realm, String encoded) {
        super(proxy, url.getHost(), portOf(url), realm, normalizePath(url.getPath()));
        this.encoded = encoded;
    }

    private static String encode(PasswordAuthentication credentials) {
        String pair = credentials.getUserName() + ":" + new String(credentials.getPassword());
        return Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.ISO_8859_1));
    }

    char type() {
        return BASIC;
    }

    public boolean isPreemptive() {
        return true;
    }

    public String buildHeaderValue(URL url, String method) {
        return "Basic " + encoded;
    }

    // a new Basic challenge after these credentials were sent means they were refused
    public boolean accepts(String challenge) {
        return false;
    }

    public boolean bind(SslHttpConnection connection, AuthChallengeParser challenge) {
        return encoded != null;
    }

    // Basic authentication has the server prove nothing: there is nothing to check
    public void verify(String header, String method, URL url) {
    }
}
