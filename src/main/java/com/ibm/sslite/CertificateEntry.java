package com.ibm.sslite;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * One certificate of a chain, in DER form, linked to its issuer's entry; the
 * first entry of a chain may hold the private key (PKCS#8) that goes with it.
 * Key stores and authenticators keep flags on their entries.
 */
public class CertificateEntry {
    private final byte[] encoded;
    private final byte[] keyData;
    Object context;
    CertificateEntry next;
    int flags;
    private X509Certificate certificate;

    public CertificateEntry(byte[] cert, byte[] key, Object context) {
        this.encoded = cert;
        this.keyData = key;
        this.context = context;
    }

    public CertificateEntry(byte[] cert, Object context) {
        this(cert, null, context);
    }

    public CertificateEntry getNext() {
        return next;
    }

    public byte[] getEncoded() {
        return encoded;
    }

    /**
     * Links this certificate into a chain: directly after the given entry, or
     * after the chain's last entry. False if it is in that chain already.
     */
    public boolean attachTo(CertificateEntry chain, boolean direct) {
        if (chain == null) {
            return false;
        }
        CertificateEntry last = chain;
        for (CertificateEntry e = chain; e != null; e = e.next) {
            if (e == this) {
                return false;
            }
            last = e;
        }
        (direct ? chain : last).next = this;
        return true;
    }

    X509Certificate certificate() throws CertificateException {
        if (certificate == null) {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(encoded));
        }
        return certificate;
    }

    boolean hasKey() {
        return keyData != null;
    }

    PrivateKey getPrivateKey() throws GeneralSecurityException {
        if (keyData == null) {
            return null;
        }
        return KeyFactory.getInstance(certificate().getPublicKey().getAlgorithm())
                .generatePrivate(new PKCS8EncodedKeySpec(keyData));
    }

    /** Whether this entry's key serves the given key type (a JCA key algorithm name). */
    boolean serves(String keyType) {
        try {
            return hasKey() && keyType.equalsIgnoreCase(certificate().getPublicKey().getAlgorithm());
        } catch (CertificateException e) {
            return false;
        }
    }

    X509Certificate[] toChain() throws CertificateException {
        List<X509Certificate> chain = new ArrayList<X509Certificate>();
        for (CertificateEntry e = this; e != null; e = e.next) {
            chain.add(e.certificate());
        }
        return chain.toArray(new X509Certificate[chain.size()]);
    }

    static CertificateEntry of(Certificate[] chain) throws CertificateEncodingException {
        CertificateEntry first = null;
        for (int i = 0; chain != null && i < chain.length; i++) {
            CertificateEntry entry = new CertificateEntry(chain[i].getEncoded(), null);
            if (first == null) {
                first = entry;
            } else {
                entry.attachTo(first, false);
            }
        }
        return first;
    }
}
