/*
 * Represents a union as a discriminator DynAny plus at most one member DynAny, which
 * updateComponents mirrors in _components as one or two entries. Every change to the discriminator
 * goes through setDiscriminatorValue, which marshals a long label value into an Any of the
 * discriminator type. It is followed by select, which maps the value to a member index through
 * unionMemberIndex and creates a new member only when that index changes. readFrom rebuilds both
 * parts from a stream, reading a member only when the discriminator selects one. unusedValue finds
 * a discriminator value that no explicit label claims, and that value serves both for the default
 * member and for no active member.
 */
package com.ibm.rmi.corba.DynamicAny;

import com.ibm.rmi.corba.TCUtility;
import com.ibm.rmi.corba.TypeCodeImpl;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UserException;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyPackage.InvalidValue;
import org.omg.DynamicAny.DynAnyPackage.TypeMismatch;

/**
 * DynAny of a union: the discriminator is component 0 and the active member, when there is one,
 * component 1. A new union has the first member active (or the default member when that comes
 * first).
 */
public class DynUnionImpl extends DynAnyImpl implements org.omg.DynamicAny.DynUnion {

    private DynAny _discriminator;
    private DynAny _member;
    /**
     * Index of the active member in the union type code, or -1 when none is active; select
     * compares against it to decide whether the current member can be kept.
     */
    private int _memberIndex = -1;

    public DynUnionImpl(ORB orb, TypeCodeImpl type) {
        super(orb, type);
        _discriminator = create(discriminatorType());
        try {
            // When defaultIndex() is not 0 and there are members, member 0's label is used;
            // otherwise a value that no label uses is chosen. A default index of -1 with members
            // gives labelValue(0), and a default index of 0 gives unusedValue().
            long value = defaultIndex() != 0 && memberCount() > 0 ? labelValue(0) : unusedValue();
            setDiscriminatorValue(value);
            select(value);
        } catch (TypeMismatch e) {
            // TypeMismatch from unusedValue means every candidate value is taken, and here it is
            // reported as a bad type code.
            throw badTypeCode(e);
        }
        // The position starts on the discriminator, component 0.
        _index = 0;
    }

    public DynUnionImpl(ORB orb, TypeCodeImpl type, DynUnionImpl src) throws TypeMismatch {
        this(orb, type);
        try {
            from_any(src.to_any());
        } catch (InvalidValue e) {
            throw new TypeMismatch(e.getMessage());
        }
    }

    private TypeCode discriminatorType() {
        try {
            return real().discriminator_type();
        } catch (BadKind e) {
            throw badTypeCode(e);
        }
    }

    private int defaultIndex() {
        try {
            return real().default_index();
        } catch (BadKind e) {
            throw badTypeCode(e);
        }
    }

    private long labelValue(int i) {
        try {
            return TypeCodeImpl.labelValue(real().member_label(i));
        } catch (BadKind e) {
            throw badTypeCode(e);
        } catch (Bounds e) {
            throw badTypeCode(e);
        }
    }

    /** A discriminator value that no explicit label has. */
    private long unusedValue() throws TypeMismatch {
        TypeCode discriminator = realType(discriminatorType());
        int kind = discriminator.kind().value();
        // For other kinds, memberCount()+1 candidates are enough: n labels can't cover all of
        // 0..n, so one value stays free. A boolean has only two values and an enum only its member
        // count, so those limits can all be taken.
        long limit = memberCount() + 1;
        try {
            if (kind == TCKind._tk_boolean)
                limit = 2;
            else if (kind == TCKind._tk_enum)
                limit = discriminator.member_count();
        } catch (BadKind e) {
            throw badTypeCode(e);
        }
        // Candidates are tried from 0 upward and the first free one is returned; labels 0 and 2 on
        // a long discriminator give 1.
        for (long value = 0; value < limit; value++) {
            boolean used = false;
            for (int i = 0; i < memberCount() && !used; i++)
                used = i != defaultIndex() && labelValue(i) == value;
            if (!used)
                return value;
        }
        throw new TypeMismatch();
    }

