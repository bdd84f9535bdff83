package com.ibm.CORBA.iiop;

/**
 * An LSDPlugin that takes the object key as an ObjectKey.
 */
public interface LSDPlugin_02 extends LSDPlugin {
    public IOR getDirectIOR(ObjectKey objectKey, String remoteHost, int remotePort);
}
