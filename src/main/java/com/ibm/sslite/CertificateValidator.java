package com.ibm.sslite;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorException.BasicReason;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Validates peer chains (PKIX, without revocation) against the trusted
 * certificates of a key store. validate() returns false for a chain that leads
 * to no trusted certificate, and throws an SSLLiteStatusException with reason
 * 2 for a certificate that does not parse, 14 for one outside its validity,
 * 10 for a bad signature and 23 for an unknown algorithm or provider.
 */
public class CertificateValidator {
    private final Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
    private final List<X509Certificate> trusted = new ArrayList<X509Certificate>();
    private String provider;

    /** Takes the trusted certificates of the key store; a provider name, if given, does the validation. */
    public void init(KeyStore keyStore, Object provider) throws KeyStoreException {
        for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
            String alias = aliases.nextElement();
            Certificate cert = keyStore.getCertificate(alias);
            if (keyStore.isCertificateEntry(alias) && cert instanceof X509Certificate) {
                anchors.add(new TrustAnchor((X509Certificate) cert, null));
                trusted.add((X509Certificate) cert);
            }
        }
        this.provider = provider instanceof String ? (String) provider : null;
    }

    X509Certificate[] getTrustedCertificates() {
        return trusted.toArray(new X509Certificate[trusted.size()]);
    }

    public boolean validate(CertificateEntry chain, boolean server) {
        List<X509Certificate> path;
        try {
            path = new ArrayList<X509Certificate>(Arrays.asList(chain.toChain()));
        } catch (CertificateException e) {
            throw new SSLLiteStatusException(SSLLiteStatusException.REASON_2);
        }
        // a trusted certificate sent along by the peer is the anchor, not part of the path
        while (!path.isEmpty() && trusted.contains(path.get(path.size() - 1))) {
            path.remove(path.size() - 1);
        }
        if (path.isEmpty()) {
            return true;
        }
        if (anchors.isEmpty()) {
            return false;
        }
        try {
            PKIXParameters params = new PKIXParameters(anchors);
            params.setRevocationEnabled(false);
            CertPathValidator validator = provider == null ? CertPathValidator.getInstance("PKIX")
                    : CertPathValidator.getInstance("PKIX", provider);
            validator.validate(CertificateFactory.getInstance("X.509").generateCertPath(path), params);
            return true;
        } catch (CertPathValidatorException e) {
            if (e.getReason() == BasicReason.EXPIRED || e.getReason() == BasicReason.NOT_YET_VALID) {
                throw new SSLLiteStatusException(SSLLiteStatusException.REASON_14);
            }
            if (e.getReason() == BasicReason.INVALID_SIGNATURE) {
                throw new SSLLiteStatusException(SSLLiteStatusException.REASON_10);
            }
            return false;
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new SSLLiteStatusException(SSLLiteStatusException.REASON_23);
        } catch (InvalidAlgorithmParameterException e) {
            return false;
        } catch (GeneralSecurityException e) {
            throw new SSLLiteStatusException(SSLLiteStatusException.REASON_2);
        }
    }
}
