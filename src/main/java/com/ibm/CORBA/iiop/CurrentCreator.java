package com.ibm.CORBA.iiop;

import org.omg.CORBA.Current;

/**
 * Makes the "current" object that resolve_initial_references returns for the name it is
 * registered under (ORB.registerCurrentCreator).
 */
public interface CurrentCreator {
    public Current create_current();
}
