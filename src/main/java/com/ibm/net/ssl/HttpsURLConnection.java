/*
 * Adds an SSLSocketFactory to HttpURLConnection. Each connection copies the class-wide default
 * when it is constructed and can later be given its own factory. The static setter replaces that
 * default, after a security manager check when one is installed. Subclasses must report the
 * negotiated cipher suite and the server's certificate chain.
 */
package com.ibm.net.ssl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;
import javax.security.cert.X509Certificate;

/**
 * HttpsURLConnection extends the functions in java.net.HttpURLConnection
 *
 */
public abstract class HttpsURLConnection extends HttpURLConnection {

    /**
     * the "real" default SSLSocketFactory
     */
    private static SSLSocketFactory defaultSSLSocketFactory = (SSLSocketFactory) SSLSocketFactory.
            getDefault();

    /**
     * the active instance of SSLSocketFactory
     */
    protected SSLSocketFactory sslSocketFactory = defaultSSLSocketFactory;

    /**
     * Constructor. Calls the super class constructor.
     */
    public HttpsURLConnection(URL alocator) throws IOException {
        super(alocator);
    }

    public abstract String getCipherSuite();

    public abstract X509Certificate[] getServerCertificateChain();

    /**
     * setDefaultSSLSocketFactory() sets the default SSLSocketFactory.
     */
    public static void setDefaultSSLSocketFactory(SSLSocketFactory aSSLSocketFactory) {
        // validate inputs
        if (aSSLSocketFactory == null)
            throw new IllegalArgumentException(decrypt(""));
        // check permissions
        SecurityManager securitymanager = System.getSecurityManager();
        // With no security manager installed, any caller may replace the default. When one is
        // installed, a denied checkSetFactory throws before anything changes.
        if (securitymanager != null)
            securitymanager.checkSetFactory();

        // Connections already constructed keep the factory they copied; only instances created
        // afterwards see the new default.
        defaultSSLSocketFactory = aSSLSocketFactory;
    }

    /**
     * getDefaultSSLSocketFactory() returns the default SSLSocketFactory.
     */
    public static SSLSocketFactory getDefaultSSLSocketFactory() {
        // Fetches the platform default again if the stored default is null.
        if (defaultSSLSocketFactory == null)
            defaultSSLSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        return defaultSSLSocketFactory;
    }

    /**
     * setSSLSocketFactory() sets the SSLSocketFactory for the connection.
     */
    public void setSSLSocketFactory(SSLSocketFactory aSSLSocketFactory) {
        // validate inputs
        if (aSSLSocketFactory == null)
            throw new IllegalArgumentException(decrypt(""));

        // Unlike the static setter, this performs no permission check, and it affects only this
        // connection.
        sslSocketFactory = aSSLSocketFactory;
    }

    /**
     * getSSLSocketFactory() returns the SSLSocketFactory for the connection.
     */
    public SSLSocketFactory getSSLSocketFactory() {
        return sslSocketFactory;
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

                // Same per-position XOR scheme as elsewhere: the key char is chosen by index mod
                // 5, with its own five keys.
                switch (bb % 5) {
                    case 0:
                        cA[bb] = (char) (cA[bb] ^ 'D');
                        break;
                    case 1:
                        cA[bb] = (char) (cA[bb] ^ '\u001c');
                        break;
                    case 2:
                        cA[bb] = (char) (cA[bb] ^ '*');
                        break;
                    case 3:
                        cA[bb] = (char) (cA[bb] ^ '0');
                        break;
                    default:
                        cA[bb] = (char) (cA[bb] ^ 'b');
                }
                bb++;
                break;
            }
        }
        while (bb < len);

        return new String(cA);
    }
}
