package com.ibm.net.ssl;

/**
 * A manager that wraps another one and hands it out.
 */
public interface TrustManagerHolder {
    Object getDelegate();
}
