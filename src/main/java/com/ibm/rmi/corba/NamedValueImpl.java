package com.ibm.rmi.corba;

import org.omg.CORBA.Any;
import org.omg.CORBA.NamedValue;

/**
 * A name, a value and its argument mode flag (ARG_IN, ARG_OUT, ARG_INOUT), as held in an NVList.
 */
public class NamedValueImpl extends NamedValue {

    private String _name;
    private Any _value;
    private int _flags;

    /** An unnamed IN value holding an empty Any of the ORB. */
    public NamedValueImpl(org.omg.CORBA.ORB orb) {
        this(orb, "", orb.create_any(), 0);
    }

    public NamedValueImpl(org.omg.CORBA.ORB orb, String name, Any value, int flags) {
        _name = name;
        _value = value;
        _flags = flags;
    }

    public String name() {
        return _name;
    }

    public Any value() {
        return _value;
    }

    public int flags() {
        return _flags;
    }
}
