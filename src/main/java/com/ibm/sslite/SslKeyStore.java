package com.ibm.sslite;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * The engine's view of a JCA key store: one entry per key store entry, the
 * private-key chains flagged KEY, the trusted certificates flagged TRUSTED.
 * Failures are SSLLiteStatusExceptions: 3 a key that the password does not
 * recover, 23 an unknown algorithm or provider, 2 a certificate that does not
 * encode, 1 any other key store failure.
 */
public class SslKeyStore {
    public static final int TRUSTED = BaseAuthenticator.TRUSTED;
    public static final int KEY = 4;

    private final List<CertificateEntry> entries = new ArrayList<CertificateEntry>();

    public void load(KeyStore keyStore, String password) {
        read(keyStore, password, null);
    }

    /** Loads the key store whose keys are handled by the named JCE provider. */
    public void open(KeyStore keyStore, String password, String jceProvider) {
        if (Security.getProvider(jceProvider) == null) {
            throw new SSLLiteStatusException(SSLLiteStatusException.REASON_23);
        }
        read(keyStore, password, jceProvider);
    }

    private synchronized void read(KeyStore keyStore, String password, String jceProvider) {
        try {
            for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
                String alias = aliases.nextElement();
                if (keyStore.isKeyEntry(alias)) {
                    Key key = keyStore.getKey(alias, password.toCharArray());
                    Certificate[] chain = keyStore.getCertificateChain(alias);
                    if (!(key instanceof PrivateKey) || chain == null || chain.length == 0) {
                        continue;
                    }
                    CertificateEntry entry = new CertificateKeyEntry(chain[0].getEncoded(), jceProvider, (PrivateKey) key, null);
                    for (int i = 1; i < chain.length; i++) {
                        new CertificateEntry(chain[i].getEncoded(), jceProvider).attachTo(entry, false);
                    }
                    entry.flags = KEY;
                    entries.add(entry);
                } else if (keyStore.isCertificateEntry(alias)) {
                    CertificateEntry entry = new CertificateEntry(keyStore.getCertificate(alias).getEncoded(), jceProvider);
                    entry.flags = TRUSTED;
                    entries.add(entry);
                }
            }
        } catch (UnrecoverableKeyException e) {
            throw new SSLLiteStatusException(SSLLiteStatusException.REASON_3);
        } catch (NoSuchAlgorithmException e) {
            throw new SSLLiteStatusException(SSLLiteStatusException.REASON_23);
        } catch (CertificateEncodingException e) {
            throw new SSLLiteStatusException(SSLLiteStatusException.REASON_2);
        } catch (KeyStoreException e) {
            throw new SSLLiteStatusException(SSLLiteStatusException.REASON_1);
        }
    }

    /** The entries carrying any of the given flags; -1 for all. */
    public synchronized CertificateEntry[] getEntries(int flags) {
        List<CertificateEntry> found = new ArrayList<CertificateEntry>();
        for (CertificateEntry e : entries) {
            if (flags == -1 || (e.flags & flags) != 0) {
                found.add(e);
            }
        }
        return found.toArray(new CertificateEntry[found.size()]);
    }

    public int getEntryFlags(CertificateEntry entry) {
        return entry.flags;
    }

    public void setEntryFlags(CertificateEntry entry, int flags) {
        entry.flags = flags;
    }
}