    private void setDiscriminatorValue(long value) {
        TypeCode type = discriminatorType();
        OutputStream out = _orb.create_output_stream();
        // Writes the long as the discriminator's real kind, then reads it back as an Any of the
        // declared type, which may be an alias.
        TCUtility.marshalIn(out, realKind(type), value, null);
        Any a = _orb.create_any();
        a.read_value(out.create_input_stream(), type);
        try {
            _discriminator.from_any(a);
        } catch (UserException e) {
            // A UserException from from_any is turned into the unchecked BAD_TYPECODE, since
            // callers declare none.
            throw new BAD_TYPECODE(e.toString());
        }
    }

    /** Activates the member the discriminator value selects, keeping it if it stays the same. */
    private void select(long value) {
        int index = ((TypeCodeImpl) real()).unionMemberIndex(value);
        // Keeping the existing member when the index is unchanged preserves the value already set
        // in it.
        if (index != _memberIndex || _member == null) {
            _memberIndex = index;
            _member = index >= 0 ? create(memberType(index)) : null;
        }
        updateComponents();
    }

    private void updateComponents() {
        _components = _member == null ? new DynAny[] { _discriminator } : new DynAny[] { _discriminator, _member };
    }

    protected void readFrom(InputStream in) {
        TypeCode type = discriminatorType();
        _discriminator = readComponent(type, in);
        // The discriminator's value decides which member type, if any, follows in the stream.
        long value = TypeCodeImpl.labelValue(_discriminator.to_any());
        _memberIndex = ((TypeCodeImpl) real()).unionMemberIndex(value);
        // Unlike select, readFrom always builds the member anew from the stream.
        _member = _memberIndex >= 0 ? readComponent(memberType(_memberIndex), in) : null;
        updateComponents();
    }

    protected void writeTo(OutputStream out) {
        writeComponent(_discriminator, out);
        if (_member != null)
            writeComponent(_member, out);
    }

    public DynAny get_discriminator() {
        checkDestroyed();
        return _discriminator;
    }

    public void set_discriminator(DynAny d) throws TypeMismatch {
        checkDestroyed();
        // Type codes are compared with equivalent, so an alias of the discriminator type is
        // accepted.
        if (!discriminatorType().equivalent(d.type()))
            throw new TypeMismatch();
        long value = TypeCodeImpl.labelValue(d.to_any());
        // The value is copied into the existing _discriminator rather than storing d itself.
        setDiscriminatorValue(value);
        select(value);
        // The position moves to the member when one is active; otherwise it stays on the
        // discriminator.
        _index = _member == null ? 0 : 1;
    }

    public void set_to_default_member() throws TypeMismatch {
        checkDestroyed();
        // Allowed only for a union that has a default member; a negative defaultIndex() means it
        // has none.
        if (defaultIndex() < 0)
            throw new TypeMismatch();
        // A value that no explicit label uses selects the default member.
        long value = unusedValue();
        setDiscriminatorValue(value);
        select(value);
        _index = 0;
    }

    public void set_to_no_active_member() throws TypeMismatch {
        checkDestroyed();
        // The reverse case: allowed only when there is no default member, where a free value
        // selects no member at all.
        if (defaultIndex() >= 0)
            throw new TypeMismatch();
        long value = unusedValue();
        setDiscriminatorValue(value);
        select(value);
        _index = 0;
    }

    public boolean has_no_active_member() {
        checkDestroyed();
        return _member == null;
    }

    public TCKind discriminator_kind() {
        checkDestroyed();
        return realType(discriminatorType()).kind();
    }

    public TCKind member_kind() throws InvalidValue {
        checkDestroyed();
        if (_member == null)
            throw new InvalidValue();
        // _memberIndex is valid whenever _member is non-null, because select and readFrom set the
        // two together.
        return memberType(_memberIndex).kind();
    }

    public DynAny member() throws InvalidValue {
        checkDestroyed();
        if (_member == null)
            throw new InvalidValue();
        return _member;
    }

    public String member_name() throws InvalidValue {
        checkDestroyed();
        if (_member == null)
            throw new InvalidValue();
        return memberName(_memberIndex);
    }
}
