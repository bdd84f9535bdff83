/*
 * Represents a value type as a flattened list of state members. Their names and types are gathered
 * once in the constructor, concrete base types first, and kept in the parallel arrays _names and
 * _types. _isNull records whether the value is null: set_to_null sets it and empties the
 * components, while set_to_value, readFrom and the member setters fill the components and clear
 * it. readFrom and writeTo use the value header helpers and a long 0 for null, and they stream the
 * members in _types order.
 */
package com.ibm.rmi.corba.DynamicAny;

import com.ibm.rmi.corba.TypeCodeImpl;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.NameDynAnyPair;
import org.omg.DynamicAny.NameValuePair;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

/**
 * DynAny of a value type: null, or one component per state member, the concrete base type's
 * members first. A new one is null.
 */
public class DynValueImpl extends DynAnyImpl implements org.omg.DynamicAny.DynValue {

    private final String[] _names;
    private final TypeCode[] _types;
    /**
     * Starts true: a new value is null until set_to_value, readFrom or a member setter clears the
     * flag.
     */
    private boolean _isNull = true;

    public DynValueImpl(ORB orb, TypeCodeImpl type) {
        super(orb, type);
        List names = new ArrayList();
        List types = new ArrayList();
        // Members are gathered from real() rather than _type directly.
        collectMembers(real(), names, types);
        _names = (String[]) names.toArray(new String[names.size()]);
        _types = (TypeCode[]) types.toArray(new TypeCode[types.size()]);
    }

    public DynValueImpl(ORB orb, TypeCodeImpl type, DynValueImpl src) throws TypeMismatch {
        this(orb, type);
        try {
            from_any(src.to_any());
        } catch (InvalidValue e) {
            throw new TypeMismatch(e.getMessage());
        }
    }

    private static void collectMembers(TypeCode tc, List names, List types) {
        try {
            TypeCode base = tc.concrete_base_type();
            // The recursion stops at a base that is null or not a value type; for C derived from B
            // derived from A, A's members come first, then B's, then C's.
            if (base != null && base.kind().value() == TCKind._tk_value)
                collectMembers(base, names, types);
            for (int i = 0; i < tc.member_count(); i++) {
                names.add(tc.member_name(i));
                types.add(tc.member_type(i));
            }
        } catch (BadKind e) {
            throw badTypeCode(e);
        } catch (Bounds e) {
            throw badTypeCode(e);
        }
    }

    protected void readFrom(InputStream in) {
        if (!readValueHeader(in)) {
            set_to_null();
            return;
        }
        // Sized from _types, so every member in the flattened list, including inherited ones, is
        // read in order.
        DynAny[] components = new DynAny[_types.length];
        for (int i = 0; i < components.length; i++)
            components[i] = readComponent(_types[i], in);
        _components = components;
        _isNull = false;
    }

    protected void writeTo(OutputStream out) {
        // Null is decided by _isNull here, not by the component count as in the value box.
        if (_isNull) {
            out.write_long(0);
            return;
        }
        writeValueHeader(out);
        for (int i = 0; i < _components.length; i++)
            writeComponent(_components[i], out);
    }

    public boolean is_null() {
        checkDestroyed();
        return _isNull;
    }

    public void set_to_null() {
        checkDestroyed();
        _isNull = true;
        _components = new DynAny[0];
        _index = -1;
    }

    public void set_to_value() {
        checkDestroyed();
        // A value that is already non-null keeps its current members.
        if (!_isNull)
            return;
        _components = new DynAny[_types.length];
        for (int i = 0; i < _components.length; i++)
            _components[i] = create(_types[i]);
        _isNull = false;
        // The position is 0 when there are members; a value type with no state members has no
        // current position.
        _index = _components.length > 0 ? 0 : -1;
    }

    public String current_member_name() throws TypeMismatch, InvalidValue {
        checkDestroyed();
        // Indexes _names directly; this lines up with _components because both follow the
        // flattened member order.
        if (_index < 0)
            throw new InvalidValue();
        return _names[_index];
    }

    public TCKind current_member_kind() throws TypeMismatch, InvalidValue {
        checkDestroyed();
        if (_index < 0)
            throw new InvalidValue();
        return _types[_index].kind();
    }

    public NameValuePair[] get_members() throws InvalidValue {
        checkDestroyed();
        // A null value has no members to report, so InvalidValue is raised rather than returning
        // an empty array.
        if (_isNull)
            throw new InvalidValue();
        return membersOf(_names);
    }

    public void set_members(NameValuePair[] value) throws TypeMismatch, InvalidValue {
        checkDestroyed();
        String[] given = new String[value.length];
        Any[] values = new Any[value.length];
        for (int i = 0; i < value.length; i++) {
            given[i] = value[i].id;
            values[i] = value[i].value;
        }
        // _isNull is cleared only when setMembers returns normally; a thrown TypeMismatch or
        // InvalidValue leaves it unchanged.
        setMembers(_names, _types, given, values);
        _isNull = false;
    }

    public NameDynAnyPair[] get_members_as_dyn_any() throws InvalidValue {
        checkDestroyed();
        if (_isNull)
            throw new InvalidValue();
        return membersAsDynAnyOf(_names);
    }

    public void set_members_as_dyn_any(NameDynAnyPair[] value) throws TypeMismatch, InvalidValue {
        checkDestroyed();
        String[] given = new String[value.length];
        Any[] values = new Any[value.length];
        for (int i = 0; i < value.length; i++) {
            given[i] = value[i].id;
            // Each DynAny is turned into an Any, so this path uses the same setMembers call as
            // set_members.
            values[i] = value[i].value.to_any();
        }
        setMembers(_names, _types, given, values);
        _isNull = false;
    }
}
