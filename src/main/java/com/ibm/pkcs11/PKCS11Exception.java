package com.ibm.pkcs11;

/**
 * Failure reported by a PKCS#11 module. Unchecked: the wrapper's constructors
 * load the module without declaring it.
 */
public class PKCS11Exception extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
