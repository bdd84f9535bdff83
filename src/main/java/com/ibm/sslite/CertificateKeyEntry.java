package com.ibm.sslite;

import java.security.PrivateKey;

/**
 * A chain's first certificate with its private key kept as a key object
 * (for keys that give no encoding), and the key types it serves.
 */
public class CertificateKeyEntry extends CertificateEntry {
    private final PrivateKey key;
    private final String[] keyTypes;

    public CertificateKeyEntry(byte[] cert, Object context, PrivateKey key, String[] keyTypes) {
        super(cert, context);
        this.key = key;
        this.keyTypes = keyTypes;
    }

    boolean hasKey() {
        return true;
    }

    PrivateKey getPrivateKey() {
        return key;
    }

    boolean serves(String keyType) {
        for (int i = 0; keyTypes != null && i < keyTypes.length; i++) {
            if (keyType.equalsIgnoreCase(keyTypes[i])) {
                return true;
            }
        }
        return keyType.equalsIgnoreCase(key.getAlgorithm());
    }
}
