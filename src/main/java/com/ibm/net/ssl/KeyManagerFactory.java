package com.ibm.net.ssl;

import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;

/**
 * KeyManagerFactory is the API. It creates a KeyManager[] object
 * from a KeyStore.
 *
 */
public class KeyManagerFactory {

    private Provider provider;
    private KeyManagerFactorySpi spi;
    private String algorithm;


    public static final String getDefaultAlgorithm() {
        String alg = (String)AccessController.doPrivileged
        (new KeyManagerAlgorithmAction());
        if (alg == null) {
            alg = decrypt("");
        }
        return alg;
    }

    /**
     * Constructor
     */
    protected KeyManagerFactory(KeyManagerFactorySpi keyManagerFactorySpi, Provider provider, String algorithm) {
        spi = keyManagerFactorySpi;
        this.provider = provider;
        this.algorithm = algorithm;
    }

    /**
     * Returns the algorithm of this KeyManagerFactory.
     *
     */
    public final String getAlgorithm() {
        return algorithm;
    }

    /**
     * @param algorithm the standard string name of the algorithm
     */
    public static final KeyManagerFactory getInstance(String algorithm) throws NoSuchAlgorithmException {
        try {
            Object[] objs = ProviderSupport.getImpl(algorithm, decrypt(""), (String)null);
            return new KeyManagerFactory((KeyManagerFactorySpi) objs[0], (Provider) objs[1],
                    algorithm);
        } catch(NoSuchProviderException noProvider) {
            throw new NoSuchAlgorithmException(algorithm + decrypt(""));
        }
    }

    /**
     *
     * @param algorithm the standard string name of the algorithm
     * @param provider the string name of the provider
     *
     */
    public static final KeyManagerFactory getInstance(String algorithm, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        if (provider == null || provider.length() == 0)
            throw new IllegalArgumentException(decrypt(""));

        Object[] objs = ProviderSupport.getImpl(algorithm, decrypt(""), provider);
        return new KeyManagerFactory((KeyManagerFactorySpi) objs[0], (Provider) objs[1], algorithm);
    }

    /**
     * Returns the provider of this KeyManagerFactory.
     *
     */
    public final Provider getProvider() {
        return provider;
    }


    /**
     * Initialize this factory parameters with the KeyStore.
     *
     * @param keyStore KeyStore
     * @param password char array
     * @exception KeyStoreException
     * @exception NoSuchAlgorithmException
     * @exception UnrecoverableKeyException
     * @see java.security.KeyStore
     */
    public void init(KeyStore keyStore, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        spi.engineInit(keyStore, password);
    }

    /**
     * Initialize this factory parameters with the JCE provider string
     * and the KeyStore object.
     *
     * @param spec KeyManagerFactoryParametersSpec
     * @exception InvalidAlgorithmParameterException
     * @see com.ibm.net.ssl.KeyManagerFactoryParametersSpec
     */
    public final void init(KeyManagerFactoryParametersSpec spec) throws InvalidAlgorithmParameterException {
        spi.engineInit(spec);
    }

    /**
     * Returns the KeyManager[] for this factory.
     */
    public KeyManager[] getKeyManagers() {
        return spi.engineGetKeyManagers();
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
                        cA[bb] = (char) (cA[bb] ^ '\u0014');
                        break;
                    case 1:
                        cA[bb] = (char) (cA[bb] ^ 'H');
                        break;
                    case 2:
                        cA[bb] = (char) (cA[bb] ^ '2');
                        break;
                    case 3:
                        cA[bb] = (char) (cA[bb] ^ 'A');
                        break;
                    default:
                        cA[bb] = (char) (cA[bb] ^ 'm');
                }
                bb++;
                break;
            }
        }
        while (bb < len);

        return new String(cA);
    }
}
