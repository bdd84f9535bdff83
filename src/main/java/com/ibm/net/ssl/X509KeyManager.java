package com.ibm.net.ssl;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Key manager of X.509 key pairs, chosen by key type and accepted issuers.
 */
public interface X509KeyManager extends KeyManager {
    String[] getClientAliases(String keyType, Principal[] issuers);

    String chooseClientAlias(String keyType, Principal[] issuers);

    String[] getServerAliases(String keyType, Principal[] issuers);

    String chooseServerAlias(String keyType, Principal[] issuers);

    X509Certificate[] getCertificateChain(String alias);

    PrivateKey getPrivateKey(String alias);
}
