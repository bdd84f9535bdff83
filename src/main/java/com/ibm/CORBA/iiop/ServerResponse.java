package com.ibm.CORBA.iiop;

/**
 * The reply a server subcontract makes for a request; the results are written to it.
 */
public interface ServerResponse extends Response {
    public org.omg.CORBA.SystemException getSystemException();

    public void write_boolean(boolean value);

    public void write_Object(org.omg.CORBA.Object value);
}
