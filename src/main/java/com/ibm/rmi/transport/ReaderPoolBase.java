package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.transport.ReaderPool;

/** The base of reader pools: keeps the ORB they read for. */
public abstract class ReaderPoolBase implements ReaderPool {
    protected ORB fOrb;

    public void init(ORB orb) {
        fOrb = orb;
    }
}
