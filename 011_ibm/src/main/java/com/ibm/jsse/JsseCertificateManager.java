/*
 * Adapts a JSSE X509KeyManager and X509TrustManager to the sslite handshake layer by subclassing
 * HandshakeBuffer and answering its callbacks. Certificate chains move in two directions. Peer
 * chains arrive as linked CertificateChain objects and are re-parsed into X509Certificate arrays
 * for the trust manager. Local aliases picked by the key manager are loaded back into
 * CertificateChain form together with their private key. The three collaborators are set once in
 * the constructor and any of them may be null, in which case the matching callback returns null or
 * false.
 */
package com.ibm.jsse;

import com.ibm.security.x509.X500Name;
import com.ibm.sslite.CertificateChain;
import com.ibm.sslite.HandshakeBuffer;
import com.ibm.sslite.HandshakeException;
import com.ibm.sslite.PrivateKeyCertificateChain;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Connects the JSSE key and trust managers to the sslite certificate chains.
 */
final class JsseCertificateManager extends HandshakeBuffer {
    /**
     * Source of local certificate chains and private keys; when null, chooseAlias and
     * chooseAliasFromNames return null at once.
     */
    private X509KeyManager keyManager;
    private X509TrustManager trustManager;
    /**
     * Optional; when null, randomBytes returns null instead of filled bytes.
     */
    private SecureRandom random;

    private static boolean debug;

    JsseCertificateManager(X509KeyManager keyManager,
            X509TrustManager trustManager, SecureRandom random) {
        this.keyManager = keyManager;
        this.trustManager = trustManager;
        this.random = random;
    }

    /*
     * Maps an "SSL protocol" CertificateChain into X509Certificates.
     */
    X509Certificate[] toX509Certificates(CertificateChain chain) {
        if (chain == null)
            return null;

        X509Certificate[] certs;

        // count certs to allocate
        CertificateChain temp, next;
        int entries = 1;
        // Counting stops at the first element whose next() is null or is the element itself, so a
        // chain ending in a self-link is counted once; for A→B→B the count is 2.
        for (temp = chain; null != (next = temp.next()) && (temp != next); temp = next) {
            entries++;
        }

        certs = new X509Certificate[entries];

        try {
            // One factory serves every element, and the loop walks next() exactly entries times,
            // parsing each element's encoded bytes into a certificate.
            CertificateFactory certFact = CertificateFactory
                    .getInstance(decodeString(""));
            for (int i = 0; i < entries; i++) {
                certs[i] = (X509Certificate) certFact.generateCertificate(
                        new ByteArrayInputStream(chain.getEncoded()));
                chain = chain.next();
            }
        } catch (Exception e) {
            // Any parse or cast failure discards the whole array, so callers such as verifyChain
            // get null rather than a partial chain.
            return null;
        }

        return certs;
    }

    /*
     * Maps an "SSL protocol" CertificateChain into Certificates.
     */
    Certificate[] toCertificates(CertificateChain chain) {
        if (chain == null)
            return null;

        Certificate[] certs;

        // count certs to allocate
        CertificateChain temp, next;
        int entries = 1;
        for (temp = chain; null != (next = temp.next()) && (temp != next); temp = next) {
            entries++;
        }

        certs = new Certificate[entries];

        try {
            for (int i = 0; i < entries; i++) {
                // Unlike toX509Certificates, a factory is fetched for each element, and only
                // CertificateException is caught here; other exceptions reach the caller.
                certs[i] = (X509Certificate) CertificateFactory
                        .getInstance(decodeString(""))
                        .generateCertificate(
                                new ByteArrayInputStream(chain.getEncoded()));
                chain = chain.next();
            }
        } catch (CertificateException e) {
            return null;
        }

        return certs;
    }

