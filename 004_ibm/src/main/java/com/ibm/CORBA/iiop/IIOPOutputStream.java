package com.ibm.CORBA.iiop;

/**
 * A stream written for an ORB connection (com.ibm.rmi.iiop.IIOPOutputStream).
 */
public interface IIOPOutputStream {
}
