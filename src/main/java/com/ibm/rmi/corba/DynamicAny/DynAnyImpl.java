/*
 * Implements the DynAny operations shared by all the DynAny classes here. Each value crosses in
 * and out through its marshalled form: from_any reads an Any's stream into the subclass through
 * readFrom, and to_any has writeTo fill a fresh output stream and reads that back as an Any of
 * this DynAny's type. Constructed values hold one DynAny per component, with _index as the cursor
 * that seek, next and rewind move, and the insert and get operations act through it by way of
 * slot. Destroying a top-level DynAny marks its whole component tree, so each later checked call
 * raises OBJECT_NOT_EXIST.
 */
package com.ibm.rmi.corba.DynamicAny;

import com.ibm.rmi.corba.TypeCodeImpl;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UserException;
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
 * Base of the DynAny classes. A DynAny keeps its value in its components (constructed types) or in
 * a field of its own (basic types, enums, fixed); to_any and from_any go through the value's
 * marshalled form, which each class reads and writes. The insert and get operations of a DynAny
 * with components apply to its current component.
 */
public abstract class DynAnyImpl extends org.omg.CORBA.LocalObject implements DynAny {

    /**
     * Source of the Anys, output streams and component DynAnys this class creates.
     */
    protected ORB _orb;
    protected TypeCodeImpl _type;
    /** The DynAny this one is a component of, or null for a top-level DynAny. */
    public DynAny _parent;
    /**
     * Stays empty for kinds without components. Subclasses and setMembers and setElements replace
     * the whole array rather than changing it in place.
     */
    protected DynAny[] _components = new DynAny[0];
    /**
     * Index into _components of the current component, or -1 when there is none. seek keeps it
     * either in range or -1.
     */
    protected int _index = -1;
    /**
     * Set by destroy on a top-level DynAny and by markDestroyed on everything below it, and never
     * cleared.
     */
    private boolean _destroyed;

    protected DynAnyImpl(ORB orb, TypeCodeImpl type) {
        _orb = orb;
        _type = type;
    }

    /** Reads the value of this DynAny's type from in. */
    protected abstract void readFrom(InputStream in);

    /** Writes the value of this DynAny's type to out. */
    protected abstract void writeTo(OutputStream out);

    /** False for the kinds that never have components (basic types, enum, fixed). */
    protected boolean hasComponents() {
        return true;
    }

    /**
     * The Any that holds a basic value of the given kind: for a DynAny with components, the one
     * of its current component.
     */
    protected Any slot(int kind) throws TypeMismatch, InvalidValue {
        // For a struct {long a; string b} with _index 1, insert_string reaches component 1, a leaf
        // whose own slot checks for the string kind and returns its Any.
        if (!hasComponents())
            throw new TypeMismatch();
        if (_index < 0)
            throw new InvalidValue();
        DynAny current = _components[_index];
        // A current component that has components itself, such as a nested struct, is refused
        // rather than descended into, so basic values are set one level at a time.
        if (!(current instanceof DynAnyImpl) || ((DynAnyImpl) current).hasComponents())
            throw new TypeMismatch();
        return ((DynAnyImpl) current).slot(kind);
    }

    /** slot(kind) for a string or wstring value, which must not be longer than its type's bound. */
    private Any bounded(int kind, String value) throws TypeMismatch, InvalidValue {
        Any slot = slot(kind);
        // slot has already checked _index, so indexing here cannot go below zero.
        DynAnyImpl owner = hasComponents() ? (DynAnyImpl) _components[_index] : this;
        // A length of 0 means no bound. With a bound of 5, "abcdef" of length 6 is refused and the
        // stored value stays as it was.
        if (value != null && owner.length() != 0 && value.length() > owner.length())
            throw new InvalidValue();
        return slot;
    }

