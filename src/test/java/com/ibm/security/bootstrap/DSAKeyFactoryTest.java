/*
 * Checks the DSA KeyFactory of BootstrapProvider against keys made by the SUN provider. X.509
 * encodings go in and come back unchanged, a DSAPublicKeySpec rebuilds a key with the same
 * encoding, and translateKey returns its own keys as they are. Private-key specs and malformed
 * encodings are refused with InvalidKeySpecException.
 */
package com.ibm.security.bootstrap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.junit.Test;

public class DSAKeyFactoryTest {

    @Test
    public void encodedKeyToKeyAndBackThroughTheProvider() throws Exception {
        // Keys come from another provider, so the factory under test is checked against an
        // implementation other than its own.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("DSA", "SUN");
        gen.initialize(1024);
        KeyPair pair = gen.generateKeyPair();
        byte[] encoded = pair.getPublic().getEncoded();

        KeyFactory factory = KeyFactory.getInstance("DSA", new BootstrapProvider());
        PublicKey key = factory.generatePublic(new X509EncodedKeySpec(encoded));
        assertEquals("DSA", key.getAlgorithm());
        // y is the DSA public value, so equal y shows the decoded key is the same key.
        assertEquals(((DSAPublicKey) pair.getPublic()).getY(), ((DSAPublicKey) key).getY());
        assertArrayEquals(encoded, factory.getKeySpec(key, X509EncodedKeySpec.class).getEncoded());

        // The spec is taken from the SUN key, so the factory has to read keys it did not make.
        DSAPublicKeySpec spec = factory.getKeySpec(pair.getPublic(), DSAPublicKeySpec.class);
        PublicKey fromSpec = factory.generatePublic(spec);
        assertArrayEquals(encoded, fromSpec.getEncoded());
        // A key the factory made itself is expected back as the same object, not a rebuilt one.
        assertSame(fromSpec, factory.translateKey(fromSpec));
        assertArrayEquals(encoded, factory.translateKey(pair.getPublic()).getEncoded());

        try {
            // The factory is expected to take public keys only, so a valid PKCS#8 private key spec
            // must still be refused.
            factory.generatePrivate(new PKCS8EncodedKeySpec(pair.getPrivate().getEncoded()));
            fail("private keys are refused");
        } catch (InvalidKeySpecException expected) {
        }
        try {
            // Three bytes cannot be a DER-encoded public key, so decoding has to fail.
            factory.generatePublic(new X509EncodedKeySpec(new byte[] { 1, 2, 3 }));
            fail("a bad encoding is refused");
        } catch (InvalidKeySpecException expected) {
        }
    }
}
