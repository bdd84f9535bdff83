/*
 * Implements X509TrustManager over a KeyStore, using a CertificateValidator built from that store
 * in the constructor. Both check methods trace the chain when debugging, then share validateChain.
 * validateChain relinks the array into CertificateEntry objects from the last certificate back to
 * the leaf and requires one extension on each certificate between them. It then lets the validator
 * judge the leaf and checks the leaf's key usage and critical extensions against authType and
 * role. Library failures come back as CertificateException. getAcceptedIssuers lists the distinct
 * X.509 trusted-certificate entries of the same store.
 */
package com.ibm.jsse;

import com.ibm.sslite.CertificateEntry;
import com.ibm.sslite.CertificateValidator;
import com.ibm.sslite.SSLLiteException;

import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

final class JsseTrustManager implements X509TrustManager {
    private static boolean debugEnabled;
    /**
     * Read by getAcceptedIssuers. The validator was initialised from the same store.
     */
    KeyStore keyStore;
    CertificateValidator certValidator;
    private static final String placeholderText1 = "";
    private static final String placeholderText2 = "";
    private static final String placeholderText3 = "";
    private static final String placeholderText4 = "";
    private static final String placeholderText5 = "";
    private static final String placeholderText6 = "";
    private static final String placeholderText7 = "";

    /**
     * Requires a non-empty chain and authType, or throws IllegalArgumentException. Example with
     * [leaf, mid, root]: the root entry is made first; then the mid entry is made and the root
     * attached to it, and mid's extension is checked. Last, the leaf entry is made with mid
     * attached, and its position-0 check returns at once. The leaf entry is what the validator
     * receives.
     */
    private void validateChain(X509Certificate[] certChain, boolean isServer, String authType) throws CertificateException {
        X509Certificate currentCert;
        CertificateEntry cert = null;
        CertificateEntry previousCert = null;
        if (certChain == null || certChain.length == 0) {
            throw new IllegalArgumentException(decryptString(""));
        }
        if (authType == null || authType.length() == 0) {
            throw new IllegalArgumentException(decryptString(""));
        }
        try {
            // link the chain from the last certificate down to the leaf
            for (int i = certChain.length - 1; i >= 0; i--) {
                currentCert = certChain[i];
                cert = new CertificateEntry(currentCert.getEncoded(), null);
                if (previousCert != null) {
                    previousCert.attachTo(cert, true);
                }
                previousCert = cert;
                if (i != certChain.length - 1) {
                    checkIntermediateExtension(certChain[i], i);
                }
            }
            if (!this.certValidator.validate(cert, isServer)) {
                throw new CertificateException(decryptString(""));
            }
            checkKeyUsage(certChain[0], authType, isServer);
        } catch (SSLLiteException bbe) {
            // Reason codes 2, 14, 10 and 23 each map to their own message. Any other reason gives
            // a CertificateException with no message.
            if (bbe.reason == 2) {
                throw new CertificateException(decryptString(""));
            }
            if (bbe.reason == 14) {
                throw new CertificateException(decryptString(""));
            }
            if (bbe.reason == 10) {
                throw new CertificateException(decryptString(""));
            }
            if (bbe.reason == 23) {
                throw new CertificateException(decryptString(""));
            }
            throw new CertificateException();
        } catch (CertificateException ce) {
            // Rethrown with only the message, so the original cause and stack are not kept.
            throw new CertificateException(ce.getMessage());
        }
    }

    /**
     * Any failure during init becomes a message-less KeyStoreException. The stack trace is printed
     * only when debugging.
     */
    JsseTrustManager(KeyStore keyStore) throws KeyStoreException {
        this.keyStore = keyStore;
        this.certValidator = new CertificateValidator();
        try {
            this.certValidator.init(keyStore, null);
        } catch (Exception e) {
            if (debugEnabled) {
                e.printStackTrace();
            }
            throw new KeyStoreException();
        }
    }

    public void checkClientTrusted(X509Certificate[] certChain, String authType) throws CertificateException {
        if (debugEnabled) {
            System.out.println(decryptString(""));
            for (int i = 0; i < certChain.length; i++) {
                System.out.println(new StringBuffer().append(decryptString("")).append(certChain[i].toString()).toString());
            }
        }
        // The peer here is a client, so key usage is checked in the client role.
        validateChain(certChain, false, authType);
    }

    public void checkServerTrusted(X509Certificate[] certChain, String authType) throws CertificateException {
        if (debugEnabled) {
            System.out.println(decryptString(""));
            for (int i = 0; i < certChain.length; i++) {
                System.out.println(new StringBuffer().append(decryptString("")).append(certChain[i].toString()).toString());
            }
        }
        validateChain(certChain, true, authType);
    }

    /**
     * Keys the map by the certificate itself, so one certificate stored under two aliases is
     * listed once. Key entries are skipped, and the order follows the HashMap. An exception while
     * reading the store returns null instead of an array.
     */
    public X509Certificate[] getAcceptedIssuers() {
        HashMap hashMap = new HashMap();
        X509Certificate[] x509CertificateArr = null;
        try {
            Enumeration enumeration = this.keyStore.aliases();
            while (enumeration.hasMoreElements()) {
                String nextAlias = (String) enumeration.nextElement();
                if (this.keyStore.isCertificateEntry(nextAlias)) {
                    Certificate cert = this.keyStore.getCertificate(nextAlias);
                    if (cert instanceof X509Certificate) {
                        hashMap.put(cert, cert);
                    }
                }
            }
            x509CertificateArr = new X509Certificate[hashMap.size()];
            hashMap.values().toArray(x509CertificateArr);
        } catch (Exception e) {
        }
        return x509CertificateArr;
    }

