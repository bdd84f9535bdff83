/*
 * Does the reverse of KeyManagerAdapter: it presents this package's X509KeyManager as the standard
 * javax.net.ssl interface. Each call is forwarded, and the socket arguments are dropped because
 * this package's interface has none.
 */
package com.ibm.net.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Presents a key manager of this package as a javax.net.ssl one.
 */
public final class KeyManagerWrapper implements javax.net.ssl.X509KeyManager {
    private final X509KeyManager delegate;

    KeyManagerWrapper(X509KeyManager delegate) {
        this.delegate = delegate;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return delegate.getClientAliases(keyType, issuers);
    }

    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        // Tries each key type in order and returns the first alias found; for example,
        // {"RSA","EC"} asks for EC only if RSA gave null. A null or empty array returns null.
        for (int i = 0; keyTypes != null && i < keyTypes.length; i++) {
            String alias = delegate.chooseClientAlias(keyTypes[i], issuers);
            if (alias != null) {
                return alias;
            }
        }
        return null;
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return delegate.getServerAliases(keyType, issuers);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        // The socket is not passed on, so the choice cannot depend on the connection.
        return delegate.chooseServerAlias(keyType, issuers);
    }

    public X509Certificate[] getCertificateChain(String alias) {
        return delegate.getCertificateChain(alias);
    }

    public PrivateKey getPrivateKey(String alias) {
        return delegate.getPrivateKey(alias);
    }

    public Object getDelegate() {
        return delegate;
    }
}
