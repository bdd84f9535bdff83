/*
 * Adapts a trust manager that answers client and server checks with booleans to the
 * javax.net.ssl.X509TrustManager contract, which signals rejection by throwing
 * CertificateException. Each check forwards the chain to the wrapped delegate and turns a false
 * answer into an exception, and the authType argument is not passed on. getAcceptedIssuers and
 * getDelegate hand back the delegate's issuers and the delegate itself.
 */
package com.ibm.net.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public final class DelegatingTrustManager
    implements javax.net.ssl.X509TrustManager, TrustManagerHolder
{

    /**
     * Package-private, so only code in com.ibm.net.ssl can wrap a delegate this way.
     */
    DelegatingTrustManager(X509TrustManager trustManager)
    {
        delegate = trustManager;
    }

    public void checkClientTrusted(X509Certificate chain[], String authType)
        throws CertificateException
    {
        // A false answer becomes a CertificateException, while a true one returns normally, which
        // the javax contract reads as acceptance.
        if(!delegate.isClientTrusted(chain))
            throw new CertificateException(xorDecode(""));
        else
            return;
    }

    public void checkServerTrusted(X509Certificate chain[], String authType)
        throws CertificateException
    {
        if(!delegate.isServerTrusted(chain))
            throw new CertificateException(xorDecode(""));
        else
            return;
    }

    public X509Certificate[] getAcceptedIssuers()
    {
        return delegate.getAcceptedIssuers();
    }

    public Object getDelegate()
    {
        return delegate;
    }

    // XORs each character with a key chosen by its position modulo 5
    private static String xorDecode(String cstring)
    {
        // Index 7, for example, uses 7 % 5 = 2, so its character is XORed with 83, and index 5
        // starts the key cycle over at 66.
        char ac[] = cstring.toCharArray();
        int i = ac.length;
        int k = 0;
        do
        {
            int key;
            switch(k % 5)
            {
            case 0:
                key = 66;
                break;

            case 1:
                key = 92;
                break;

            case 2:
                key = 83;
                break;

            case 3:
                key = 12;
                break;

            default:
                key = 45;
                break;
            }
            ac[k] = (char)(ac[k] ^ key);
            k++;
        } while(k < i);
        return new String(ac);
    }

    private X509TrustManager delegate;
}
