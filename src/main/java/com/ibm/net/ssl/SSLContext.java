package com.ibm.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * The SSLContext is an engine class for the SSLContextSpi class.
 * Its function is straightforward: it passes requests to the spi
 * implementation (the delegate.)
 *
 */
public class SSLContext {

    private SSLContextSpi spi;
    private Provider provider;
    private String protocol;

    /**
     * Constructor
     */
    protected SSLContext(SSLContextSpi sslContextSpi, Provider provider, String alg) {
        spi = sslContextSpi;
        this.provider = provider;
        this.protocol = alg;
    }

    /**
     *
     * @param protocol the standard string name of the protocol
     */
    public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException {
        try {
            Object[] impl = ProviderSupport.getImpl(protocol, decrypt(""), (String) null);
            return new SSLContext((SSLContextSpi) impl[0], (Provider) impl[1], protocol);
        } catch (NoSuchProviderException noProvider) {
            throw new NoSuchAlgorithmException(protocol + decrypt(""));
        }
    }

    /**
     *
     * @param protocol the standard string name of the protocol
     * @param provider the string name of the provider
     *
     */
    public static SSLContext getInstance(String protocol, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        if (provider == null || provider.length() == 0)
            throw new IllegalArgumentException(decrypt(""));

        Object[] impl = ProviderSupport.getImpl(protocol, decrypt(""), provider);
        return new SSLContext((SSLContextSpi) impl[0], (Provider) impl[1], protocol);
    }

    /**
     *
     *
     * @return the protocol name
     */
    public final String getProtocol() {
        return protocol;
    }

    /**
     *
     *
     * @return the provider
     */
    public final Provider getProvider() {
        return provider;
    }

    /**
     * Initializes this context.
     *
     * @param kma the sources of authentication keys or null
     * @param tma the sources of peer authentication trust decisions or null
     * @param sr the source of randomness for this generator or null
     * @exception KeyManagementException if initialization fails
     */
    public final void init(KeyManager[] kma, TrustManager[] tma,
                           SecureRandom sr) throws KeyManagementException {
        spi.engineInit(kma, tma, sr);
    }

    /**
     * Initializes this context from string parameters.
     *
     * @exception KeyManagementException if initialization fails
     */
    public final void init(String ksPath, String tsPath, String srName)
            throws KeyManagementException {
        spi.engineInit(ksPath, tsPath, srName);
    }

    /**
     * Returns the SSLSocketFactory for this context
     *
     * @return SSLSocketFactory
     */
    public final SSLSocketFactory getSocketFactory() {
        return spi.engineGetSocketFactory();
    }

    /**
     * Returns the SSLServerSocketFactory for this context
     *
     * @return SSLServerSocketFactory
     */
    public final SSLServerSocketFactory getServerSocketFactory() {
        return spi.engineGetServerSocketFactory();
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
                        cA[bb] = (char) (cA[bb] ^ '|');
                        break;
                    case 1:
                        cA[bb] = (char) (cA[bb] ^ 'A');
                        break;
                    case 2:
                        cA[bb] = (char) (cA[bb] ^ 'J');
                        break;
                    case 3:
                        cA[bb] = (char) (cA[bb] ^ ']');
                        break;
                    default:
                        cA[bb] = (char) (cA[bb] ^ 'W');
                }
                bb++;
                break;
            }
        }
        while (bb < len);

        return new String(cA);
    }
}
