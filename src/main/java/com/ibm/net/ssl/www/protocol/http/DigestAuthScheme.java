/*
 * Answers Digest challenges for one server realm and directory or for one proxy, with the nonce,
 * opaque, qop and algorithm held in a shared AuthSessionState. bind checks a challenge and stores
 * its parameters. buildHeaderValue then computes each request's digest with a fresh client nonce
 * and the next nonce count. verify checks the server's rspauth against those same values, so it
 * must follow the request it refers to.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Digest authentication (RFC 2617, MD5 and MD5-sess, with or without
 * qop=auth): each request carries a digest over the credentials, the
 * server's nonce and the request; the server may prove itself in turn
 * (rspauth).
 */
public class DigestAuthScheme extends AuthScheme {
    private static final SecureRandom random = new SecureRandom();

    private final String scheme;
    PasswordAuthentication credentials;
    AuthSessionState session;
    // of the last request: what the server's proof refers to
    private String cnonce;
    private String nc;

    public DigestAuthScheme(boolean proxy, String host, int port, String realm, String scheme,
            PasswordAuthentication credentials, AuthSessionState session) {
        super(proxy, host, port, realm, null);
        this.scheme = scheme;
        this.credentials = credentials;
        this.session = session;
    }

    public DigestAuthScheme(boolean proxy, URL url, String realm, String scheme,
            PasswordAuthentication credentials, AuthSessionState session) {
        super(proxy, url.getHost(), portOf(url), realm, normalizePath(url.getPath()));
        this.scheme = scheme;
        this.credentials = credentials;
        this.session = session;
    }

    char type() {
        return DIGEST;
    }

    public boolean isPreemptive() {
        // Preemptive sending needs a nonce, so this becomes true only once a challenge or a
        // nextnonce has supplied one.
        return session.nonce != null;
    }

    public boolean bind(SslHttpConnection connection, AuthChallengeParser challenge) {
        String algorithm = challenge.getParam("algorithm");
        // An algorithm that is named but is neither MD5 nor MD5-sess, in any letter case, cannot
        // be answered.
        if (algorithm != null && !algorithm.equalsIgnoreCase("MD5") && !algorithm.equalsIgnoreCase("MD5-sess")) {
            return false;
        }
        String qop = challenge.getParam("qop");
        // The qop list must hold auth as a whole entry: auth-int, auth becomes ,auth-int,auth, and
        // matches, while auth-int alone does not.
        if (qop != null && !(", " + qop.toLowerCase() + ",").replace(" ", "").contains(",auth,")) {
            return false;
        }
        if (challenge.getParam("nonce") == null) {
            return false;
        }
        // The four fields are set together under the session's lock; a changed nonce restarts its
        // count at zero.
        synchronized (session) {
            session.setNonce(challenge.getParam("nonce"));
            session.opaque = challenge.getParam("opaque");
            session.qop = qop == null ? null : "auth";
            session.algorithm = algorithm == null ? "MD5" : algorithm;
        }
        return true;
    }

    // a stale nonce is renewed; anything else refuses the credentials
    public boolean accepts(String challenge) {
        AuthChallengeParser p = new AuthChallengeParser(challenge);
        // Only stale=true with a nonce keeps these credentials; a new nonce restarts the count.
        if (!"true".equalsIgnoreCase(p.getParam("stale")) || p.getParam("nonce") == null) {
            return false;
        }
        session.setNonce(p.getParam("nonce"));
        return true;
    }

    private String uri(URL url) {
        if (proxy && url.getProtocol().equals("https")) {
            // A proxy asked to tunnel HTTPS is given host:port as the uri, as in a CONNECT
            // request.
            return url.getHost() + ":" + portOf(url);
        }
        String file = url.getFile();
        return file.length() == 0 ? "/" : file;
    }

    private String ha1() {
        String ha1 = md5(credentials.getUserName() + ":" + realm + ":" + new String(credentials.getPassword()));
        // With MD5-sess the hash of user:realm:password is hashed again with the nonce and this
        // request's cnonce.
        return session.algorithm.equalsIgnoreCase("MD5-sess") ? md5(ha1 + ":" + session.nonce + ":" + cnonce) : ha1;
    }

    private String response(String ha2) {
        if (session.qop == null) {
            return md5(ha1() + ":" + session.nonce + ":" + ha2);
        }
        // With qop the digest also covers nc, cnonce and qop; without it, only HA1, the nonce and
        // HA2.
        return md5(ha1() + ":" + session.nonce + ":" + nc + ":" + cnonce + ":" + session.qop + ":" + ha2);
    }

    public synchronized String buildHeaderValue(URL url, String method) {
        // Eight random bytes give a 16-hex-digit cnonce; the count is written as eight hex digits,
        // so the first use of a nonce sends nc=00000001.
        byte[] b = new byte[8];
        random.nextBytes(b);
        cnonce = hex(b);
        nc = String.format("%08x", Integer.valueOf(session.nextCount()));
        String uri = uri(url);
        StringBuffer h = new StringBuffer(scheme == null ? "Digest" : scheme);
        h.append(" username=\"").append(credentials.getUserName()).append('"');
        h.append(", realm=\"").append(realm).append('"');
        h.append(", nonce=\"").append(session.nonce).append('"');
        h.append(", uri=\"").append(uri).append('"');
        h.append(", response=\"").append(response(md5(method + ":" + uri))).append('"');
        h.append(", algorithm=").append(session.algorithm);
        if (session.opaque != null) {
            h.append(", opaque=\"").append(session.opaque).append('"');
        }
        if (session.qop != null) {
            h.append(", qop=").append(session.qop).append(", nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"');
        }
        return h.toString();
    }

    public synchronized void verify(String header, String method, URL url) throws IOException {
        if (header == null) {
            throw new IOException("no authentication information from " + (proxy ? "the proxy" : "the server"));
        }
        AuthChallengeParser info = new AuthChallengeParser(header);
        String rspauth = info.getParam("rspauth");
        // The expected rspauth uses an empty method in HA2, together with the cnonce and nc of the
        // last built header.
        if (rspauth == null || !rspauth.equalsIgnoreCase(response(md5(":" + uri(url))))) {
            throw new IOException("the response digest of " + (proxy ? "the proxy" : "the server") + " does not match");
        }
        // A missing nextnonce leaves the current nonce and its count as they are.
        session.setNonce(info.getParam("nextnonce"));
    }

    private static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1)));
        } catch (NoSuchAlgorithmException e) {
            throw new InternalError(e.getMessage());
        }
    }

    private static String hex(byte[] b) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // Each byte becomes two lowercase hex digits, high nibble first: 0x3F gives 3f.
            s.append(Character.forDigit((b[i] >> 4) & 0xf, 16)).append(Character.forDigit(b[i] & 0xf, 16));
        }
        return s.toString();
    }
}
