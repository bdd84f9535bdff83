/*
 * Holds a DSA public key's y and domain parameters together with its X.509 encoding. The encoding
 * is built or parsed once, at construction, by the platform's DSA key factory. Either constructor
 * sets all three fields or throws InvalidKeyException. After that the key does not change, and
 * getEncoded returns copies.
 */
package com.ibm.security.bootstrap;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * DSA public key of the bootstrap provider. The X.509 encoding and its
 * parsing are left to the platform's own DSA key factory.
 */
final class DSAPublicKeyImpl implements DSAPublicKey {
    private static final long serialVersionUID = 1L;

    private final BigInteger y;
    private final DSAParams params;
    private final byte[] encoded;

    DSAPublicKeyImpl(BigInteger y, BigInteger p, BigInteger q, BigInteger g) throws InvalidKeyException {
        this.y = y;
        this.params = new DSAParameterSpec(p, q, g);
        try {
            // The encoding is built here once, so getEncoded needs no factory call; any factory
            // failure becomes an InvalidKeyException with the same message.
            this.encoded = platformFactory().generatePublic(new DSAPublicKeySpec(y, p, q, g)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    DSAPublicKeyImpl(byte[] x509) throws InvalidKeyException {
        DSAPublicKey key;
        try {
            key = (DSAPublicKey) platformFactory().generatePublic(new X509EncodedKeySpec(x509));
        } catch (GeneralSecurityException | ClassCastException e) {
            throw new InvalidKeyException(e.getMessage());
        }
        // The values come from the parsed key, so y and params are exactly what the encoding
        // holds.
        this.y = key.getY();
        this.params = key.getParams();
        this.encoded = key.getEncoded();
    }

    // the JDK's own DSA factory, named so that this provider is never asked again
    private static KeyFactory platformFactory() throws GeneralSecurityException {
        // When the named provider is not installed, getInstance throws NoSuchProviderException, a
        // GeneralSecurityException, which the constructors turn into InvalidKeyException.
        return KeyFactory.getInstance("DSA", "SUN");
    }

    public BigInteger getY() {
        return y;
    }

    public DSAParams getParams() {
        return params;
    }

    public String getAlgorithm() {
        return "DSA";
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        // A copy, so callers cannot change the stored encoding.
        return encoded.clone();
    }
}
