package com.ibm.net.ssl;

import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

/**
 * TrustManagerFactory is used to create a TrustManager[] from a KeyStore.
 *
 */
public class TrustManagerFactory {

    private Provider provider;
    private TrustManagerFactorySpi spi;
    private String algorithm;


    /**
     * Get default algorithm.
     */
    public static final String getDefaultAlgorithm() {
        String alg = (String)AccessController.doPrivileged
        (new SecurityPropertyAction());
        if (alg == null) {
            alg = decrypt("");
        }
        return alg;
    }

    /**
     * Constructor
     */
    protected TrustManagerFactory(TrustManagerFactorySpi trustManagerFactorySpi, Provider provider, String algorithm) {
        spi = trustManagerFactorySpi;
        this.provider = provider;
        this.algorithm = algorithm;
    }

    /**
     * Return the algorithm of this factory.
     */
    public final String getAlgorithm() {
        return algorithm;
    }

    /**
     * @param algorithm the standard string name of the algorithm
     *
     * @return TrustManagerFactory
     */
    public static final TrustManagerFactory getInstance(String algorithm) throws NoSuchAlgorithmException {
        try {
            Object[] impl = ProviderSupport.getImpl(algorithm, decrypt(""), (String)null);
            return new TrustManagerFactory((TrustManagerFactorySpi) impl[0],
                                           (Provider) impl[1],
                                           algorithm);
        } catch(NoSuchProviderException e) {
            throw new NoSuchAlgorithmException(algorithm + decrypt(""));
        }
    }

    /**
     *
     * @param algorithm the standard string name of the algorithm
     * @param provider the string name of the provider
     *
     * @return TrustManagerFactory
     */
    public static final TrustManagerFactory getInstance(String algorithm, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        if (provider == null || provider.length() == 0)
            throw new IllegalArgumentException(decrypt(""));

        Object[] impl = ProviderSupport.getImpl(algorithm, decrypt(""), provider);
        return new TrustManagerFactory((TrustManagerFactorySpi) impl[0],
                                       (Provider) impl[1],
                                       algorithm);
    }

    /**
     * Return the provider of this factory.
     */
    public final Provider getProvider() {
        return provider;
    }

    /**
     * This factory is initialized.
     * @param keyStore KeyStore
     *
     * @exception KeyStoreException
     * @see java.security.KeyStore
     */
    public void init(KeyStore keyStore) throws KeyStoreException {
        spi.engineInit(keyStore);
    }

    /**
     * Return the TrustManager[].
     * @return TrustManager
     */
    public TrustManager[] getTrustManagers() {
        return spi.engineGetTrustManagers();
    }

    /**
     * Decodes a protected string constant.
     */
    private static String decrypt(String eStr) {
        char[] cA;
        int bb, len;

        cA = eStr.toCharArray();
        len = cA.length;
        bb = 0;

        do {

            while (true) {

                switch (bb % 5) {
                    case 0:
                        cA[bb] = (char) (cA[bb] ^ '\u001f');
                        break;
                    case 1:
                        cA[bb] = (char) (cA[bb] ^ 'O');
                        break;
                    case 2:
                        cA[bb] = (char) (cA[bb] ^ '\u0018');
                        break;
                    case 3:
                        cA[bb] = (char) (cA[bb] ^ 's');
                        break;
                    default:
                        cA[bb] = (char) (cA[bb] ^ '5');
                }
                bb++;
                break;
            }
        }
        while (bb < len);

        return new String(cA);
    }
}
