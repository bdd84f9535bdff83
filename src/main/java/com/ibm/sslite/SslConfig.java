package com.ibm.sslite;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import javax.net.ssl.SSLContext;

/**
 * Settings of the engine's connections and the hooks it calls during their
 * handshakes: protocol switches, cipher suites, client authentication, the
 * key store, certificate validator and authenticators, and numbered
 * parameters (1 = session timeout in seconds). The hooks' defaults accept
 * what the engine decided itself.
 */
public class SslConfig {
    public static final int SESSION_TIMEOUT = 1;

    protected boolean traceEnabled;
    protected boolean firstProtocolEnabled;
    protected boolean secondProtocolEnabled;
    protected boolean thirdProtocolEnabled;
    protected boolean clientAuthRequested;
    protected boolean clientMode;

    private String[] cipherSuites;
    SslKeyStore keyStore;
    CertificateValidator certValidator;
    final List<BaseAuthenticator> authenticators = new ArrayList<BaseAuthenticator>();
    private int sessionTimeout = 86400;
    SSLContext tls;

    /** Sets the cipher suites, a list separated by blanks. */
    public void setCipherSuiteList(String list) {
        List<String> suites = new ArrayList<String>();
        for (StringTokenizer st = new StringTokenizer(list); st.hasMoreTokens();) {
            suites.add(st.nextToken());
        }
        cipherSuites = suites.toArray(new String[suites.size()]);
    }

    /** The cipher suites set, or while none are set those the TLS layer supports. */
    public String[] getCipherSuiteList() {
        if (cipherSuites != null) {
            return cipherSuites.clone();
        }
        try {
            return SslSocket.context(this).getSupportedSSLParameters().getCipherSuites();
        } catch (GeneralSecurityException e) {
            throw new SSLLiteStatusException(SSLLiteStatusException.REASON_23);
        }
    }

    /** The cipher suites that connections will offer: those set that the TLS layer supports. */
    public String[] getEnabledCipherSuites() {
        try {
            SSLContext context = SslSocket.context(this);
            if (cipherSuites == null) {
                return context.getDefaultSSLParameters().getCipherSuites();
            }
            List<String> supported = Arrays.asList(context.getSupportedSSLParameters().getCipherSuites());
            List<String> enabled = new ArrayList<String>();
            for (int i = 0; i < cipherSuites.length; i++) {
                if (supported.contains(cipherSuites[i])) {
                    enabled.add(cipherSuites[i]);
                }
            }
            return enabled.toArray(new String[enabled.size()]);
        } catch (GeneralSecurityException e) {
            throw new SSLLiteStatusException(SSLLiteStatusException.REASON_23);
        }
    }

    boolean cipherSuitesSet() {
        return cipherSuites != null;
    }

    public void setKeyStore(SslKeyStore keyStore) {
        this.keyStore = keyStore;
    }

    public synchronized void addAuthenticator(BaseAuthenticator authenticator) {
        authenticators.add(authenticator);
    }

    public void setCertValidator(CertificateValidator validator) {
        this.certValidator = validator;
    }

    public synchronized void setParameter(int parameter, int value) {
        if (parameter != SESSION_TIMEOUT || value < 0) {
            throw new SSLLiteStatusException(SSLLiteStatusException.REASON_1);
        }
        sessionTimeout = value;
        if (tls != null) {
            tls.getClientSessionContext().setSessionTimeout(value);
            tls.getServerSessionContext().setSessionTimeout(value);
        }
    }

    public int getParameter(int parameter) {
        if (parameter != SESSION_TIMEOUT) {
            throw new SSLLiteStatusException(SSLLiteStatusException.REASON_1);
        }
        return sessionTimeout;
    }

    /** The negotiated cipher suite is known; false forbids a new session. */
    protected boolean onCipherSelected(Object owner, SslSession session) {
        return true;
    }

    /** The keys are exchanged; false ends the connection. */
    protected boolean onKeyExchange(Object owner, SslSession session, byte[] sharedSecret) {
        return true;
    }

    /** Judges a peer chain when no validator is set: accepted if an authenticator accepts it. */
    protected synchronized boolean verifyPeerCertificates(Object owner, CertificateEntry chain) {
        for (BaseAuthenticator a : authenticators) {
            if (a.validatePeerChain(chain, clientMode)) {
                return true;
            }
        }
        return false;
    }

    /** The peer sent no certificates; false ends the connection. */
    protected boolean verifyEmptyServerChain(Object owner) {
        return false;
    }

    /** The validator accepted the peer chain; false refuses it all the same. */
    protected boolean verifyCertificateChain(Object owner, CertificateEntry chain) {
        return true;
    }

    /** The validator refused the peer chain (ex is its reason, or null); true accepts it all the same. */
    protected boolean verifyCertificateChainFull(Object owner, CertificateEntry chain, CertificateEntry allPeerCertificates,
            SSLLiteStatusException ex) {
        return false;
    }
}
