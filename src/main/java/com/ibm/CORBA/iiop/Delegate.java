package com.ibm.CORBA.iiop;

/**
 * The ORB's own delegate of an object reference (com.ibm.rmi.corba.ClientSubcontract and its
 * subclasses), as the transports and stream readers see it.
 */
public interface Delegate {
    /** The local servant's CORBA object (the tie or the servant), or null when it is not here. */
    public Object getCorbaServant();
}