    protected void checkDestroyed() {
        if (_destroyed)
            throw new OBJECT_NOT_EXIST("DynAny destroyed", 0, CompletionStatus.COMPLETED_NO);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Helpers for the subclasses
    ///////////////////////////////////////////////////////////////////////////////////////////

    protected static TypeCode realType(TypeCode tc) {
        return DynAnyFactoryImpl.getRealTypeCode(tc);
    }

    protected static int realKind(TypeCode tc) {
        return realType(tc).kind().value();
    }

    protected TypeCode real() {
        return realType(_type);
    }

    protected static BAD_TYPECODE badTypeCode(Exception e) {
        // The helpers below throw this unchecked exception, so subclasses can call them without
        // throws clauses for TypeCode's checked exceptions.
        return new BAD_TYPECODE(e.toString(), 0, CompletionStatus.COMPLETED_NO);
    }

    protected int memberCount() {
        try {
            // These helpers ask the real type, so they work whatever the declared _type is.
            return real().member_count();
        } catch (BadKind e) {
            throw badTypeCode(e);
        }
    }

    protected String memberName(int i) {
        try {
            return real().member_name(i);
        } catch (BadKind e) {
            throw badTypeCode(e);
        } catch (Bounds e) {
            throw badTypeCode(e);
        }
    }

    protected TypeCode memberType(int i) {
        try {
            return real().member_type(i);
        } catch (BadKind e) {
            throw badTypeCode(e);
        } catch (Bounds e) {
            throw badTypeCode(e);
        }
    }

    protected TypeCode contentType() {
        try {
            return real().content_type();
        } catch (BadKind e) {
            throw badTypeCode(e);
        }
    }

    protected int length() {
        try {
            return real().length();
        } catch (BadKind e) {
            throw badTypeCode(e);
        }
    }

    /** A new component of type tc with its default value. */
    protected DynAny create(TypeCode tc) {
        // Hands this DynAny to the factory as the third argument, whereas copy and get_dyn_any
        // hand it null.
        return DynAnyFactoryImpl.createDynAnyFromTypeCode(_orb, tc, this);
    }

    /** A new component of type tc holding the next value of in. */
    protected DynAny readComponent(TypeCode tc, InputStream in) {
        // Each call consumes exactly one value of tc from the shared stream, so successive calls
        // read successive components in order.
        DynAny c = create(tc);
        Any a = _orb.create_any();
        a.read_value(in, tc);
        try {
            c.from_any(a);
        } catch (UserException e) {
            // readFrom cannot throw checked exceptions, so a component that refuses its value
            // surfaces as MARSHAL. from_any then turns that into InvalidValue.
            throw new MARSHAL(e.toString(), 0, CompletionStatus.COMPLETED_NO);
        }
        return c;
    }

    /** A new component of type tc holding the value of the Any. */
    protected DynAny componentFrom(TypeCode tc, Any value) throws TypeMismatch, InvalidValue {
        // The Any's type must be equivalent to the member or element type before any component is
        // built.
        if (!tc.equivalent(value.type()))
            throw new TypeMismatch();
        DynAny c = create(tc);
        c.from_any(value);
        return c;
    }

    protected static void writeComponent(DynAny c, OutputStream out) {
        // Writes the component's value without its TypeCode, so the parent's encoding is the plain
        // concatenation of its components' encodings.
        c.to_any().write_value(out);
    }

    /** The members as name/value pairs (structs, exceptions and values). */
    protected NameValuePair[] membersOf(String[] names) {
        // names is read in step with the components, one name per component.
        NameValuePair[] pairs = new NameValuePair[_components.length];
        for (int i = 0; i < pairs.length; i++)
            pairs[i] = new NameValuePair(names[i], _components[i].to_any());
        return pairs;
    }

    protected NameDynAnyPair[] membersAsDynAnyOf(String[] names) {
        NameDynAnyPair[] pairs = new NameDynAnyPair[_components.length];
        for (int i = 0; i < pairs.length; i++)
            pairs[i] = new NameDynAnyPair(names[i], _components[i]);
        return pairs;
    }

    /**
     * Replaces the members: the count must match (else InvalidValue), and each given name, when
     * not empty, and each type must be those of the member (else TypeMismatch).
     */
    protected void setMembers(String[] names, TypeCode[] types, String[] givenNames, Any[] values)
        throws TypeMismatch, InvalidValue {
        // The new array is assigned only after every member converts, so a failure partway leaves
        // the old members and cursor untouched.
        if (values.length != names.length)
            throw new InvalidValue();
        DynAny[] components = new DynAny[values.length];
        for (int i = 0; i < values.length; i++) {
            // An empty or null given name is accepted for any member. A non-empty one must equal
            // the member's name at the same position.
            if (givenNames[i] != null && givenNames[i].length() > 0 && !givenNames[i].equals(names[i]))
                throw new TypeMismatch();
            components[i] = componentFrom(types[i], values[i]);
        }
        _components = components;
        // A successful replace puts the cursor on the first member, or -1 when there are none.
        _index = components.length > 0 ? 0 : -1;
    }

    /** Replaces the elements (arrays and sequences); each must be of the element type. */
    protected void setElements(TypeCode elementType, Any[] value) throws TypeMismatch, InvalidValue {
        // No count check here: callers such as DynArrayImpl check the length first, and a sequence
        // takes whatever count it is given.
        DynAny[] components = new DynAny[value.length];
        for (int i = 0; i < value.length; i++)
            components[i] = componentFrom(elementType, value[i]);
        _components = components;
        _index = components.length > 0 ? 0 : -1;
    }

    protected Any[] getElements() {
        Any[] elements = new Any[_components.length];
        for (int i = 0; i < elements.length; i++)
            elements[i] = _components[i].to_any();
        return elements;
    }

    protected static Any[] toAnys(DynAny[] value) {
        Any[] elements = new Any[value.length];
        for (int i = 0; i < value.length; i++)
            elements[i] = value[i].to_any();
        return elements;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Value type encoding (value tag, repository id, optional chunk)
    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Reads the header of a marshalled value and returns false for a null value. The repository
     * id and codebase are skipped; a chunked value's first chunk length is read, so the state
     * follows. Indirections to shared values cannot be taken apart.
     */
    protected static boolean readValueHeader(InputStream in) {
        // Tag 0 is a null value. Any tag below 0x7fffff00, including negative ones such as an
        // indirection, is refused.
        int tag = in.read_long();
        if (tag == 0)
            return false;
        if (tag < 0x7fffff00)
            throw new MARSHAL("Cannot take apart value with tag " + Integer.toHexString(tag), 0, CompletionStatus.COMPLETED_NO);
        // Bit 1 means a codebase string follows. Bits 2 and 4 select none, one, or a counted list
        // of repository ids.
        if ((tag & 1) != 0)
            readStringOrIndirection(in);
        // For tag 0x7fffff0a, (0xa & 6) is 2, so one repository id is read. Bit 8 is also set, so
        // the chunk length is read next.
        if ((tag & 6) == 2) {
            readStringOrIndirection(in);
        } else if ((tag & 6) == 6) {
            int n = in.read_long();
            for (int i = 0; i < n; i++)
                readStringOrIndirection(in);
        }
        if ((tag & 8) != 0)
            in.read_long();
        return true;
    }

    private static void readStringOrIndirection(InputStream in) {
        int length = in.read_long();
        // A length of -1 marks an indirection, whose offset is read and dropped.
        if (length == -1) {
            in.read_long();
            return;
        }
        // Otherwise the string's bytes are skipped as a block of the given length.
        byte[] bytes = new byte[length];
        in.read_octet_array(bytes, 0, length);
    }

    /** Writes the header of an unchunked value of the type's repository id. */
    protected void writeValueHeader(OutputStream out) {
        // Tag with bit 2 only: one repository id, no codebase, not chunked. readValueHeader
        // accepts exactly this shape.
        out.write_long(0x7fffff02);
        try {
            out.write_string(real().id());
        } catch (BadKind e) {
            throw badTypeCode(e);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // DynAny
    ///////////////////////////////////////////////////////////////////////////////////////////

    public TypeCode type() {
        checkDestroyed();
        return _type;
    }

    public void assign(DynAny dyn_any) throws TypeMismatch {
        checkDestroyed();
        // Types are compared with equivalent, so types that differ only in what equivalent ignores
        // are accepted. A value that the marshalling refuses becomes TypeMismatch, as assign
        // declares no InvalidValue.
        if (!_type.equivalent(dyn_any.type()))
            throw new TypeMismatch();
        try {
            from_any(dyn_any.to_any());
        } catch (InvalidValue e) {
            throw new TypeMismatch();
        }
    }

    public void from_any(Any value) throws TypeMismatch, InvalidValue {
        checkDestroyed();
        if (!_type.equivalent(value.type()))
            throw new TypeMismatch();
        try {
            // A marshalling failure anywhere in the subclass's read, including MARSHAL from
            // readComponent, is reported as InvalidValue.
            readFrom(value.create_input_stream());
        } catch (SystemException e) {
            throw new InvalidValue(e.toString());
        }
        // After a successful read the cursor moves to the first component, or -1 when there are
        // none.
        _index = component_count() > 0 ? 0 : -1;
    }

    public Any to_any() {
        checkDestroyed();
        OutputStream out = _orb.create_output_stream();
        writeTo(out);
        Any a = _orb.create_any();
        // Reading back with _type rather than the real type lets the returned Any carry this
        // DynAny's declared TypeCode.
        a.read_value(out.create_input_stream(), _type);
        return a;
    }

    public boolean equal(DynAny dyn_any) {
        checkDestroyed();
        // Values are compared through their Anys, so two DynAnys with the same content but
        // different cursors are equal.
        return _type.equivalent(dyn_any.type()) && to_any().equal(dyn_any.to_any());
    }

    /** Destroys a top-level DynAny and its components; on a component it does nothing. */
    public void destroy() {
        checkDestroyed();
        // A call on a component returns without marking anything, so the component stays usable.
        if (_parent != null)
            return;
        _destroyed = true;
        for (int i = 0; i < _components.length; i++)
            if (_components[i] instanceof DynAnyImpl)
                ((DynAnyImpl) _components[i]).markDestroyed();
    }

    /** Marks this DynAny and all its components, at any depth, destroyed. */
    private void markDestroyed() {
        _destroyed = true;
        for (int i = 0; i < _components.length; i++)
            if (_components[i] instanceof DynAnyImpl)
                ((DynAnyImpl) _components[i]).markDestroyed();
    }

    public DynAny copy() {
        checkDestroyed();
        // The null parent makes the copy a top-level DynAny that can be destroyed on its own.
        return DynAnyFactoryImpl.createDynAnyFromDynAny(_orb, this, null);
    }

    public boolean seek(int index) {
        // An out-of-range index leaves no current component. From that state next() tries seek(0),
        // so with a last component at index 2, next() fails once and the following next() returns
        // to index 0.
        if (index < 0 || index >= component_count()) {
            _index = -1;
            return false;
        }
        _index = index;
        return true;
    }

    public void rewind() {
        // On a DynAny with no components this leaves _index at -1.
        seek(0);
    }

    public boolean next() {
        return seek(_index + 1);
    }

    public int component_count() {
        return _components.length;
    }

    public DynAny current_component() throws TypeMismatch {
        checkDestroyed();
        if (!hasComponents())
            throw new TypeMismatch();
        // Returns null rather than throwing when there is no current component.
        return _index < 0 ? null : _components[_index];
    }

    public void insert_boolean(boolean value) throws TypeMismatch, InvalidValue {
        // Each insert and get here goes through slot with its own kind. Leaves check their own
        // kind, and constructed DynAnys pass the call to their current component.
        slot(TCKind._tk_boolean).insert_boolean(value);
    }

    public void insert_octet(byte value) throws TypeMismatch, InvalidValue {
        slot(TCKind._tk_octet).insert_octet(value);
    }

    public void insert_char(char value) throws TypeMismatch, InvalidValue {
        slot(TCKind._tk_char).insert_char(value);
    }

    public void insert_short(short value) throws TypeMismatch, InvalidValue {
        slot(TCKind._tk_short).insert_short(value);
    }

    public void insert_ushort(short value) throws TypeMismatch, InvalidValue {
        slot(TCKind._tk_ushort).insert_ushort(value);
    }

    public void insert_long(int value) throws TypeMismatch, InvalidValue {
        slot(TCKind._tk_long).insert_long(value);
    }

    public void insert_ulong(int value) throws TypeMismatch, InvalidValue {
        slot(TCKind._tk_ulong).insert_ulong(value);
    }

    public void insert_float(float value) throws TypeMismatch, InvalidValue {
        slot(TCKind._tk_float).insert_float(value);
    }

    public void insert_double(double value) throws TypeMismatch, InvalidValue {
        slot(TCKind._tk_double).insert_double(value);
    }

    public void insert_string(String value) throws TypeMismatch, InvalidValue {
        // Goes through bounded rather than slot so that the string type's bound is enforced before
        // storing.
        bounded(TCKind._tk_string, value).insert_string(value);
    }

    public void insert_reference(org.omg.CORBA.Object value) throws TypeMismatch, InvalidValue {
        slot(TCKind._tk_objref).insert_Object(value);
    }

    public void insert_typecode(TypeCode value) throws TypeMismatch, InvalidValue {
        slot(TCKind._tk_TypeCode).insert_TypeCode(value);
    }

    public void insert_longlong(long value) throws TypeMismatch, InvalidValue {
        slot(TCKind._tk_longlong).insert_longlong(value);
    }

    public void insert_ulonglong(long value) throws TypeMismatch, InvalidValue {
        slot(TCKind._tk_ulonglong).insert_ulonglong(value);
    }

    public void insert_wchar(char value) throws TypeMismatch, InvalidValue {
        slot(TCKind._tk_wchar).insert_wchar(value);
    }

    public void insert_wstring(String value) throws TypeMismatch, InvalidValue {
        bounded(TCKind._tk_wstring, value).insert_wstring(value);
    }

    public void insert_any(Any value) throws TypeMismatch, InvalidValue {
        slot(TCKind._tk_any).insert_any(value);
    }

    public void insert_dyn_any(DynAny value) throws TypeMismatch, InvalidValue {
        // The value is stored as an Any, so the current slot must be of kind any, not of the given
        // DynAny's own type.
        insert_any(value.to_any());
    }

    /** On a value type DynAny the whole value is set; otherwise the current component's. */
    public void insert_val(java.io.Serializable value) throws TypeMismatch, InvalidValue {
        // A value type is set as one whole value through from_any, so its members are rebuilt from
        // the marshalled form.
        int kind = realKind(_type);
        if (kind == TCKind._tk_value || kind == TCKind._tk_value_box) {
            Any a = _orb.create_any();
            a.insert_Value(value, _type);
            from_any(a);
            return;
        }
        if (!hasComponents())
            throw new TypeMismatch();
        if (_index < 0)
            throw new InvalidValue();
        // Delegating lets the value reach a value-type member at any depth through the chain of
        // current components.
        _components[_index].insert_val(value);
    }

    public boolean get_boolean() throws TypeMismatch, InvalidValue {
        return slot(TCKind._tk_boolean).extract_boolean();
    }

    public byte get_octet() throws TypeMismatch, InvalidValue {
        return slot(TCKind._tk_octet).extract_octet();
    }

    public char get_char() throws TypeMismatch, InvalidValue {
        return slot(TCKind._tk_char).extract_char();
    }

    public short get_short() throws TypeMismatch, InvalidValue {
        return slot(TCKind._tk_short).extract_short();
    }

    public short get_ushort() throws TypeMismatch, InvalidValue {
        return slot(TCKind._tk_ushort).extract_ushort();
    }

    public int get_long() throws TypeMismatch, InvalidValue {
        return slot(TCKind._tk_long).extract_long();
    }

    public int get_ulong() throws TypeMismatch, InvalidValue {
        return slot(TCKind._tk_ulong).extract_ulong();
    }

    public float get_float() throws TypeMismatch, InvalidValue {
        return slot(TCKind._tk_float).extract_float();
    }

    public double get_double() throws TypeMismatch, InvalidValue {
        return slot(TCKind._tk_double).extract_double();
    }

    public String get_string() throws TypeMismatch, InvalidValue {
        return slot(TCKind._tk_string).extract_string();
    }

    public org.omg.CORBA.Object get_reference() throws TypeMismatch, InvalidValue {
        return slot(TCKind._tk_objref).extract_Object();
    }

    public TypeCode get_typecode() throws TypeMismatch, InvalidValue {
        return slot(TCKind._tk_TypeCode).extract_TypeCode();
    }

    public long get_longlong() throws TypeMismatch, InvalidValue {
        return slot(TCKind._tk_longlong).extract_longlong();
    }

    public long get_ulonglong() throws TypeMismatch, InvalidValue {
        return slot(TCKind._tk_ulonglong).extract_ulonglong();
    }

    public char get_wchar() throws TypeMismatch, InvalidValue {
        return slot(TCKind._tk_wchar).extract_wchar();
    }

    public String get_wstring() throws TypeMismatch, InvalidValue {
        return slot(TCKind._tk_wstring).extract_wstring();
    }

    public Any get_any() throws TypeMismatch, InvalidValue {
        return slot(TCKind._tk_any).extract_any();
    }

    public DynAny get_dyn_any() throws TypeMismatch, InvalidValue {
        // The result is a new top-level DynAny over the extracted Any, separate from this one's
        // components.
        return DynAnyFactoryImpl.createDynAnyFromAny(_orb, get_any(), null);
    }

    /** On a value type DynAny the whole value; otherwise the current component's. */
    public java.io.Serializable get_val() throws TypeMismatch, InvalidValue {
        int kind = realKind(_type);
        // The whole value is rebuilt from to_any each call, so the result reflects current member
        // values.
        if (kind == TCKind._tk_value || kind == TCKind._tk_value_box)
            return to_any().extract_Value();
        if (!hasComponents())
            throw new TypeMismatch();
        if (_index < 0)
            throw new InvalidValue();
        return _components[_index].get_val();
    }
}
