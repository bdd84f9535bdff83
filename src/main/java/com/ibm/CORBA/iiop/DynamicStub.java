package com.ibm.CORBA.iiop;

/**
 * A stub made at run time (com.ibm.rmi.corba.ProxyStub, a dynamic proxy) rather than generated:
 * getStub gives the stub object behind the proxy, which holds the reference's delegate.
 */
public interface DynamicStub {
    public javax.rmi.CORBA.Stub getStub();
}
