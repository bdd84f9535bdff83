/*
 * Exposes one engine session through the standard SSLSession interface. Identity, times, cipher
 * and peer data are read from the SslSession on each call, while the application values and the
 * last-access time are kept here. Sessions are chained through next inside the SessionCache that
 * invalidate asks to drop this one, and JsseSslEngine converts the engine's certificates into the
 * java.security and javax.security.cert forms.
 */
package com.ibm.jsse;

import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;

import com.ibm.sslite.SslSession;

/**
 * The SSLSession of this provider over an engine session, kept in a
 * SessionCache (a linked list through next).
 */
final class HandshakeSession implements SSLSession {
    /**
     * Filled from the engine on the first getId, then returned as is, so every caller gets the
     * same array.
     */
    byte[] id;
    final SslSession sslSession;
    HandshakeSession next;
    /**
     * Set at construction; no method here changes it afterwards, and getLastAccessedTime only
     * reports it.
     */
    long lastAccess;
    final JsseSslEngine config;
    private final SessionCache context;
    /**
     * Guarded by locking the map itself; binding callbacks run after the lock is released, so
     * listener code never runs while other threads wait on the map.
     */
    private final Map<String, Object> values = new HashMap<String, Object>();

    HandshakeSession(SslSession sslSession, SessionCache context, JsseSslEngine config) {
        this.sslSession = sslSession;
        this.context = context;
        this.config = config;
        this.lastAccess = System.currentTimeMillis();
    }

    public byte[] getId() {
        if (id == null) {
            id = sslSession.getSessionId();
        }
        return id;
    }

    public SSLSessionContext getSessionContext() {
        return context;
    }

    public long getCreationTime() {
        return sslSession.getCreationTime();
    }

    public long getLastAccessedTime() {
        return lastAccess;
    }

    public void invalidate() {
        context.removeSession(this);
    }

    public boolean isValid() {
        return sslSession.isValid();
    }

    /**
     * The replaced value is told it is unbound before the new one is told it is bound. Putting the
     * same listener L under "a" twice calls L.valueUnbound, then L.valueBound.
     */
    public void putValue(String name, Object value) {
        Object old;
        synchronized (values) {
            old = values.put(name, value);
        }
        if (old instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) old).valueUnbound(new SSLSessionBindingEvent(this, name));
        }
        if (value instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) value).valueBound(new SSLSessionBindingEvent(this, name));
        }
    }

    public Object getValue(String name) {
        synchronized (values) {
            return values.get(name);
        }
    }

    /**
     * Removing a name that is not present does nothing, because old is null and fails the
     * instanceof test.
     */
    public void removeValue(String name) {
        Object old;
        synchronized (values) {
            old = values.remove(name);
        }
        if (old instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) old).valueUnbound(new SSLSessionBindingEvent(this, name));
        }
    }

    public String[] getValueNames() {
        synchronized (values) {
            // The names are copied while the lock is held, so later puts and removes do not change
            // the returned array.
            return values.keySet().toArray(new String[values.size()]);
        }
    }

    public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
        Certificate[] chain = JsseSslEngine.toCertificates(sslSession.getPeerCertificates());
        // A null chain from the engine becomes the exception that SSLSession requires when the
        // peer is not authenticated.
        if (chain == null) {
            throw new SSLPeerUnverifiedException("peer not authenticated");
        }
        return chain;
    }

    public Certificate[] getLocalCertificates() {
        return JsseSslEngine.toCertificates(sslSession.getLocalCertificates());
    }

    public javax.security.cert.X509Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException {
        javax.security.cert.X509Certificate[] chain = JsseSslEngine.toX509Certificates(sslSession.getPeerCertificates());
        if (chain == null) {
            throw new SSLPeerUnverifiedException("peer not authenticated");
        }
        return chain;
    }

    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        // The first certificate is the peer's own. getPeerCertificates has already thrown if there
        // is no chain, and the cast expects X.509.
        return ((X509Certificate) getPeerCertificates()[0]).getSubjectX500Principal();
    }

    public Principal getLocalPrincipal() {
        Certificate[] chain = getLocalCertificates();
        // Null when the engine holds no local certificates.
        return chain == null ? null : ((X509Certificate) chain[0]).getSubjectX500Principal();
    }

    public String getCipherSuite() {
        return sslSession.getCipherSuite();
    }

    public String getProtocol() {
        return sslSession.getProtocol();
    }

    public String getPeerHost() {
        return sslSession.getPeerHost();
    }

    public int getPeerPort() {
        return sslSession.getPeerPort();
    }

    public int getPacketBufferSize() {
        return sslSession.getPacketBufferSize();
    }

    public int getApplicationBufferSize() {
        return sslSession.getApplicationBufferSize();
    }
}
