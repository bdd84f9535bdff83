package com.ibm.pkcs11;

/**
 * A PKCS#11 module: library information, slots and the library's life cycle.
 */
public abstract class PKCS11 {
    public abstract PKCS11Info getInfo() throws PKCS11Exception;

    public abstract PKCS11Slot[] getSlotList(boolean tokenPresent) throws PKCS11Exception;

    public abstract PKCS11Slot waitForSlotEvent(boolean blocking) throws PKCS11Exception;

    public abstract void libInitialize() throws PKCS11Exception;

    public abstract void libInitialize(Object initArgs) throws PKCS11Exception;

    public abstract void libFinalize() throws PKCS11Exception;
}
