package com.ibm.security.bootstrap;

import java.security.Provider;

/**
 * The bootstrap provider: it offers the DSA public key factory of this package.
 */
public final class BootstrapProvider extends Provider {
    private static final long serialVersionUID = 1L;

    public BootstrapProvider() {
        super("Bootstrap", "1.0", "DSA public key factory");
        put("KeyFactory.DSA", DSAKeyFactory.class.getName());
    }
}
