package com.ibm.net.ssl;

/**
 * Marker of the objects that supply a party's own authentication keys.
 */
public interface KeyManager {
}
