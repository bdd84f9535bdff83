package com.ibm.net.ssl.www.protocol.https;

import java.net.URL;

/**
 * Supplies the encoded credentials for authentication schemes that the
 * connection does not answer itself.
 */
public interface AuthHandler {
    boolean supportsScheme(String scheme);

    String getAuthorization(URL url, String scheme, String realm);
}
