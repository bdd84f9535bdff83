/*
 * Stores an enum value as its member ordinal, marshalled as a single long, and converts between
 * the ordinal and the member name through the enum type's member list.
 */
package com.ibm.rmi.corba.DynamicAny;

import com.ibm.rmi.corba.TypeCodeImpl;

import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

/**
 * DynAny of an enum: the ordinal of its value, starting at the first member.
 */
public class DynEnumImpl extends DynAnyImpl implements org.omg.DynamicAny.DynEnum {

    /**
     * Ordinal of the current member. It starts at 0, the first member, because Java zeroes the
     * field.
     */
    private int _value;

    public DynEnumImpl(ORB orb, TypeCodeImpl type) {
        super(orb, type);
    }

    public DynEnumImpl(ORB orb, TypeCodeImpl type, DynEnumImpl src) throws TypeMismatch {
        this(orb, type);
        // Copies the ordinal directly, without going through the marshalled form.
        _value = src._value;
    }

    protected boolean hasComponents() {
        return false;
    }

    protected void readFrom(InputStream in) {
        // The ordinal is taken from the stream as read, with no range check, so an out-of-range
        // value shows up later as BAD_TYPECODE from get_as_string.
        _value = in.read_long();
    }

    protected void writeTo(OutputStream out) {
        out.write_long(_value);
    }

    public String get_as_string() {
        checkDestroyed();
        // memberName turns an out-of-range ordinal into BAD_TYPECODE.
        return memberName(_value);
    }

    public void set_as_string(String value) throws InvalidValue {
        checkDestroyed();
        // Linear search by exact name: with members {RED, GREEN}, "GREEN" sets ordinal 1, and
        // "green" is refused.
        for (int i = 0; i < memberCount(); i++) {
            if (memberName(i).equals(value)) {
                _value = i;
                return;
            }
        }
        throw new InvalidValue();
    }

    public int get_as_ulong() {
        checkDestroyed();
        return _value;
    }

    public void set_as_ulong(int value) throws InvalidValue {
        checkDestroyed();
        // With two members only 0 and 1 are accepted. Anything else leaves the value unchanged.
        if (value < 0 || value >= memberCount())
            throw new InvalidValue();
        _value = value;
    }
}
