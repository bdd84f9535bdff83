package com.ibm.CORBA.iiop;

/**
 * A stub made at run time (com.ibm.rmi.corba.ProxyStub) rather than generated: getStub gives the
 * object that stands for the reference.
 */
public interface DynamicStub {
    public org.omg.CORBA.Object getStub();
}
