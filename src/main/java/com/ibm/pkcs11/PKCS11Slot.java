package com.ibm.pkcs11;

/**
 * A slot of a PKCS#11 module, as handed out by the module.
 */
public class PKCS11Slot {
}