    /*
     * Loads a certificate/key pair from the provided keyManager
     * into a CertificateChain.
     */
    CertificateChain loadKeyEntry(String alias) {
        final String AV_REQ_TYPES[] = new String[] { decodeString(""),
                decodeString("") };
        CertificateChain chain = null;
        X509Certificate[] certs;
        PrivateKey key;

        // Both the chain and the key must exist for the alias; if either is missing, null is
        // returned below.
        certs = keyManager.getCertificateChain(alias);
        key = keyManager.getPrivateKey(alias);

        try {
            if ((certs == null) || (key == null))
                return null;

            // Two strategies are used. When the key's format string matches either accepted name,
            // the raw encoded key bytes go into a plain CertificateChain. Otherwise, or if that
            // path throws, control falls through to the PrivateKeyCertificateChain path, which
            // keeps the key object itself.
            try {
                // first check to make sure we can handle this key
                if (key.getFormat().equals(decodeString(""))
                        || key.getFormat().equals(decodeString(""))) {
                    // the remaining certs are appended to the first chain
                    for (int i = 0; i < certs.length; i++) {
                        if (i == 0) {
                            // EE cert goes with private key
                            chain = new CertificateChain(certs[0].getEncoded(),
                                    key.getEncoded(), null);
                        } else {
                            CertificateChain temp = new CertificateChain(
                                    certs[i].getEncoded(), null);
                            // Later certificates are appended in the key manager's order; a
                            // rejected append abandons the whole entry.
                            if (false == temp.appendTo(chain, false))
                                return null;
                        }
                    }
                    return chain;
                }
            } catch (Exception e) {
                // fall back to the PrivateKeyCertificateChain approach
            }

            // In the fallback path, the leaf certificate is paired with the PrivateKey object and
            // the two type strings in AV_REQ_TYPES, and later certificates are appended as above.
            for (int i = 0; i < certs.length; i++) {
                if (i == 0) {
                    // EE cert goes with the private key object
                    chain = new PrivateKeyCertificateChain(certs[0].getEncoded(),
                            null, key, AV_REQ_TYPES);
                } else {
                    CertificateChain temp;

                    temp = new CertificateChain(certs[i].getEncoded(), null);
                    if (false == temp.appendTo(chain, false))
                        return null;
                }
            }
            return chain;
        } catch (Exception ex) {
            // Failures while encoding certificates or building chains yield null, the same result
            // as a missing alias.
            return null;
        }
    }

    // random generator ... returns null if this wasn't supplied
    public byte[] randomBytes(int keySize) {
        byte buf[];

        if (random == null)
            return null;
        // keySize is the byte count, and nextBytes fills the whole buffer.
        buf = new byte[keySize];
        random.nextBytes(buf);
        return buf;
    }

    // pick keys by algorithm and peer issuer constraints
    public CertificateChain[] chooseAliasFromNames(byte dnsList[],
            int listOffset, int listLen, int certType, boolean asServer) {
        int reqPtr;
        X500Name names[] = null;
        String keyType;
        CertificateChain certs[];

        // nothing to choose from without a key manager
        if (keyManager == null) {
            return null;
        }

        reqPtr = 0;
        X500Name name = null;
        ArrayList<X500Name> nameList = new ArrayList<X500Name>();

        // dnsList holds consecutive entries, each a two-byte big-endian length followed by that
        // many bytes of an encoded X.500 name, spanning listLen bytes from listOffset.
        if (dnsList != null) {
            // decode X500 names
            while (true) {
                int len = readUint16(dnsList, listOffset + reqPtr);
                reqPtr += 2;
                // The loop stops if the declared length overruns the remaining list bytes; the
                // final check below then rejects the list.
                if ((listLen - reqPtr) < len || len < 0)
                    break;

                byte[] dnsCert = new byte[len];
                System.arraycopy(dnsList, listOffset + reqPtr, dnsCert, 0, len);

                // Verify byte array is a valid X500Name.  If this
                // construction doesn't throw an exception, it is.
                try {
                    name = new X500Name(dnsCert);
                } catch (IOException e) {
                    if (debug) {
                        System.out
                                .println(decodeString(""));
                    }
                    // An unparseable name aborts the handshake with code 2 instead of being
                    // skipped.
                    throw new HandshakeException(2);
                }

                if (debug) {
                    System.out.println(decodeString("") + name);
                }
                nameList.add(name);

                reqPtr += len;

                // The loop ends when fewer than six bytes remain after this entry. For example, if
                // listLen is 10 and holds one 8-byte name, the length read is 8 and reqPtr goes to
                // 2, then 10; 15 >= 10 ends the loop, and reqPtr equals listLen, so the list is
                // accepted.
                if ((reqPtr + 5) >= listLen)
                    break;
            }
            // Leftover or overrun bytes make reqPtr differ from listLen, and the list is then
            // treated as malformed.
            if (reqPtr != listLen) {
                // malformed list
                if (debug) {
                    System.out.println(decodeString(""));
                }
                throw new HandshakeException(2);
            }
            // Convert ArrayList to an Array
            names = nameList.toArray(new X500Name[nameList.size()]);
        }

        String[] types = new String[1];

        // certType 1 selects one key type string and any other value selects the other.
        if (certType == 1) {
            types[0] = decodeString("");
        } else {
            types[0] = decodeString("");
        }

        if (!asServer) {
            // names is null when dnsList was null, so the key manager is then not constrained by
            // issuer.
            keyType = keyManager.chooseClientAlias(types, (Principal[]) names, null);
        } else {
            keyType = keyManager.chooseServerAlias(types[0], (Principal[]) names, null);
        }

        certs = new CertificateChain[1];
        // The single result slot may hold null when no alias or key entry could be loaded.
        certs[0] = loadKeyEntry(keyType);

        return certs;
    }

