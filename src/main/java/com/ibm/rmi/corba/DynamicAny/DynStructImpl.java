/*
 * Models a struct or exception as a fixed array of DynAny components, one per member, which the
 * constructor creates in member order with the current position on the first member, or -1 when
 * there are none. readFrom and writeTo stream the members in that order; for an exception, a
 * repository id string comes first, and it is read and discarded on input and written from the
 * type code on output. names() and types() build per-member arrays that the getters and setters
 * pass to the shared membersOf, membersAsDynAnyOf and setMembers helpers.
 */
package com.ibm.rmi.corba.DynamicAny;

import com.ibm.rmi.corba.TypeCodeImpl;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.NameDynAnyPair;
import org.omg.DynamicAny.NameValuePair;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

/**
 * DynAny of a struct or an exception: one component per member. An exception's marshalled form
 * starts with its repository id.
 */
public class DynStructImpl extends DynAnyImpl implements org.omg.DynamicAny.DynStruct {

    public DynStructImpl(ORB orb, TypeCodeImpl type) {
        super(orb, type);
        _components = new DynAny[memberCount()];
        for (int i = 0; i < _components.length; i++)
            _components[i] = create(memberType(i));
        // A struct or exception with no members starts with no current position, which
        // current_member_name and current_member_kind then reject.
        _index = _components.length > 0 ? 0 : -1;
    }

    /**
     * Copies by marshalling src to an Any and reading it back; InvalidValue is reported as
     * TypeMismatch, the only checked exception this constructor declares.
     */
    public DynStructImpl(ORB orb, TypeCodeImpl type, DynStructImpl src) throws TypeMismatch {
        this(orb, type);
        try {
            from_any(src.to_any());
        } catch (InvalidValue e) {
            throw new TypeMismatch(e.getMessage());
        }
    }

    private boolean isException() {
        return realKind(_type) == TCKind._tk_except;
    }

    protected void readFrom(InputStream in) {
        // The id string read here is not compared with the type code's id; it is only consumed, so
        // that the members that follow line up.
        if (isException())
            in.read_string();
        DynAny[] components = new DynAny[memberCount()];
        for (int i = 0; i < components.length; i++)
            components[i] = readComponent(memberType(i), in);
        // _components is replaced only after all members have been read.
        _components = components;
    }

    protected void writeTo(OutputStream out) {
        if (isException()) {
            try {
                out.write_string(real().id());
            } catch (org.omg.CORBA.TypeCodePackage.BadKind e) {
                // BadKind from id() is rethrown as the unchecked BAD_TYPECODE, since writeTo
                // declares no checked exceptions.
                throw new BAD_TYPECODE(e.toString());
            }
        }
        for (int i = 0; i < _components.length; i++)
            writeComponent(_components[i], out);
    }

    private String[] names() {
        // Sized from _components, which the constructor and readFrom both size to memberCount().
        String[] names = new String[_components.length];
        for (int i = 0; i < names.length; i++)
            names[i] = memberName(i);
        return names;
    }

    private TypeCode[] types() {
        TypeCode[] types = new TypeCode[_components.length];
        for (int i = 0; i < types.length; i++)
            types[i] = memberType(i);
        return types;
    }

    public String current_member_name() throws TypeMismatch, InvalidValue {
        checkDestroyed();
        // A negative _index means there is no current member, as in a struct with no members.
        if (_index < 0)
            throw new InvalidValue();
        return memberName(_index);
    }

    public TCKind current_member_kind() throws TypeMismatch, InvalidValue {
        checkDestroyed();
        if (_index < 0)
            throw new InvalidValue();
        return memberType(_index).kind();
    }

    public NameValuePair[] get_members() {
        checkDestroyed();
        return membersOf(names());
    }

    public void set_members(NameValuePair[] value) throws TypeMismatch, InvalidValue {
        checkDestroyed();
        // Splits the pairs into parallel arrays of given names and values, so that setMembers
        // receives them next to the type's own names() and types().
        String[] given = new String[value.length];
        Any[] values = new Any[value.length];
        for (int i = 0; i < value.length; i++) {
            given[i] = value[i].id;
            values[i] = value[i].value;
        }
        setMembers(names(), types(), given, values);
    }

    public NameDynAnyPair[] get_members_as_dyn_any() {
        checkDestroyed();
        return membersAsDynAnyOf(names());
    }

    public void set_members_as_dyn_any(NameDynAnyPair[] value) throws TypeMismatch, InvalidValue {
        checkDestroyed();
        String[] given = new String[value.length];
        Any[] values = new Any[value.length];
        for (int i = 0; i < value.length; i++) {
            given[i] = value[i].id;
            // Each DynAny is turned into an Any first, so this path ends in the same setMembers
            // call as set_members.
            values[i] = value[i].value.to_any();
        }
        setMembers(names(), types(), given, values);
    }
}
