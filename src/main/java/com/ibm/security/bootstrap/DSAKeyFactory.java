package com.ibm.security.bootstrap;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * DSA public key factory for the bootstrap package.
 *
 * Private Keys are not supported by the Bootstrap Provider
 */
public class DSAKeyFactory extends KeyFactorySpi {
    public DSAKeyFactory() {
    // Do nothing
    }

    /**
     * Generates a public key object from the provided key specification.
     * If the key specification is of type java.security.spec.DSAPublicKeySpec,
     * then return a DSAPublicKey object created from the DSAPublicKeySpec
     * information.
     *
     * If the key specification is of type java.security.spec.X509EncodedKeySpec,
     * then return a DSAPublicKey object created from the encoded form
     * in the key specification.
     *
     * Rest are rejected
     *
     * @param   keySpec    The key specification to be used to generate a key
     * @return  a DSA public key object generated from the key specification
     * @exception InvalidKeySpecException    if the key specification is invalid
     */
    protected PublicKey engineGeneratePublic(KeySpec keySpec)
    throws InvalidKeySpecException {
        PublicKey publicKey = null;
        try {
            if (keySpec instanceof DSAPublicKeySpec) {
                DSAPublicKeySpec specifier = (DSAPublicKeySpec) keySpec;
                publicKey = new DSAPublicKeyImpl(specifier.getY(),
                    specifier.getP(), specifier.getQ(),
                    specifier.getG());
            } else if (keySpec instanceof X509EncodedKeySpec) {
                X509EncodedKeySpec x509ks = (X509EncodedKeySpec) keySpec;
                publicKey = new DSAPublicKeyImpl( x509ks.getEncoded() );
            } else {
                throw new InvalidKeySpecException("Inappropriate key specification");
            }
       } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException("Inappropriate key specification: "
                + e.getMessage());
       }

       return publicKey;
    }




    /**
     * Generates a private key object from the provided key specification.
     * Always throws an InvalidKeySpecException, since the
     * Bootstrap provider does not support private keys.
     *
     * Throws InvalidKeySpecException 'Bootstrap provider does not support Private Keys.'
     */
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
    throws InvalidKeySpecException {
        throw new InvalidKeySpecException("Bootstrap provider does not support Private Keys.");
    }



    /**
     * Returns a specification (key material) of the given key object
     * in the requested format as required by the key specification passed in.
     *
     * If the key object is a DSAPublicKey, then the requesting keySpec must be
     * of type java.security.spec.DSAPublicKeySpec or
     * java.security.spec.X509EncodedKeySpec.  A DSAPublicKeySpec holds the key
     * value and parameters; an X509EncodedKeySpec holds the encoded public key.
     *
     * If the key object is a DSAPrivateKey, an exception is thrown:
     * InvalidKeySpecException 'Bootstrap provider does not support Private Keys.'
     *
     * Rest are rejected
     *
     * @param  key        The key containing the specification.
     * @param  keySpec    The specification to be provided for the key.
     * @return  The DSAPublicKeySpec or X509EncodedKeySpec.
     * @exception InvalidKeySpecException    If the requested key specification is
     *                                        invalid or not supported.
     */
    protected KeySpec engineGetKeySpec(Key key, Class keySpec)
    throws InvalidKeySpecException {
        KeySpec kspec = null;

        try {
            if (key instanceof DSAPublicKey) {
                Class publicKeySpecClass = Class.forName("java.security.spec.DSAPublicKeySpec");
                Class x509EncodedKeySpecClass = Class.forName("java.security.spec.X509EncodedKeySpec");

                if (publicKeySpecClass.isAssignableFrom(keySpec)) {
                    DSAPublicKey dsakey = (DSAPublicKey) key;
                    DSAParams dsaparm = dsakey.getParams();
                    kspec = new DSAPublicKeySpec(dsakey.getY(),dsaparm.getP(),dsaparm.getQ(),dsaparm.getG());
                } else if (x509EncodedKeySpecClass.isAssignableFrom(keySpec)) {
                    kspec = new X509EncodedKeySpec( key.getEncoded() );
                } else {
                    throw new InvalidKeySpecException("Inappropriate key specification");
                }
            } else if (key instanceof DSAPrivateKey) {
                throw new InvalidKeySpecException("Bootstrap provider does not support Private Keys.");
            } else {
                throw new InvalidKeySpecException ("Inappropriate key type");
            }
        } catch (ClassNotFoundException e) {
            throw new InvalidKeySpecException("Unsupported key specification: "
                                              + e.getMessage());
       }

       return kspec;
    }


     /**
     * Translates a key object from another provider into a key of this provider.
     *
     * If the key object is a DSAPublicKey, then a DSAPublicKeyImpl object is
     * returned.
     *
     * If the key object is a DSAPrivateKey, an exception is thrown:
     * InvalidKeyException 'Bootstrap provider does not support Private Keys.'
     *
     * Rest are rejected
     *
     * @param key The key object from a different provider.
     * @return The translated key.
     * @exception InvalidKeyException    If there is an error translating the
     *                                        given key.
     */
    protected Key engineTranslateKey(Key key)
    throws InvalidKeyException {
        try {
            if (key instanceof DSAPublicKey) {
                if (key instanceof DSAPublicKeyImpl) {
                    return key;
                } else {
                    DSAPublicKeySpec spec;
                    spec = (DSAPublicKeySpec)engineGetKeySpec(key, DSAPublicKeySpec.class);
                    return engineGeneratePublic( (KeySpec) spec);
                }
            } else if (key instanceof DSAPrivateKey) {
                throw new InvalidKeyException("Bootstrap provider does not support Private Keys.");
            } else {
                throw new InvalidKeyException("Wrong algorithm type");
            }
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException("Cannot translate key: "
                                          + e.getMessage());
        }
    }
}
