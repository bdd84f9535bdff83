package com.ibm.net.ssl;

import java.security.KeyStore;

import javax.net.ssl.ManagerFactoryParameters;

/**
 * Parameters of a key manager factory: the key store, its password and the
 * JCE provider that handles the keys.
 */
public class KeyManagerFactoryParametersSpec implements ManagerFactoryParameters {
    private final String jceProvider;
    private final KeyStore keyStore;
    private final char[] password;

    public KeyManagerFactoryParametersSpec(String jceProvider, KeyStore keyStore, char[] password) {
        this.jceProvider = jceProvider;
        this.keyStore = keyStore;
        this.password = password;
    }

    public String getKeyManagerJCEProvider() {
        return jceProvider;
    }

    public KeyStore getKeyManagerKS() {
        return keyStore;
    }

    public char[] getKeyManagerPWD() {
        return password;
    }
}
