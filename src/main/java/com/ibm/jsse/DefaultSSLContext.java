/*
 * Supplies a public no-argument constructor that builds the parent context with the argument 0.
 */
package com.ibm.jsse;

/**
 * Concrete SSLContextImpl subclass.
 *
 */
public final class DefaultSSLContext extends SSLContextImpl {
    public DefaultSSLContext() {
        super(0);
    }
}
