package com.ibm.org.omg.CORBA;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * A stub for an object of any type (IDL:omg.org/CORBA/Object:1.0). The ORB puts a delegate on it
 * to send requests to an object whose type it does not know yet, such as an initial reference.
 */
public class _ObjectStub extends ObjectImpl {
    private static final String[] IDS = { "IDL:omg.org/CORBA/Object:1.0" };

    public _ObjectStub() {
    }

    public String[] _ids() {
        return IDS.clone();
    }
}
