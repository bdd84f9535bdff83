package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ObjectURL;

/**
 * An address of a corbaloc URL in a protocol other than iiop: the ORB keeps it, but can only
 * resolve iiop addresses.
 */
public class ProtAddrImpl implements ObjectURL.ProtAddr {
    private final String protToken;
    private final String protAddr;

    public ProtAddrImpl(String protToken, String protAddr) {
        this.protToken = protToken;
        this.protAddr = protAddr;
    }

    public String getProtToken() {
        return protToken;
    }

    public String getProtAddr() {
        return protAddr;
    }

    public String toString() {
        return protToken + ":" + protAddr;
    }
}