    // pick keys by algorithm only
    public CertificateChain chooseAlias(int certType, boolean twoChains,
            boolean asServer) {
        CertificateChain certs[];
        String jseKeyType;
        String sunKeyType;

        if (keyManager == null) {
            return null;
        }

        if (certType == 1) {
            jseKeyType = decodeString("");
        } else {
            jseKeyType = decodeString("");
        }

        // ignore twoChains flag
        certs = new CertificateChain[1];

        if (!asServer) {
            // The client side repeats the certType 1 test to pick its own key type string for
            // chooseClientAlias, replacing the value set above.
            jseKeyType = (certType == 1) ? decodeString("")
                    : decodeString("");
            sunKeyType = keyManager.chooseClientAlias(new String[] { jseKeyType }, null, null);
        } else {

            sunKeyType = keyManager.chooseServerAlias(jseKeyType, null, null);
        }

        // Only one chain is ever loaded; the array exists just to hold it.
        certs[0] = loadKeyEntry(sunKeyType);

        return certs[0];
    }

    // check peer's cert chain, a callback to pick certs
    public boolean verifyChain(CertificateChain chain, boolean serverCert) {
        X509Certificate[] chainCerts;

        if (trustManager == null) {
            return false;
        }

        // A chain that fails to convert becomes null and is still handed to the trust manager, and
        // a rejection there turns into false below.
        chainCerts = toX509Certificates(chain);

        try {
            if (serverCert) {
                // The auth type argument is a fixed string and is not derived from the chain being
                // checked.
                trustManager.checkServerTrusted(chainCerts, decodeString(""));
            } else {
                trustManager.checkClientTrusted(chainCerts, decodeString(""));
            }
        } catch (Exception cex) {
            // Any exception, not only CertificateException, counts as untrusted.
            return false;
        }

        // the trust manager accepted the chain
        return true;
    }

    // enumerate acceptable CA names as consecutive X.509 chains
    public byte[] encodeAcceptedIssuers() {
        byte buf[];

        if (trustManager == null) {
            return null;
        }

        X509Certificate[] acceptedIssuers = trustManager.getAcceptedIssuers();
        // collect every issuer cert into a fresh buffer and encode that
        HandshakeBuffer output = new HandshakeBuffer();
        for (int i = 0; i < acceptedIssuers.length; i++) {
            try {
                CertificateChain chain = new CertificateChain(
                        acceptedIssuers[i].getEncoded(), null);
                // The result of addChain is marked with flag 1 before the next issuer is added;
                // certificates that fail to encode are left out.
                output.setFlags(output.addChain(chain, null), 1);
            } catch (Exception e) {
                // If we encounter a certificate that we cannot process,
                // we just skip it and do the best we can.
                continue;
            }
        }

        // output is a plain HandshakeBuffer, so this call runs that class's encoder on the
        // collected issuers rather than re-entering this method.
        buf = output.encodeAcceptedIssuers();
        return buf;
    }

    final static int readUint16(byte array[], int off) {
        // Reads the two bytes at off as an unsigned big-endian value from 0 to 65535; for example,
        // bytes 0x01 0x02 give 258.
        return (array[off] & 0xff) << 8 | array[off + 1] & 0xff;
    }

    /**
     * Method to decode the encrypted strings used in our code.
     */
    private static String decodeString(String s) {
        // Works on a char copy of s. Each character is XORed with one of five key characters
        // chosen by its position modulo 5, one character per pass of the inner loop, until gi
        // reaches the length. The result is a new String of the same length.
        char[] sa = s.toCharArray();
        int gi = 0, gp;
        gp = sa.length;
        boolean gdbg = gp > 1;
        while (true) {
            if (gdbg) {
                if (gi >= gp)
                    break;
                gdbg = false;
                continue;
            }
            char ga[] = sa;
            int g1 = gi;
            while (true) {
                char gc = ga[g1];
                char c1;
                switch (gi % 5) {
                case 0:
                    c1 = '\b';
                    break;
                case 1:
                    c1 = '4';
                    break;
                case 2:
                    c1 = '&';
                    break;
                case 3:
                    c1 = ')';
                    break;
                default:
                    c1 = '\'';
                    break;
                }
                ga[g1] = (char) (gc ^ c1);
                gi++;
                if (gp != 0) {
                    gdbg = true;
                    break;
                }
                ga = sa;
                g1 = gp;
            }
        }
        return new String(sa);
    }

    static {
        // Configure debugging
        String key;
        // The debug property is read inside doPrivileged so the lookup runs with this class's
        // permissions. debug stays false when the property is absent, and it is true only when the
        // value equals a fixed word, ignoring case.
        key = (String) AccessController
                .doPrivileged(new DebugPropertyAction());
        if (key != null) {
            debug = key.equalsIgnoreCase(decodeString(""));
        }
    }

}
