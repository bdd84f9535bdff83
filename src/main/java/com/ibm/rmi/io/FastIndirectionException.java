package com.ibm.rmi.io;

import org.omg.CORBA.portable.IndirectionException;

/**
 * An indirection to a value that is still being read (a cycle in the object graph): the reader
 * resolves it once the value is complete. It is thrown often, so it records no stack trace.
 */
public class FastIndirectionException extends IndirectionException {

    public FastIndirectionException(int offset) {
        super(offset);
    }

    public synchronized Throwable fillInStackTrace() {
        return this;
    }
}
