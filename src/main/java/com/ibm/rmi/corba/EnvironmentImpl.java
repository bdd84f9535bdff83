package com.ibm.rmi.corba;

import org.omg.CORBA.Environment;

/**
 * Holds the exception, if any, that a DII call ended with.
 */
public class EnvironmentImpl extends Environment {

    private Exception _exception;

    public EnvironmentImpl() {
    }

    public Exception exception() {
        return _exception;
    }

    public void exception(Exception except) {
        _exception = except;
    }

    public void clear() {
        _exception = null;
    }
}
