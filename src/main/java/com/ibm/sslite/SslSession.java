/*
 * Wraps a platform TLS session so the engine can attach its own session object to it, and keeps
 * the session cache sizes for every registered TLS context. of() binds one SslSession to a TLS
 * session as a session value, so a resumed TLS session yields the same object along with the
 * configuration of the connection that first wrapped it. register() runs as each context is
 * created, and setSessionCacheSize() reaches all contexts still alive. Validity combines the TLS
 * session's own state with that configuration's session timeout.
 */
package com.ibm.sslite;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/**
 * A session negotiated by the engine (over the platform's TLS session); a
 * resumed session is the same SslSession object. The session caches are
 * numbered 0 (client) and 1 (server).
 */
public class SslSession {
    // each TLS session holds its SslSession as a value under this name
    private static final String KEY = SslSession.class.getName();
    /**
     * Contexts are held weakly, so a context no longer referenced elsewhere drops out of the set
     * and out of later cache-size updates.
     */
    private static final Set<SSLContext> contexts = Collections.newSetFromMap(new WeakHashMap<SSLContext, Boolean>());
    /**
     * Indexed by cache number (0 client, 1 server); -1 means no size has been set, so new contexts
     * keep the platform's size.
     */
    private static final int[] cacheSizes = { -1, -1 };

    private final SSLSession tls;
    private final SslConfig config;

    private SslSession(SSLSession tls, SslConfig config) {
        this.tls = tls;
        this.config = config;
    }

    /**
     * True once of() has bound an SslSession to this TLS session.
     */
    static boolean known(SSLSession tls) {
        return tls.getValue(KEY) != null;
    }

    static SslSession of(SSLSession tls, SslConfig config) {
        // Locking the TLS session makes the lookup and the putValue one step, so two connections
        // finishing on the same session share one SslSession.
        synchronized (tls) {
            SslSession session = (SslSession) tls.getValue(KEY);
            if (session == null) {
                session = new SslSession(tls, config);
                tls.putValue(KEY, session);
            }
            return session;
        }
    }

    public String getCipherSuite() {
        return tls.getCipherSuite();
    }

    public String getProtocol() {
        return tls.getProtocol();
    }

    public byte[] getSessionId() {
        return tls.getId();
    }

    public long getCreationTime() {
        return tls.getCreationTime();
    }

    public long getLastAccessedTime() {
        return tls.getLastAccessedTime();
    }

    public String getPeerHost() {
        return tls.getPeerHost();
    }

    public int getPeerPort() {
        return tls.getPeerPort();
    }

    public int getPacketBufferSize() {
        return tls.getPacketBufferSize();
    }

    public int getApplicationBufferSize() {
        return tls.getApplicationBufferSize();
    }

    /** Valid until invalidated or older than its configuration's session timeout. */
    public boolean isValid() {
        // Seconds become milliseconds: the default 86400 gives 86,400,000 ms. A timeout of 0 means
        // no age limit.
        long timeout = config.getParameter(SslConfig.SESSION_TIMEOUT) * 1000L;
        return tls.isValid() && (timeout == 0 || System.currentTimeMillis() - tls.getCreationTime() < timeout);
    }

    public void invalidate() {
        tls.invalidate();
    }

    /** The peer's chain, first its own certificate; null if the peer sent none. */
    public CertificateEntry getPeerCertificates() {
        try {
            // The platform throws SSLPeerUnverifiedException for a peer that did not authenticate,
            // and that is reported as null.
            return CertificateEntry.of(tls.getPeerCertificates());
        } catch (SSLPeerUnverifiedException | CertificateEncodingException e) {
            return null;
        }
    }

    /** The chain sent to the peer; null if none was sent. */
    public CertificateEntry getLocalCertificates() {
        try {
            // With no local certificates the platform gives null, and CertificateEntry.of turns a
            // null array into a null entry.
            return CertificateEntry.of(tls.getLocalCertificates());
        } catch (CertificateEncodingException e) {
            return null;
        }
    }

    static synchronized void register(SSLContext context) {
        contexts.add(context);
        if (cacheSizes[0] >= 0) {
            context.getClientSessionContext().setSessionCacheSize(cacheSizes[0]);
        }
        if (cacheSizes[1] >= 0) {
            context.getServerSessionContext().setSessionCacheSize(cacheSizes[1]);
        }
    }

    private static SSLSessionContext cacheOf(SSLContext context, int cache) {
        return cache == 0 ? context.getClientSessionContext() : context.getServerSessionContext();
    }

    public static synchronized void setSessionCacheSize(int cache, int size) {
        // A cache number other than 0 or 1 fails here with ArrayIndexOutOfBoundsException before
        // any context is touched.
        cacheSizes[cache] = size;
        for (SSLContext context : contexts) {
            cacheOf(context, cache).setSessionCacheSize(size);
        }
    }

    public static synchronized int getSessionCacheSize(int cache) {
        if (cacheSizes[cache] >= 0) {
            return cacheSizes[cache];
        }
        // With no size set, the answer comes from the platform's default context, not from any
        // configuration's context.
        try {
            return cacheOf(SSLContext.getDefault(), cache).getSessionCacheSize();
        } catch (NoSuchAlgorithmException e) {
            throw new SSLLiteStatusException(SSLLiteStatusException.REASON_23);
        }
    }
}
