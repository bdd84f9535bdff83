/*
 * Keeps the exception TypeCodes in a Vector in the order they were added. item and remove check
 * the index against the current size and raise Bounds outside 0 to count()-1. Removing an entry
 * shifts later entries down by one.
 */
package com.ibm.rmi.corba;

import java.util.Vector;

import org.omg.CORBA.Bounds;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.TypeCode;

/**
 * The TypeCodes of the user exceptions a DII call may raise.
 */
public class ExceptionListImpl extends ExceptionList {

    private final Vector _exceptions = new Vector();

    public ExceptionListImpl() {
    }

    public int count() {
        return _exceptions.size();
    }

    public void add(TypeCode exception) {
        _exceptions.addElement(exception);
    }

    public TypeCode item(int index) throws Bounds {
        // With 2 entries, index 2 or -1 throws Bounds and 0 or 1 is accepted.
        if (index < 0 || index >= _exceptions.size())
            throw new Bounds();
        return (TypeCode) _exceptions.elementAt(index);
    }

    public void remove(int index) throws Bounds {
        if (index < 0 || index >= _exceptions.size())
            throw new Bounds();
        _exceptions.removeElementAt(index);
    }
}
