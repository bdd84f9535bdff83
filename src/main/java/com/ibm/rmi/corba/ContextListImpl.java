/*
 * Holds a list of context property names in a Vector, in insertion order, with item and remove
 * checking the index and raising Bounds outside 0 to count()-1.
 */
package com.ibm.rmi.corba;

import java.util.Vector;

import org.omg.CORBA.Bounds;
import org.omg.CORBA.ContextList;

/**
 * The context property names a DII call sends.
 */
public class ContextListImpl extends ContextList {

    private final Vector _contexts = new Vector();

    public ContextListImpl(org.omg.CORBA.ORB orb) {
    }

    public int count() {
        return _contexts.size();
    }

    public void add(String ctx) {
        // Duplicates and null are stored as given.
        _contexts.addElement(ctx);
    }

    public String item(int index) throws Bounds {
        if (index < 0 || index >= _contexts.size())
            throw new Bounds();
        return (String) _contexts.elementAt(index);
    }

    public void remove(int index) throws Bounds {
        if (index < 0 || index >= _contexts.size())
            throw new Bounds();
        // Later names shift down one place, so their indexes drop by one.
        _contexts.removeElementAt(index);
    }
}
