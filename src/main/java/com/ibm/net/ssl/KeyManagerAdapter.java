/*
 * Wraps a javax.net.ssl.X509KeyManager behind this package's X509KeyManager and forwards each
 * call. The choose methods here take a single key type and no socket, so they are mapped onto the
 * standard signatures.
 */
package com.ibm.net.ssl;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Presents a javax.net.ssl key manager as one of this package.
 */
public final class KeyManagerAdapter implements X509KeyManager {
    private final javax.net.ssl.X509KeyManager delegate;

    KeyManagerAdapter(javax.net.ssl.X509KeyManager delegate) {
        this.delegate = delegate;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return delegate.getClientAliases(keyType, issuers);
    }

    public String chooseClientAlias(String keyType, Principal[] issuers) {
        // The one key type becomes a one-element array, and null is passed as the socket because
        // this interface has none.
        return delegate.chooseClientAlias(new String[] { keyType }, issuers, null);
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return delegate.getServerAliases(keyType, issuers);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers) {
        return delegate.chooseServerAlias(keyType, issuers, null);
    }

    public X509Certificate[] getCertificateChain(String alias) {
        return delegate.getCertificateChain(alias);
    }

    public PrivateKey getPrivateKey(String alias) {
        return delegate.getPrivateKey(alias);
    }

    /**
     * Returns the wrapped standard manager so that callers can unwrap it.
     */
    public Object getDelegate() {
        return delegate;
    }
}
