package com.ibm.CORBA.iiop;

/**
 * The stream a client request's arguments are written to.
 */
public interface MarshalOutputStream {
    public void write_string(String value);
}
