package com.ibm.net.ssl;

import java.security.cert.X509Certificate;

/**
 * Trust manager that answers whether an X.509 chain is trusted.
 */
public interface X509TrustManager extends TrustManager {
    boolean isClientTrusted(X509Certificate[] chain);

    boolean isServerTrusted(X509Certificate[] chain);

    X509Certificate[] getAcceptedIssuers();
}
