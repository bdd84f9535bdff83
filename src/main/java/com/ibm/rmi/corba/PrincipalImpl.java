package com.ibm.rmi.corba;

/**
 * The principal a GIOP 1.0 or 1.1 request carries: its name as bytes.
 */
public class PrincipalImpl extends org.omg.CORBA.Principal {
    private byte[] value;

    public PrincipalImpl() {
    }

    public void name(byte[] value) {
        this.value = value;
    }

    public byte[] name() {
        return value;
    }
}
