/*
 * Keeps a singly linked list of HandshakeSession nodes, headed by sessions and chained through
 * next, and exposes it as an SSLSessionContext. getOrCreateSession and getIds unlink sessions that
 * are no longer valid as they walk the list. findSession matches by session ID and caches the ID
 * on each node, and removeSession invalidates and unlinks a session. Timeout settings are pushed
 * to each node's config, and cache-size calls go to static SslSession methods along with the
 * stored cacheSize.
 */
package com.ibm.jsse;

import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

import com.ibm.sslite.SSLLiteStatusException;
import com.ibm.sslite.SslSession;

final class SessionCache implements SSLSessionContext
{
    HandshakeSession sessions;
    /**
     * Passed as the first argument of the static SslSession cache-size calls, and set through
     * setCacheSize.
     */
    private int cacheSize;
    
    /**
     * Returns the first node whose ID has the same length and bytes. id must not be null, and
     * invalid sessions are not skipped here.
     */
    synchronized HandshakeSession findSession(final byte[] id) {
    	HandshakeSession handshakeSession = this.sessions;
        while (handshakeSession != null) {
            byte[] sessionId;
            if ((sessionId = handshakeSession.id) == null) {
                // The ID is fetched once from the SslSession and cached on the node for later
                // lookups.
                sessionId = (handshakeSession.id = handshakeSession.sslSession.getSessionId());
            }
            int i = id.length;
            if (i == sessionId.length) {
                // compares from the last byte down; all bytes equal means a match
                do {
                    if (--i < 0) {
                        return handshakeSession;
                    }
                } while (id[i] == sessionId[i]);
            }
            handshakeSession = handshakeSession.next;
        }
        return null;
    }
    
    synchronized HandshakeSession getOrCreateSession(final com.ibm.sslite.SslSession sslSession, final JsseSslEngine jsseSslEngine) {
    	HandshakeSession previous = null;
    	// Invalid sessions met before a match are unlinked while the list is walked, and a
    	// matching session is compared by identity, not by ID.
    	for (HandshakeSession session = this.sessions; session != null; session = session.next) {
            if (!session.sslSession.isValid()) {
                if (previous == null) {
                    this.sessions = session.next;
                }
                else {
                    previous.next = session.next;
                }
            }
            else if (session.sslSession == sslSession) {
                session.lastAccess = System.currentTimeMillis();
                return session;
            }
            previous = session;
        }
        // With no valid match, a new node is pushed at the head, so the newest session is found
        // first.
        final HandshakeSession created = new HandshakeSession(sslSession, this, jsseSslEngine);
        created.next = this.sessions;
        return this.sessions = created;
    }
    
    synchronized void removeSession(final HandshakeSession handshakeSession) {
        // The session is invalidated even if it is not in this list.
        handshakeSession.sslSession.invalidate();
        HandshakeSession previous = null;
        for (HandshakeSession current = this.sessions; current != null; current = current.next) {
            if (current == handshakeSession) {
                if (previous == null) {
                    this.sessions = current.next;
                    return;
                }
                previous.next = current.next;
                return;
            }
            else {
                previous = current;
            }
        }
    }
    
    void setCacheSize(final int cacheSize) {
        this.cacheSize = cacheSize;
    }
    
    int getCacheSize() {
        return this.cacheSize;
    }
    
    public SSLSession getSession(final byte[] id) {
        // Returns null when no node carries that ID.
        return findSession(id);
    }
    
    public Enumeration getIds() {
        // Collects the IDs of valid sessions in list order, newest first, and unlinks invalid ones
        // along the way.
        final Vector<byte[]> vector = new Vector<byte[]>();
        HandshakeSession previous = null;
        for (HandshakeSession session = this.sessions; session != null; session = session.next) {
            if (!session.sslSession.isValid()) {
                if (previous == null) {
                    this.sessions = session.next;
                }
                else {
                    previous.next = session.next;
                }
            }
            else {
                vector.addElement(session.getId());
            }
            previous = session;
        }
        return vector.elements();
    }
    
    public void setSessionTimeout(final int timeout) throws IllegalArgumentException {
        // Negative values are rejected and zero is accepted. A failure on one session's config is
        // ignored, so the remaining sessions are still updated, and sessions created later are not
        // affected.
        if (timeout < 0) {
            throw new IllegalArgumentException();
        }
        for (HandshakeSession handshakeSession = this.sessions; handshakeSession != null; handshakeSession = handshakeSession.next) {
            try {
                handshakeSession.config.setParameter(1, timeout);
            }
            catch (SSLLiteStatusException ex) {}
        }
    }
    
    public int getSessionTimeout() {
        try {
            // Reports the head session's timeout only, or 0 for an empty list or on error.
            return (this.sessions == null) ? 0 : this.sessions.config.getParameter(1);
        }
        catch (SSLLiteStatusException ex) {
            return 0;
        }
    }
    
    public void setSessionCacheSize(final int size) throws IllegalArgumentException {
        if (size < 0) {
            throw new IllegalArgumentException();
        }
        try {
            // Sends the stored cacheSize with the requested size to the static SslSession call; a
            // failure is ignored without notice.
            SslSession.setSessionCacheSize(this.getCacheSize(), size);
        }
        catch (SSLLiteStatusException ex) {}
    }
    
    public int getSessionCacheSize() {
        try {
            // 0 is returned when the static call fails.
            return SslSession.getSessionCacheSize(this.getCacheSize());
        }
        catch (SSLLiteStatusException ex) {
            return 0;
        }
    }
}
