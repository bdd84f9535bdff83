/*
 * Adapts a javax.net.ssl.X509TrustManager, which rejects a chain by throwing CertificateException,
 * to this package's X509TrustManager type, which answers client and server checks with booleans.
 * Each check calls the wrapped delegate, mapping a normal return to true and a
 * CertificateException to false. getAcceptedIssuers and getDelegate pass the wrapped object's data
 * straight through.
 */
package com.ibm.net.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public final class LenientTrustManager
    implements X509TrustManager
{

    LenientTrustManager(javax.net.ssl.X509TrustManager trustManager)
    {
        delegate = trustManager;
    }

    public boolean isClientTrusted(X509Certificate chain[])
    {
        boolean trusted;
        try
        {
            // The boolean interface supplies no authType, so a fixed string from xorDecode is
            // passed. Only CertificateException is caught, so any runtime exception from the
            // delegate reaches the caller.
            delegate.checkClientTrusted(chain, xorDecode(""));
            trusted = true;
        }
        catch(CertificateException e)
        {
            trusted = false;
        }
        return trusted;
    }

    public boolean isServerTrusted(X509Certificate chain[])
    {
        boolean trusted;
        try
        {
            delegate.checkServerTrusted(chain, xorDecode(""));
            trusted = true;
        }
        catch(CertificateException e)
        {
            trusted = false;
        }
        return trusted;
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
        // Index 6, for example, uses 6 % 5 = 1 and so key 81, and every fifth position reuses the
        // same key.
        char ac[] = cstring.toCharArray();
        int i = ac.length;
        int k = 0;
        do
        {
            int key;
            switch(k % 5)
            {
            case 0:
                key = 123;
                break;

            case 1:
                key = 81;
                break;

            case 2:
                key = 94;
                break;

            case 3:
                key = 115;
                break;

            default:
                key = 119;
                break;
            }
            ac[k] = (char)(ac[k] ^ key);
            k++;
        } while(k < i);
        return new String(ac);
    }

    private javax.net.ssl.X509TrustManager delegate;
}
