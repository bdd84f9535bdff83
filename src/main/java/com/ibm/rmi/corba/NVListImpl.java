/*
 * Holds the NamedValues of a request as a Vector in the order they were added. Each add method
 * builds a NamedValueImpl, with a new empty Any from the ORB unless a value is given, and appends
 * it. item and remove check the index against the current count and throw Bounds when it is
 * outside.
 */
package com.ibm.rmi.corba;

import java.util.Vector;

import org.omg.CORBA.Any;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;

/**
 * The argument list of a DII or DSI call: NamedValues in wire order.
 */
public class NVListImpl extends NVList {

    private final org.omg.CORBA.ORB _orb;
    private final Vector _items;

    public NVListImpl(org.omg.CORBA.ORB orb) {
        this(orb, 4);
    }

    /** size is only the expected number of items; the list starts empty. */
    public NVListImpl(org.omg.CORBA.ORB orb, int size) {
        _orb = orb;
        // A zero or negative size gives an initial capacity of 1, since a negative capacity would
        // make Vector throw IllegalArgumentException.
        _items = new Vector(Math.max(size, 1));
    }

    public int count() {
        return _items.size();
    }

    public NamedValue add(int flags) {
        return add_value("", _orb.create_any(), flags);
    }

    public NamedValue add_item(String name, int flags) {
        return add_value(name, _orb.create_any(), flags);
    }

    public NamedValue add_value(String name, Any value, int flags) {
        NamedValue nv = new NamedValueImpl(_orb, name, value, flags);
        _items.addElement(nv);
        return nv;
    }

    public NamedValue item(int index) throws Bounds {
        if (index < 0 || index >= _items.size())
            throw new Bounds();
        return (NamedValue) _items.elementAt(index);
    }

    public void remove(int index) throws Bounds {
        if (index < 0 || index >= _items.size())
            throw new Bounds();
        // Later items shift down by one, so removing index 0 of three leaves indices 0 and 1.
        _items.removeElementAt(index);
    }
}
