/*
 * Adapts a JSSE X509KeyManager, X509TrustManager and SecureRandom to the BaseAuthenticator
 * callbacks that a handshake library calls. Certificates cross between the two sides by
 * re-encoding. Linked CertificateEntry chains are re-parsed into X509Certificate arrays for the
 * trust manager. Key-manager chains and private keys are packed into linked CertificateEntry
 * chains by buildKeyEntry. chooseCertificates decodes a length-prefixed list of distinguished
 * names into issuers, asks the key manager for an alias and packages it. Each public method
 * returns null or false when the manager it needs was passed in as null.
 */
package com.ibm.jsse;

import com.ibm.security.x509.X500Name;
import com.ibm.sslite.BaseAuthenticator;
import com.ibm.sslite.CertificateEntry;
import com.ibm.sslite.CertificateKeyEntry;
import com.ibm.sslite.SSLLiteException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

final class JsseAuthenticator extends BaseAuthenticator {
    private X509KeyManager keyManager;
    private X509TrustManager trustManager;
    private SecureRandom random;
    /**
     * Set once, by the static initialiser at class load, and only read afterwards to gate console
     * tracing.
     */
    private static boolean debugEnabled;

    /**
     * Counts the entries by following getNext, then re-parses each entry's encoded bytes through a
     * CertificateFactory into an array in list order. Any exception, including a parse failure on
     * one entry, gives null rather than a partly filled array.
     */
    X509Certificate[] toX509Chain(CertificateEntry certChain) {
        if (certChain == null) {
            return null;
        }
        int certCount = 1;
        CertificateEntry nextCert = certChain;
        while (true) {
            CertificateEntry ic = nextCert.getNext();
            // Stopping when an entry links to itself ends the count there. For A->B->B the count
            // is 2 instead of looping forever.
            if (ic == null || nextCert == ic) {
                break;
            }
            nextCert = ic;
            certCount++;
        }
        X509Certificate[] chain = new X509Certificate[certCount];
        try {
            CertificateFactory myCF = CertificateFactory.getInstance(decryptString(""));
            // This walk restarts from the head and takes exactly certCount steps, so it stays in
            // step with the counting loop above.
            for (int i = 0; i < certCount; i++) {
                byte[] certData = certChain.getEncoded();
                chain[i] = (X509Certificate) myCF.generateCertificate(new ByteArrayInputStream(certData));
                certChain = certChain.getNext();
            }
            return chain;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Counts entries the same way as toX509Chain. This version gets a new factory for every entry
     * and catches only CertificateException, so other runtime exceptions reach the caller.
     */
    Certificate[] toCertificateChain(CertificateEntry certChain) {
        if (certChain == null) {
            return null;
        }
        int certCount = 1;
        CertificateEntry nextCert = certChain;
        while (true) {
            CertificateEntry ic = nextCert.getNext();
            if (ic == null || nextCert == ic) {
                break;
            }
            nextCert = ic;
            certCount++;
        }
        Certificate[] chain = new Certificate[certCount];
        try {
            for (int i = 0; i < certCount; i++) {
                CertificateFactory myCF = CertificateFactory.getInstance(decryptString(""));
                byte[] certData = certChain.getEncoded();
                chain[i] = (X509Certificate) myCF.generateCertificate(new ByteArrayInputStream(certData));
                certChain = certChain.getNext();
            }
            return chain;
        } catch (CertificateException e) {
            return null;
        }
    }

    /**
     * Looks up the chain and private key for the alias and returns null if either is missing or
     * the chain is empty, since the head is only recorded after a loop pass. The head returned is
     * the leaf entry, and the remaining certificates are attached to it in array order.
     */
    CertificateEntry buildKeyEntry(String alias) {
        String[] keyTypes = {decryptString(""), decryptString("")};
        CertificateEntry keyEntry = null;
        CertificateEntry keyEntry2 = null;
        X509Certificate[] certChain = this.keyManager.getCertificateChain(alias);
        PrivateKey privKey = this.keyManager.getPrivateKey(alias);
        try {
            if (certChain == null || privKey == null) {
                return null;
            }
            try {
                // Key.getFormat may return null, which makes equals throw. The catch below then
                // sends that key to the fallback path, as it does for a format matching neither
                // name.
                if (privKey.getFormat().equals(decryptString("")) || privKey.getFormat().equals(decryptString(""))) {
                    for (int i = 0; i < certChain.length; i++) {
                        if (i == 0) {
                            // Only the leaf entry carries the key, here as its raw encoded bytes.
                            keyEntry = new CertificateEntry(certChain[0].getEncoded(), privKey.getEncoded(), null);
                        } else {
                            CertificateEntry ikb = new CertificateEntry(certChain[i].getEncoded(), null);
                            // A failed attach abandons the whole build and returns null, so a
                            // partly linked chain is never returned.
                            if (!ikb.attachTo(keyEntry, false)) {
                                return null;
                            }
                        }
                        keyEntry2 = keyEntry;
                    }
                    return keyEntry2;
                }
            } catch (Exception e) {
            }
            // fall back to an entry that keeps the private key object itself
            for (int i = 0; i < certChain.length; i++) {
                if (i == 0) {
                    // This path is reached after any exception in the encoded-key path. It
                    // rebuilds from the leaf and replaces any entry that path left behind. The
                    // entry holds the PrivateKey object and the two key types.
                    keyEntry = new CertificateKeyEntry(certChain[0].getEncoded(), null, privKey, keyTypes);
                } else {
                    CertificateEntry ikb = new CertificateEntry(certChain[i].getEncoded(), null);
                    if (!ikb.attachTo(keyEntry, false)) {
                        return null;
                    }
                }
                keyEntry2 = keyEntry;
            }
            return keyEntry2;
        } catch (Exception e2) {
            return null;
        }
    }

    /**
     * Any argument may be null. Each method checks only the manager it needs.
     */
    JsseAuthenticator(X509KeyManager keyManager, X509TrustManager trustManager, SecureRandom random) {
        this.keyManager = keyManager;
        this.trustManager = trustManager;
        this.random = random;
    }

    /**
     * Returns length fresh bytes, or null without a SecureRandom. A negative length throws
     * NegativeArraySizeException when the array is created.
     */
    public byte[] generateRandom(int length) {
        if (this.random == null) {
            return null;
        }
        byte[] buffer = new byte[length];
        this.random.nextBytes(buffer);
        return buffer;
    }

    /**
     * Reads caList from start for length bytes as a series of names, each prefixed by a two-byte
     * big-endian length. A null caList passes null issuers to the key manager. count selects the
     * key type. The result is always a one-element array, whose element may be null.
     */
    public CertificateEntry[] chooseCertificates(byte[] caList, int start, int length, int count, boolean server) {
        if (this.keyManager == null) {
            return null;
        }
        int off = 0;
        byte[] buffer = null;
        X500Name[] myIssuers = null;
        ArrayList v = new ArrayList();
        if (caList != null) {
            // each distinguished name is preceded by a two-byte length
            while (off < length) {
                // Example: bytes 0x00 0x05 give nameLength 5, so the next five bytes are copied
                // out as one name.
                int nameLength = readUnsignedShort(caList, start + off);
                off += 2;
                // A declared length longer than the bytes left stops parsing. The range check
                // below then throws unless the prefix ended exactly at length.
                if (length - off < nameLength || nameLength < 0) {
                    break;
                }
                buffer = new byte[nameLength];
                System.arraycopy(caList, start + off, buffer, 0, nameLength);
                try {
                    X500Name name = new X500Name(buffer);
                    if (debugEnabled) {
                        System.out.println(new StringBuffer().append(decryptString("")).append(name).toString());
                    }
                    v.add(name);
                } catch (IOException e) {
                    if (debugEnabled) {
                        System.out.println(decryptString(""));
                    }
                    // An undecodable name aborts with reason code 2, the same code used below for
                    // a range that was not consumed exactly.
                    throw new SSLLiteException(2);
                }
                off += nameLength;
                // Parsing continues only while more than five bytes remain. Example: with length
                // 20 and off at 15 after a name, 15+5<20 is false, the loop stops, and 15 != 20
                // throws below.
                if (!(off + 5 < length)) {
                    break;
                }
            }
            if (off != length) {
                if (debugEnabled) {
                    System.out.println(decryptString(""));
                }
                throw new SSLLiteException(2);
            }
            myIssuers = (X500Name[]) v.toArray(new X500Name[v.size()]);
        }
        String[] keyType = new String[1];
        // count 1 picks the first key type and any other value the second. The same single type is
        // offered to both server and client alias choice.
        keyType[0] = count == 1 ? decryptString("") : decryptString("");
        String alias = server ? this.keyManager.chooseServerAlias(keyType[0], myIssuers, null) : this.keyManager.chooseClientAlias(keyType, myIssuers, null);
        return new CertificateEntry[] {buildKeyEntry(alias)};
    }

    /**
     * Uses the same count rule as chooseCertificates but passes no issuer constraints. keyType and
     * kTypes carry the same choice for the two key-manager calls.
     */
    public CertificateEntry chooseAlias(int count, boolean client, boolean server) {
        if (this.keyManager == null) {
            return null;
        }
        String keyType = count == 1 ? decryptString("") : decryptString("");
        String[] kTypes = new String[1];
        kTypes[0] = count == 1 ? decryptString("") : decryptString("");
        String alias = server ? this.keyManager.chooseServerAlias(keyType, null, null) : this.keyManager.chooseClientAlias(kTypes, null, null);
        return buildKeyEntry(alias);
    }

    /**
     * isServer true means the peer is a server, so checkServerTrusted is used. A null conversion
     * result is still handed on. Whatever the trust manager throws is turned into false.
     */
    public boolean validatePeerChain(CertificateEntry certChain, boolean isServer) {
        if (this.trustManager == null) {
            return false;
        }
        X509Certificate[] peerCertChain = toX509Chain(certChain);
        try {
            if (isServer) {
                this.trustManager.checkServerTrusted(peerCertChain, decryptString(""));
                return true;
            }
            this.trustManager.checkClientTrusted(peerCertChain, decryptString(""));
            return true;
        } catch (Exception ce) {
            return false;
        }
    }

    /**
     * Adds each accepted issuer to a fresh BaseAuthenticator and returns that object's encoding.
     * An issuer that fails to encode or convert is skipped without notice.
     */
    public byte[] getCAList() {
        if (this.trustManager == null) {
            return null;
        }
        X509Certificate[] acceptedIssuers = this.trustManager.getAcceptedIssuers();
        BaseAuthenticator dnlb = new BaseAuthenticator();
        for (int i = 0; i < acceptedIssuers.length; i++) {
            try {
                CertificateEntry ikb = new CertificateEntry(acceptedIssuers[i].getEncoded(), null);
                dnlb.addEntry(dnlb.createEntry(ikb, null), 1);
            } catch (Exception e) {
            }
        }
        return dnlb.getCAList();
    }

    /**
     * Big-endian. Bytes 0x01 0x02 give 258. Masking with 255 stops sign extension, so 0xFF 0xFF
     * gives 65535, not -1.
     */
    static final int readUnsignedShort(byte[] data, int offset) {
        return ((data[offset] & 255) << 8) | (data[offset + 1] & 255);
    }

    /**
     * The key repeats every five characters, so positions 0 and 5 share a key. Because XOR undoes
     * itself, applying the method twice returns the input.
     */
    private static String decryptString(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        int i = 0;
        // XOR each character with a five-step key; an empty input fails on the first index
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 77;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 123;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 82;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < length);
        return new String(chars);
    }

    static {
        // The flag becomes true only when the privileged action returns a value equal, ignoring
        // case, to one fixed string. A null result leaves it false.
        String userReq = (String) AccessController.doPrivileged(new PropertyGetterOne());
        if (userReq != null) {
            debugEnabled = userReq.equalsIgnoreCase(decryptString(""));
        }
    }
}
