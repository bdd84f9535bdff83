package com.ibm.jsse;

import java.security.Provider;

/**
 * The JSSE provider: SSL contexts, and the key and trust manager factories
 * over key stores, of this package.
 */
public final class JsseProvider extends Provider {
    private static final long serialVersionUID = 1L;

    public JsseProvider() {
        super("Jsse", "1.0", "SSL/TLS contexts, key and trust manager factories");
        put("SSLContext.SSL", DefaultSSLContext.class.getName());
        put("SSLContext.TLS", DefaultSSLContext.class.getName());
        put("KeyManagerFactory.X509", KeyStoreKeyManagerFactory.class.getName());
        put("TrustManagerFactory.X509", JsseTrustManagerFactory.class.getName());
    }
}
