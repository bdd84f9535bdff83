package com.ibm.CORBA.iiop;

/**
 * A location service plug-in: for a request that arrives at the ORB it may name the IOR the
 * client is to be forwarded to (null: the request is served here).
 */
public interface LSDPlugin extends Plugin {
    public IOR getDirectIOR(byte[] objectKey, String remoteHost, int remotePort);
}