    /**
     * The leaf at position 0 is exempt. Any other certificate passes only if it carries the
     * extension named by the fixed identifier. Otherwise it is rejected, and its position and
     * content are printed when debugging.
     */
    private void checkIntermediateExtension(X509Certificate cert, int certPosition) throws CertificateException {
        if (certPosition == 0) {
            return;
        }
        byte[] extensionValue = cert.getExtensionValue(decryptString(""));
        if (extensionValue != null) {
            return;
        }
        if (debugEnabled) {
            System.out.println(new StringBuffer().append(decryptString("")).append(certPosition).toString());
            System.out.println(cert);
        }
        throw new CertificateException(decryptString(""));
    }

    /**
     * Removes three handled identifiers from the critical set. When key usage is present, an empty
     * array is rejected. The client role needs digitalSignature (bit 0). For servers, the first
     * authType substring that matches picks the rule: one requires keyEncipherment (bit 2), the
     * others digitalSignature. An authType matching none of the five is rejected.
     */
    private void checkKeyUsage(X509Certificate cert, String authType, boolean isServer) throws CertificateException {
        Set criticalEx = cert.getCriticalExtensionOIDs();
        if (criticalEx == null) {
            criticalEx = Collections.EMPTY_SET;
        }
        criticalEx.remove(decryptString(""));
        criticalEx.remove(decryptString(""));
        criticalEx.remove(decryptString(""));
        boolean[] issuerKeyUsage = cert.getKeyUsage();
        if (issuerKeyUsage != null) {
            if (issuerKeyUsage.length == 0) {
                throw new CertificateException(decryptString(""));
            }
            boolean digitalSignature = issuerKeyUsage[0];
            // An array shorter than three leaves keyEncipherment false. For example, [true] passes
            // digitalSignature rules but fails the keyEncipherment rule.
            boolean keyEncipherment = issuerKeyUsage.length >= 3 ? issuerKeyUsage[2] : false;
            String noDigitalSigErrMsg = decryptString("");
            String noKeyEncErrMsg = decryptString("");
            if (!isServer) {
                if (!digitalSignature) {
                    throw new CertificateException(noDigitalSigErrMsg);
                }
            } else if (authType.indexOf(decryptString("")) != -1) {
                if (!digitalSignature) {
                    throw new CertificateException(noDigitalSigErrMsg);
                }
            } else if (authType.indexOf(decryptString("")) != -1) {
                if (!digitalSignature) {
                    throw new CertificateException(noDigitalSigErrMsg);
                }
            } else if (authType.indexOf(decryptString("")) != -1) {
                if (!digitalSignature) {
                    throw new CertificateException(noDigitalSigErrMsg);
                }
            } else if (authType.indexOf(decryptString("")) != -1) {
                if (!keyEncipherment) {
                    throw new CertificateException(noKeyEncErrMsg);
                }
            } else if (authType.indexOf(decryptString("")) == -1) {
                throw new CertificateException(new StringBuffer().append(decryptString("")).append(authType).toString());
            } else {
                if (!digitalSignature) {
                    throw new CertificateException(noDigitalSigErrMsg);
                }
            }
        }
        // Uses String.compareTo, so the property and the fixed string are compared character by
        // character, not numerically.
        if (System.getProperty(decryptString("")).compareTo(decryptString("")) >= 0) {
            List eKeyUsages = cert.getExtendedKeyUsage();
            // Extended key usage is enforced only when present and marked critical. Its identifier
            // is removed so it does not count as unhandled. One listed purpose passes outright;
            // failing that, servers need one purpose and clients another.
            if (eKeyUsages != null && criticalEx.contains(decryptString(""))) {
                criticalEx.remove(decryptString(""));
                String extKeyUsageErrMsg = decryptString("");
                if (!eKeyUsages.contains(decryptString(""))) {
                    if (isServer) {
                        if (!eKeyUsages.contains(decryptString(""))) {
                            throw new CertificateException(new StringBuffer().append(extKeyUsageErrMsg).append(decryptString("")).toString());
                        }
                    } else if (!eKeyUsages.contains(decryptString(""))) {
                        throw new CertificateException(new StringBuffer().append(extKeyUsageErrMsg).append(decryptString("")).toString());
                    }
                }
            }
            // Any critical extension not removed above rejects the certificate, and the leftovers
            // are named in the message.
            if (!criticalEx.isEmpty()) {
                throw new CertificateException(new StringBuffer().append(decryptString("")).append(criticalEx).toString());
            }
        }
    }

    /**
     * Same five-step scheme as in JsseAuthenticator, with its own key values.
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
                    key = 114;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 101;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 48;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < length);
        return new String(chars);
    }

    static {
        // The debug flag turns on only for a non-null property equal, ignoring case, to one fixed
        // string.
        String userReq = (String) AccessController.doPrivileged(new SystemPropertyAction());
        if (userReq != null) {
            debugEnabled = userReq.equalsIgnoreCase(decryptString(""));
        }
    }
}
