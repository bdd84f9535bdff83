package com.ibm.net.ssl;

/**
 * Marker of the objects that decide whether a peer's credentials are trusted.
 */
public interface TrustManager {
}
