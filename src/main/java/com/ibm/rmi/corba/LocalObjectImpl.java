package com.ibm.rmi.corba;

import org.omg.CORBA.LocalObject;

/**
 * Base of the ORB's locality-constrained objects (interceptor infos, codecs, currents, policy
 * factories): a LocalObject that knows the ORB it belongs to.
 */
public class LocalObjectImpl extends LocalObject
{
    protected ORB orb;

    public LocalObjectImpl(ORB orb) {
        this.orb = orb;
    }

    public org.omg.CORBA.ORB _orb() {
        return orb;
    }
}
