package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Credentials for a server (a realm and the paths under a directory) or for
 * a proxy, in one authentication scheme. Finished schemes are kept, so that
 * later requests can send them without being asked first.
 */
public abstract class AuthScheme implements Cloneable {
    static final char BASIC = 'B';
    static final char DIGEST = 'D';

    private static final List<AuthScheme> cache = new ArrayList<AuthScheme>();

    final boolean proxy;
    final String host;
    final int port;
    String realm;
    /** The directory (ending in '/') whose paths this server scheme covers; null for a proxy. */
    String path;

    AuthScheme(boolean proxy, String host, int port, String realm, String path) {
        this.proxy = proxy;
        this.host = host == null ? null : host.toLowerCase();
        this.port = port;
        this.realm = realm;
        this.path = path;
    }

    static int portOf(URL url) {
        return url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
    }

    /** The directory part of a path, ending in '/'. */
    public static String normalizePath(String path) {
        if (path == null || path.length() == 0) {
            return "/";
        }
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    private boolean serves(boolean proxy, String host, int port) {
        return this.proxy == proxy && this.host.equalsIgnoreCase(host) && this.port == port;
    }

    /** A kept server scheme whose directory holds the URL's path. */
    public static synchronized AuthScheme find(URL url) {
        String path = url.getPath().length() == 0 ? "/" : url.getPath();
        for (AuthScheme s : cache) {
            if (s.serves(false, url.getHost(), portOf(url)) && path.startsWith(s.path)) {
                return s;
            }
        }
        return null;
    }

    /** A kept scheme for the proxy. */
    public static synchronized AuthScheme find(String host, int port) {
        for (AuthScheme s : cache) {
            if (s.serves(true, host, port)) {
                return s;
            }
        }
        return null;
    }

    /** A kept scheme of the given kind for the proxy's realm. */
    public static AuthScheme find(String host, int port, String realm, char scheme) {
        return find(true, host, port, realm, scheme);
    }

    /** A kept scheme of the given kind for the server's realm. */
    public static AuthScheme find(URL url, String realm, char scheme) {
        return find(false, url.getHost(), portOf(url), realm, scheme);
    }

    private static synchronized AuthScheme find(boolean proxy, String host, int port, String realm, char scheme) {
        for (AuthScheme s : cache) {
            if (s.serves(proxy, host, port) && s.type() == scheme && (realm == null || realm.equals(s.realm))) {
                return s;
            }
        }
        return null;
    }

    abstract char type();

    /** Whether it may be sent before the server asks for it. */
    public abstract boolean isPreemptive();

    public String headerName() {
        return proxy ? "Proxy-Authorization" : "Authorization";
    }

    public abstract String buildHeaderValue(URL url, String method);

    /** Whether a new challenge can be answered with these same credentials. */
    public abstract boolean accepts(String challenge);

    /** Takes the parameters of the challenge; false if this scheme cannot answer it. */
    public abstract boolean bind(SslHttpConnection connection, AuthChallengeParser challenge);

    /** Checks the server's (or proxy's) proof of its own identity in the response header given. */
    public abstract void verify(String header, String method, URL url) throws IOException;

    /** Forgets the kept scheme. */
    public void reset() {
        synchronized (AuthScheme.class) {
            cache.remove(this);
        }
    }

    /** Keeps the scheme, in place of one kept for the same server, realm and directory. */
    public void finish() {
        synchronized (AuthScheme.class) {
            for (int i = cache.size() - 1; i >= 0; i--) {
                AuthScheme s = cache.get(i);
                if (s == this || s.serves(proxy, host, port) && s.type() == type()
                        && (realm == null ? s.realm == null : realm.equals(s.realm))
                        && (path == null ? s.path == null : path.equals(s.path))) {
                    cache.remove(i);
                }
            }
            cache.add(this);
        }
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.getMessage());
        }
    }
}
