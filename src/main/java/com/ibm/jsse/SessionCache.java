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
    private int cacheSize;
    
    synchronized HandshakeSession findSession(final byte[] array) {
    	HandshakeSession handshakeSession = this.sessions;
        while (handshakeSession != null) {
            byte[] sessionId;
            if ((sessionId = handshakeSession.id) == null) {
                sessionId = (handshakeSession.id = handshakeSession.sslSession.getSessionId());
            }
            int i = array.length;
            if (i == sessionId.length) {
                // compares from the last byte down; all bytes equal means a match
                do {
                    if (--i < 0) {
                        return handshakeSession;
                    }
                } while (array[i] == sessionId[i]);
            }
            handshakeSession = handshakeSession.next;
        }
        return null;
    }
    
    synchronized HandshakeSession getOrCreateSession(final com.ibm.sslite.SslSession sslSession, final JsseSslEngine jsseSslEngine) {
    	HandshakeSession handshakeSession = null;
    	for (HandshakeSession handshakeSession2 = this.sessions; handshakeSession2 != null; handshakeSession2 = handshakeSession2.next) {
            if (!handshakeSession2.sslSession.isValid()) {
                if (handshakeSession == null) {
                    this.sessions = handshakeSession2.next;
                }
                else {
                    handshakeSession.next = handshakeSession2.next;
                }
            }
            else if (handshakeSession2.sslSession == sslSession) {
                handshakeSession2.lastAccess = System.currentTimeMillis();
                return handshakeSession2;
            }
            handshakeSession = handshakeSession2;
        }
        final HandshakeSession handshakeSession3 = new HandshakeSession(sslSession, this, jsseSslEngine);
        handshakeSession3.next = this.sessions;
        return this.sessions = handshakeSession3;
    }
    
    synchronized void removeSession(final HandshakeSession handshakeSession) {
        handshakeSession.sslSession.invalidate();
        HandshakeSession handshakeSession2 = null;
        for (HandshakeSession handshakeSession3 = this.sessions; handshakeSession3 != null; handshakeSession3 = handshakeSession3.next) {
            if (handshakeSession3 == handshakeSession) {
                if (handshakeSession2 == null) {
                    this.sessions = handshakeSession3.next;
                    return;
                }
                handshakeSession2.next = handshakeSession3.next;
                return;
            }
            else {
                handshakeSession2 = handshakeSession3;
            }
        }
    }
    
    void setCacheSize(final int cacheSize) {
        this.cacheSize = cacheSize;
    }
    
    int getCacheSize() {
        return this.cacheSize;
    }
    
    public SSLSession getSession(final byte[] array) {
        return findSession(array);
    }
    
    public Enumeration getIds() {
        final Vector<byte[]> vector = new Vector<byte[]>();
        HandshakeSession handshakeSession = null;
        for (HandshakeSession handshakeSession2 = this.sessions; handshakeSession2 != null; handshakeSession2 = handshakeSession2.next) {
            if (!handshakeSession2.sslSession.isValid()) {
                if (handshakeSession == null) {
                    this.sessions = handshakeSession2.next;
                }
                else {
                    handshakeSession.next = handshakeSession2.next;
                }
            }
            else {
                vector.addElement(handshakeSession2.getId());
            }
            handshakeSession = handshakeSession2;
        }
        return vector.elements();
    }
    
    public void setSessionTimeout(final int n) throws IllegalArgumentException {
        if (n < 0) {
            throw new IllegalArgumentException();
        }
        for (HandshakeSession handshakeSession = this.sessions; handshakeSession != null; handshakeSession = handshakeSession.next) {
            try {
                handshakeSession.config.setParameter(1, n);
            }
            catch (SSLLiteStatusException ex) {}
        }
    }
    
    public int getSessionTimeout() {
        try {
            return this.sessions.config.getParameter(1);
        }
        catch (SSLLiteStatusException ex) {
            return 0;
        }
    }
    
    public void setSessionCacheSize(final int n) throws IllegalArgumentException {
        if (n < 0) {
            throw new IllegalArgumentException();
        }
        try {
            SslSession.setSessionCacheSize(this.getCacheSize(), n);
        }
        catch (SSLLiteStatusException ex) {}
    }
    
    public int getSessionCacheSize() {
        try {
            return SslSession.getSessionCacheSize(this.getCacheSize());
        }
        catch (SSLLiteStatusException ex) {
            return 0;
        }
    }
}
