package com.ibm.sslite;

import java.io.ByteArrayOutputStream;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * Source of a connection's own certificates and judge of the peer's: the
 * engine asks its authenticators during the handshake. This base keeps a list
 * of entries; entries flagged TRUSTED are the certificate authorities it names
 * to peers and accepts peer chains from. Certificate types are the TLS
 * ClientCertificateType codes (1 = RSA, 2 = DSA).
 */
public class BaseAuthenticator {
    public static final int TRUSTED = 1;

    private final List<CertificateEntry> entries = new ArrayList<CertificateEntry>();

    public CertificateEntry createEntry(CertificateEntry chain, Object context) {
        if (context != null) {
            chain.context = context;
        }
        return chain;
    }

    public synchronized void addEntry(CertificateEntry entry, int flags) {
        entry.flags = flags;
        if (!entries.contains(entry)) {
            entries.add(entry);
        }
    }

    /** The subject names of the trusted entries, each DER name preceded by its two-byte length. */
    public synchronized byte[] getCAList() {
        List<Principal> names = new ArrayList<Principal>();
        for (CertificateEntry e : entries) {
            if ((e.flags & TRUSTED) != 0) {
                try {
                    names.add(e.certificate().getSubjectX500Principal());
                } catch (Exception ex) {
                    // an entry that does not parse names no authority
                }
            }
        }
        return encodeNames(names.toArray(new Principal[names.size()]));
    }

    /** Random bytes for the handshake; null leaves them to the engine's own generator. */
    public byte[] generateRandom(int length) {
        return null;
    }

    /** The own chains of the given type whose certificates were issued by one of the listed authorities. */
    public synchronized CertificateEntry[] chooseCertificates(byte[] caList, int start, int length, int certType, boolean server) {
        List<X500Principal> authorities = decodeNames(caList, start, length);
        List<CertificateEntry> chosen = new ArrayList<CertificateEntry>();
        for (CertificateEntry e : entries) {
            if (e.serves(keyType(certType)) && issuedByOneOf(e, authorities)) {
                chosen.add(e);
            }
        }
        return chosen.isEmpty() ? null : chosen.toArray(new CertificateEntry[chosen.size()]);
    }

    /** The first own chain of the given type. */
    public synchronized CertificateEntry chooseAlias(int certType, boolean client, boolean server) {
        for (CertificateEntry e : entries) {
            if (e.serves(keyType(certType))) {
                return e;
            }
        }
        return null;
    }

    /** Whether the peer's chain ends at a certificate signed by a trusted entry. */
    public synchronized boolean validatePeerChain(CertificateEntry chain, boolean server) {
        try {
            X509Certificate[] certs = chain.toChain();
            X509Certificate top = certs[certs.length - 1];
            for (CertificateEntry e : entries) {
                if ((e.flags & TRUSTED) != 0 && e.certificate().getSubjectX500Principal().equals(top.getIssuerX500Principal())) {
                    for (X509Certificate c : certs) {
                        c.checkValidity();
                    }
                    for (int i = 0; i + 1 < certs.length; i++) {
                        certs[i].verify(certs[i + 1].getPublicKey());
                    }
                    top.verify(e.certificate().getPublicKey());
                    return true;
                }
            }
        } catch (Exception e) {
            // a chain that does not parse, has expired or does not verify is refused
        }
        return false;
    }

    private static boolean issuedByOneOf(CertificateEntry chain, List<X500Principal> authorities) {
        if (authorities.isEmpty()) {
            return true;
        }
        try {
            for (X509Certificate c : chain.toChain()) {
                if (authorities.contains(c.getIssuerX500Principal())) {
                    return true;
                }
            }
        } catch (Exception e) {
            // an unreadable chain matches no authority
        }
        return false;
    }

    static String keyType(int certType) {
        return certType == 1 ? "RSA" : certType == 2 ? "DSA" : "";
    }

    static int certType(String keyType) {
        return keyType.equals("RSA") ? 1 : keyType.equals("DSA") ? 2 : 0;
    }

    static byte[] encodeNames(Principal[] names) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < names.length; i++) {
            byte[] der = names[i] instanceof X500Principal ? ((X500Principal) names[i]).getEncoded()
                    : new X500Principal(names[i].getName()).getEncoded();
            out.write(der.length >> 8);
            out.write(der.length);
            out.write(der, 0, der.length);
        }
        return out.toByteArray();
    }

    private static List<X500Principal> decodeNames(byte[] list, int start, int length) {
        List<X500Principal> names = new ArrayList<X500Principal>();
        for (int off = start; list != null && off + 2 <= start + length;) {
            int len = ((list[off] & 0xff) << 8) | (list[off + 1] & 0xff);
            byte[] der = new byte[len];
            System.arraycopy(list, off + 2, der, 0, len);
            names.add(new X500Principal(der));
            off += 2 + len;
        }
        return names;
    }
}
