/*
 * Implements CORBA TypeCodes of every kind in one mutable class, and adds the operations the ORB
 * needs on them: comparison, compaction, copying and encoding of values, and CDR reading and
 * writing. Each constructor fills only the fields of its kind, converts foreign TypeCodes with
 * convertToNative, and for struct, union, alias, value box and value calls resolveRecursion so
 * that placeholders inside point at the new TypeCode. Every public accessor goes through real(),
 * so a resolved placeholder behaves as its target. Writing and reading share position bookkeeping:
 * write maps each enclosing TypeCode to the outermost offset of its kind for indirections, and
 * read maps offsets back to the TypeCodes built so far.
 */
package com.ibm.rmi.corba;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * The ORB's TypeCode. One class holds every kind; the fields a kind does not use stay at their
 * defaults. A TypeCode made by create_recursive_tc (or the content of create_recursive_sequence_tc)
 * is a placeholder until the enclosing struct, union or value that it names is built; from then on
 * it stands for that TypeCode. On the wire it follows the CDR TypeCode encoding: the kind, then the
 * simple parameters inline or the complex ones in an encapsulation, and an indirection (kind
 * 0xffffffff) for a TypeCode that encloses the one being written.
 */
public final class TypeCodeImpl extends TypeCode {

    /** Kind of a recursive placeholder; never seen outside this class. */
    private static final int tk_recursive = -2;

    /** The indirection tag that stands in place of a kind. */
    private static final int INDIRECTION = -1;

    /**
     * Indexed by kind value, from tk_null (0) up to tk_abstract_interface, so get_primitive_tc can
     * index it directly. The entries are shared by every caller.
     */
    private static final TypeCodeImpl[] primitives = new TypeCodeImpl[TCKind._tk_abstract_interface + 1];

    static {
        // Every kind first gets an empty-parameter TypeCode; the objref slot is then replaced so
        // that the bare objref carries an id and a name.
        for (int i = 0; i < primitives.length; i++)
            primitives[i] = new TypeCodeImpl(i);
        primitives[TCKind._tk_objref] = new TypeCodeImpl(null, TCKind._tk_objref, "IDL:omg.org/CORBA/Object:1.0", "Object");
    }

    /**
     * Used to create AnyImpl union labels while reading, and passed on to copies made by compact.
     */
    private transient ORB _orb;
    private int _kind;
    /**
     * Empty defaults instead of null let id and name be compared and written without null checks,
     * and let member loops run zero times for kinds that have no members.
     */
    private String _id = "";
    private String _name = "";
    private String[] _memberNames = new String[0];
    private TypeCodeImpl[] _memberTypes = new TypeCodeImpl[0];
    /**
     * Set only for unions, in the same order as the member names; _defaultIndex stays -1 when no
     * member is the default.
     */
    private Any[] _unionLabels;
    private TypeCodeImpl _discriminator;
    private int _defaultIndex = -1;
    /**
     * The bound of a string, wstring or sequence (copy treats 0 as no bound for a sequence), or
     * the element count of an array.
     */
    private int _length;
    private TypeCodeImpl _contentType;
    /**
     * _digits and _scale are used only by fixed; _typeModifier, _concreteBase and _memberAccess
     * are used only by value.
     */
    private short _digits;
    private short _scale;
    private short _typeModifier;
    private TypeCodeImpl _concreteBase;
    private short[] _memberAccess;
    // Placeholders only: the TypeCode this one stands for once resolved, and for a recursive
    // sequence the number of enclosing struct/union levels (0 for create_recursive_tc, which is
    // resolved by repository id).
    private TypeCodeImpl _target;
    private int _recursiveDepth;

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Construction
    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * A TypeCode of the given kind with empty parameters.
     */
    public TypeCodeImpl(int kind) {
        // All other fields keep their defaults, so new TypeCodeImpl(TCKind._tk_long) is already
        // complete; for composite kinds, copyFrom or readParams fills in the rest.
        _kind = kind;
    }

    /** objref, native, abstract_interface */
    public TypeCodeImpl(ORB orb, int kind, String id, String name) {
        this(kind);
        _orb = orb;
        // A null id or name is stored as an empty string, so id() and name() never return null.
        _id = id == null ? "" : id;
        _name = name == null ? "" : name;
    }

    /** struct, except */
    public TypeCodeImpl(ORB orb, int kind, String id, String name, StructMember[] members) {
        this(orb, kind, id, name);
        // A null member array gives a struct with no members. Each member type goes through
        // convertToNative, so the member arrays hold only TypeCodeImpl objects.
        int n = members == null ? 0 : members.length;
        _memberNames = new String[n];
        _memberTypes = new TypeCodeImpl[n];
        for (int i = 0; i < n; i++) {
            _memberNames[i] = members[i].name;
            _memberTypes[i] = convertToNative(orb, members[i].type);
        }
        // Runs after all members are set, because a member may hold a create_recursive_tc
        // placeholder with this id, or a recursive sequence whose offset counts up to this struct.
        resolveRecursion();
    }

    /** union; the member whose label is the octet 0 is the default member. */
    public TypeCodeImpl(ORB orb, int kind, String id, String name, TypeCode discriminator, UnionMember[] members) {
        this(orb, kind, id, name);
        _discriminator = convertToNative(orb, discriminator);
        int n = members == null ? 0 : members.length;
        _memberNames = new String[n];
        _memberTypes = new TypeCodeImpl[n];
        _unionLabels = new Any[n];
        for (int i = 0; i < n; i++) {
            _memberNames[i] = members[i].name;
            _memberTypes[i] = convertToNative(orb, members[i].type);
            _unionLabels[i] = members[i].label;
            // An octet label marks the default member. If several labels are octets, the last such
            // index is kept. Every label must be non-null, since its type is read.
            if (members[i].label.type().kind().value() == TCKind._tk_octet)
                _defaultIndex = i;
        }
        resolveRecursion();
    }

    /** enum */
    public TypeCodeImpl(ORB orb, int kind, String id, String name, String[] members) {
        this(orb, kind, id, name);
        // Copied so that later changes to the caller's array do not show here; enums have names
        // only, so _memberTypes stays empty.
        _memberNames = members == null ? new String[0] : members.clone();
    }

    /** alias, value_box */
    public TypeCodeImpl(ORB orb, int kind, String id, String name, TypeCode content) {
        this(orb, kind, id, name);
        // The content may itself be a placeholder, which resolveRecursion binds when its id
        // matches this TypeCode.
        _contentType = convertToNative(orb, content);
        resolveRecursion();
    }

    /** string, wstring */
    public TypeCodeImpl(ORB orb, int kind, int bound) {
        this(kind);
        _orb = orb;
        _length = bound;
    }

    /** sequence, array */
    public TypeCodeImpl(ORB orb, int kind, int length, TypeCode element) {
        // Chains to the bound constructor, so _length holds the sequence bound or the array
        // length.
        this(orb, kind, length);
        _contentType = convertToNative(orb, element);
    }

    /** A sequence whose elements are the enclosing struct or union offset levels up. */
    public TypeCodeImpl(ORB orb, int kind, int bound, int offset) {
        this(orb, kind, bound);
        // The element is a fresh placeholder carrying offset as its depth. No resolveRecursion
        // runs here, so it stays unresolved until a struct or union built around this sequence, at
        // the given number of levels, binds it in resolveSlot.
        _contentType = new TypeCodeImpl(tk_recursive);
        _contentType._recursiveDepth = offset;
    }

    /** fixed */
    public TypeCodeImpl(ORB orb, int kind, short digits, short scale) {
        this(kind);
        _orb = orb;
        _digits = digits;
        _scale = scale;
    }

    /** value */
    public TypeCodeImpl(ORB orb, int kind, String id, String name, short typeModifier,
                        TypeCode concreteBase, ValueMember[] members) {
        this(orb, kind, id, name);
        _typeModifier = typeModifier;
        // A null base stays null; writeParams encodes it as a tk_null TypeCode.
        _concreteBase = concreteBase == null ? null : convertToNative(orb, concreteBase);
        int n = members == null ? 0 : members.length;
        _memberNames = new String[n];
        _memberTypes = new TypeCodeImpl[n];
        _memberAccess = new short[n];
        for (int i = 0; i < n; i++) {
            _memberNames[i] = members[i].name;
            _memberTypes[i] = convertToNative(orb, members[i].type);
            _memberAccess[i] = members[i].access;
        }
        resolveRecursion();
    }

    /** The placeholder of create_recursive_tc: it stands for the enclosing TypeCode with this id. */
    public TypeCodeImpl(ORB orb, String id) {
        // Kind tk_recursive with depth 0, so resolveSlot matches it by repository id. Its target
        // is the first TypeCode built afterwards around it with an equal id whose constructor runs
        // resolveRecursion, of any kind. Until then every accessor throws BAD_TYPECODE.
        this(orb, tk_recursive, id, "");
    }

    /**
     * A copy of any TypeCode. The parameters of a TypeCodeImpl are shared; another
     * implementation's TypeCode is read through its accessors, member by member.
     */
    public TypeCodeImpl(ORB orb, TypeCode tc) {
        // Starts as tk_null and copyFrom overwrites the kind. The identity map lets a foreign
        // TypeCode that reaches itself through its members be copied once, with the cycle pointing
        // back at the copy.
        this(TCKind._tk_null);
        _orb = orb;
        copyFrom(orb, tc, new IdentityHashMap());
    }

    /**
     * The TypeCode itself when it is a TypeCodeImpl, else a TypeCodeImpl copy of it.
     */
    public static TypeCodeImpl convertToNative(ORB orb, TypeCode tc) {
        // Returns the same object where it can, so placeholder binding and identity checks act on
        // the caller's TypeCodeImpl; null comes back as null.
        if (tc == null || tc instanceof TypeCodeImpl)
            return (TypeCodeImpl) tc;
        return new TypeCodeImpl(orb, tc);
    }

    public static TypeCodeImpl get_primitive_tc(TCKind kind) {
        return get_primitive_tc(kind.value());
    }

    /**
     * The shared TypeCode of a kind with empty parameters (CORBA::Object's for objref); the ORB
     * also uses these for the bare objref, value and abstract interface TypeCodes.
     */
    public static TypeCodeImpl get_primitive_tc(int kind) {
        // Negative kinds, including the placeholder kind -2, and kinds above tk_abstract_interface
        // are rejected with BAD_PARAM.
        if (kind < 0 || kind >= primitives.length)
            throw new BAD_PARAM("Invalid TCKind " + kind, 0, CompletionStatus.COMPLETED_NO);
        return primitives[kind];
    }

    private void copyFrom(ORB orb, TypeCode tc, IdentityHashMap done) {
        // Recorded before any recursion, so a member that reaches back to tc is mapped to this
        // copy by convert instead of being copied again without end.
        done.put(tc, this);
        // A TypeCodeImpl source is copied by reference: arrays and member TypeCodes are shared
        // with the source, so the copy must replace an array rather than change it in place.
        if (tc instanceof TypeCodeImpl) {
            TypeCodeImpl t = (TypeCodeImpl) tc;
            _kind = t._kind;
            _id = t._id;
            _name = t._name;
            _memberNames = t._memberNames;
            _memberTypes = t._memberTypes;
            _unionLabels = t._unionLabels;
            _discriminator = t._discriminator;
            _defaultIndex = t._defaultIndex;
            _length = t._length;
            _contentType = t._contentType;
            _digits = t._digits;
            _scale = t._scale;
            _typeModifier = t._typeModifier;
            _concreteBase = t._concreteBase;
            _memberAccess = t._memberAccess;
            _target = t._target;
            _recursiveDepth = t._recursiveDepth;
            return;
        }
        try {
            _kind = tc.kind().value();
            // id() and name() are called only for kinds that have them, because other kinds throw
            // BadKind.
            if (hasId(_kind)) {
                _id = tc.id();
                _name = tc.name();
            }
            switch (_kind) {
            case TCKind._tk_struct:
            case TCKind._tk_except:
            case TCKind._tk_union:
            case TCKind._tk_enum:
            case TCKind._tk_value: {
                int n = tc.member_count();
                _memberNames = new String[n];
                // Enum members have names but no types, so the type array is empty for enums.
                _memberTypes = new TypeCodeImpl[_kind == TCKind._tk_enum ? 0 : n];
                if (_kind == TCKind._tk_union) {
                    _unionLabels = new Any[n];
                    _discriminator = convert(orb, tc.discriminator_type(), done);
                    _defaultIndex = tc.default_index();
                }
                if (_kind == TCKind._tk_value) {
                    _memberAccess = new short[n];
                    _typeModifier = tc.type_modifier();
                    TypeCode base = tc.concrete_base_type();
                    _concreteBase = base == null ? null : convert(orb, base, done);
                }
                for (int i = 0; i < n; i++) {
                    _memberNames[i] = tc.member_name(i);
                    if (_kind == TCKind._tk_enum)
                        continue;
                    // convert shares the done map, so a member that is tc itself, or any TypeCode
                    // already being copied, maps to its copy.
                    _memberTypes[i] = convert(orb, tc.member_type(i), done);
                    if (_kind == TCKind._tk_union)
                        _unionLabels[i] = tc.member_label(i);
                    if (_kind == TCKind._tk_value)
                        _memberAccess[i] = tc.member_visibility(i);
                }
                break;
            }
            case TCKind._tk_string:
            case TCKind._tk_wstring:
                _length = tc.length();
                break;
            case TCKind._tk_sequence:
            case TCKind._tk_array:
                _length = tc.length();
                _contentType = convert(orb, tc.content_type(), done);
                break;
            case TCKind._tk_alias:
            case TCKind._tk_value_box:
                _contentType = convert(orb, tc.content_type(), done);
                break;
            case TCKind._tk_fixed:
                _digits = tc.fixed_digits();
                _scale = tc.fixed_scale();
                break;
            default:
                break;
            }
        } catch (BadKind e) {
            // A foreign TypeCode that refuses an accessor its own kind should support is reported
            // as BAD_TYPECODE.
            throw new BAD_TYPECODE("Inconsistent TypeCode: " + e, 0, CompletionStatus.COMPLETED_NO);
        } catch (Bounds e) {
            throw new BAD_TYPECODE("Inconsistent TypeCode: " + e, 0, CompletionStatus.COMPLETED_NO);
        }
    }

    private static TypeCodeImpl convert(ORB orb, TypeCode tc, IdentityHashMap done) {
        if (tc instanceof TypeCodeImpl)
            return (TypeCodeImpl) tc;
        // A foreign TypeCode already in done gets its existing copy, which may still be being
        // filled while a cycle is being copied.
        TypeCodeImpl result = (TypeCodeImpl) done.get(tc);
        if (result == null) {
            result = new TypeCodeImpl(TCKind._tk_null);
            result._orb = orb;
            result.copyFrom(orb, tc, done);
        }
        return result;
    }

    /**
     * Points the placeholders inside this new TypeCode at it: those of create_recursive_tc that
     * carry its repository id, and recursive sequences whose offset reaches up to it.
     */
    private void resolveRecursion() {
        // seen starts with this, so a member path leading back to the new TypeCode stops instead
        // of looping; depth 1 counts this TypeCode as the first level up.
        IdentityHashMap seen = new IdentityHashMap();
        seen.put(this, this);
        resolveIn(this, 1, seen);
    }

    private void resolveIn(TypeCodeImpl tc, int depth, IdentityHashMap seen) {
        // Slots are replaced in place in the members' own arrays, so a bound placeholder drops out
        // of the tree in favour of its target.
        TypeCodeImpl[] members = tc._memberTypes;
        for (int i = 0; i < members.length; i++)
            members[i] = resolveSlot(members[i], depth, seen);
        if (tc._contentType != null)
            tc._contentType = resolveSlot(tc._contentType, depth, seen);
    }

    private TypeCodeImpl resolveSlot(TypeCodeImpl child, int depth, IdentityHashMap seen) {
        if (child == null)
            return null;
        if (child._kind == tk_recursive) {
            // A placeholder that was already bound, for example one shared by two slots, is
            // swapped for its target.
            if (child._target != null)
                return child._target;
            // Depth 0 marks a create_recursive_tc placeholder, which is matched by repository id;
            // otherwise the offset must equal the level count at this slot. Example: struct S
            // holding sequence<S> made with offset 1 — resolveIn(S, 1) reaches the sequence at
            // depth 1 and its content matches 1, so it is bound to S.
            boolean match = child._recursiveDepth == 0 ? _id.equals(child._id) : child._recursiveDepth == depth;
            // An offset placeholder binds only to a struct, union, value or except, while an id
            // match binds for any kind whose constructor calls resolveRecursion.
            if (match && (_kind == TCKind._tk_struct || _kind == TCKind._tk_union
                          || _kind == TCKind._tk_value || _kind == TCKind._tk_except || child._recursiveDepth == 0)) {
                child._target = this;
                return this;
            }
            // No match: the placeholder is left for the constructor of an outer TypeCode.
            return child;
        }
        // seen.put returns null only on the first visit, so each TypeCode in the tree is walked
        // once, even when it is shared or cyclic.
        if (seen.put(child, child) == null) {
            int k = child._kind;
            // Only struct, union, except and value add a level; sequences, arrays, aliases and
            // value boxes pass the depth on unchanged.
            boolean level = k == TCKind._tk_struct || k == TCKind._tk_union || k == TCKind._tk_except
                            || k == TCKind._tk_value;
            resolveIn(child, level ? depth + 1 : depth, seen);
        }
        return child;
    }

    /** The TypeCode a resolved placeholder stands for, or this TypeCode. */
    private TypeCodeImpl real() {
        // Follows a chain of bound placeholders. An unbound one has no kind to report, so every
        // accessor that goes through real() throws BAD_TYPECODE for it.
        TypeCodeImpl tc = this;
        while (tc._kind == tk_recursive) {
            if (tc._target == null)
                throw new BAD_TYPECODE("Unresolved recursive TypeCode " + tc._id, 0, CompletionStatus.COMPLETED_NO);
            tc = tc._target;
        }
        return tc;
    }

    /**
     * The kinds whose encoding carries a repository id and a name; id() and name() throw BadKind
     * for any other kind.
     */
    private static boolean hasId(int kind) {
        switch (kind) {
        case TCKind._tk_objref:
        case TCKind._tk_struct:
        case TCKind._tk_union:
        case TCKind._tk_enum:
        case TCKind._tk_alias:
        case TCKind._tk_except:
        case TCKind._tk_value:
        case TCKind._tk_value_box:
        case TCKind._tk_native:
        case TCKind._tk_abstract_interface:
            return true;
        default:
            return false;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // org.omg.CORBA.TypeCode
    ///////////////////////////////////////////////////////////////////////////////////////////

    public TCKind kind() {
        return TCKind.from_int(real()._kind);
    }

    public String id() throws BadKind {
        TypeCodeImpl tc = real();
        if (!hasId(tc._kind))
            throw new BadKind();
        return tc._id;
    }

    public String name() throws BadKind {
        TypeCodeImpl tc = real();
        if (!hasId(tc._kind))
            throw new BadKind();
        return tc._name;
    }

    public int member_count() throws BadKind {
        TypeCodeImpl tc = real();
        switch (tc._kind) {
        case TCKind._tk_struct:
        case TCKind._tk_union:
        case TCKind._tk_enum:
        case TCKind._tk_except:
        case TCKind._tk_value:
            return tc._memberNames.length;
        default:
            throw new BadKind();
        }
    }

    public String member_name(int index) throws BadKind, Bounds {
        TypeCodeImpl tc = real();
        // member_count checks the kind (BadKind for kinds without members) and also gives the
        // upper bound of the index.
        if (index < 0 || index >= tc.member_count())
            throw new Bounds();
        return tc._memberNames[index];
    }

    public TypeCode member_type(int index) throws BadKind, Bounds {
        TypeCodeImpl tc = real();
        if (tc._kind == TCKind._tk_enum)
            throw new BadKind();
        if (index < 0 || index >= tc.member_count())
            throw new Bounds();
        // A member that is still an unbound placeholder is returned as it is, rather than making
        // real() throw.
        return tc._memberTypes[index].realIfResolved();
    }

    public Any member_label(int index) throws BadKind, Bounds {
        TypeCodeImpl tc = real();
        if (tc._kind != TCKind._tk_union)
            throw new BadKind();
        // Labels run parallel to the member names, so the names array gives the bound.
        if (index < 0 || index >= tc._memberNames.length)
            throw new Bounds();
        return tc._unionLabels[index];
    }

    public TypeCode discriminator_type() throws BadKind {
        TypeCodeImpl tc = real();
        if (tc._kind != TCKind._tk_union)
            throw new BadKind();
        return tc._discriminator;
    }

    public int default_index() throws BadKind {
        TypeCodeImpl tc = real();
        if (tc._kind != TCKind._tk_union)
            throw new BadKind();
        return tc._defaultIndex;
    }

    public int length() throws BadKind {
        TypeCodeImpl tc = real();
        switch (tc._kind) {
        case TCKind._tk_string:
        case TCKind._tk_wstring:
        case TCKind._tk_sequence:
        case TCKind._tk_array:
            return tc._length;
        default:
            throw new BadKind();
        }
    }

    public TypeCode content_type() throws BadKind {
        TypeCodeImpl tc = real();
        switch (tc._kind) {
        case TCKind._tk_sequence:
        case TCKind._tk_array:
        case TCKind._tk_alias:
        case TCKind._tk_value_box:
            return tc._contentType.realIfResolved();
        default:
            throw new BadKind();
        }
    }

    public short fixed_digits() throws BadKind {
        TypeCodeImpl tc = real();
        if (tc._kind != TCKind._tk_fixed)
            throw new BadKind();
        return tc._digits;
    }

    public short fixed_scale() throws BadKind {
        TypeCodeImpl tc = real();
        if (tc._kind != TCKind._tk_fixed)
            throw new BadKind();
        return tc._scale;
    }

    public short member_visibility(int index) throws BadKind, Bounds {
        TypeCodeImpl tc = real();
        if (tc._kind != TCKind._tk_value)
            throw new BadKind();
        if (index < 0 || index >= tc._memberNames.length)
            throw new Bounds();
        return tc._memberAccess[index];
    }

    public short type_modifier() throws BadKind {
        TypeCodeImpl tc = real();
        if (tc._kind != TCKind._tk_value)
            throw new BadKind();
        return tc._typeModifier;
    }

    public TypeCode concrete_base_type() throws BadKind {
        TypeCodeImpl tc = real();
        if (tc._kind != TCKind._tk_value)
            throw new BadKind();
        return tc._concreteBase;
    }

    /** An unresolved placeholder is handed out as it is (still to be resolved). */
    private TypeCodeImpl realIfResolved() {
        // Only an unbound placeholder escapes real(); a bound one returns its target.
        return (_kind == tk_recursive && _target == null) ? this : real();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Comparison
    ///////////////////////////////////////////////////////////////////////////////////////////

    public boolean equal(TypeCode tc) {
        // Each call starts a fresh list of pending pairs.
        return compare(tc, false, new ArrayList());
    }

    public boolean equivalent(TypeCode tc) {
        return compare(tc, true, new ArrayList());
    }

    /**
     * equal compares every parameter. equivalent first looks through aliases, decides by
     * repository id when both sides have one, and ignores names. Pairs under comparison are
     * remembered so recursive TypeCodes end.
     */
    private boolean compare(TypeCode other, boolean equivalent, List pending) {
        if (other == null)
            return false;
        TypeCodeImpl tc = real();
        if (equivalent) {
            // getRealTypeCode on a TypeCodeImpl yields a TypeCodeImpl, because content_type here
            // returns a TypeCodeImpl.
            tc = (TypeCodeImpl) TCUtility.getRealTypeCode(tc);
            other = TCUtility.getRealTypeCode(other);
        }
        if (tc == other)
            return true;
        // pending holds pairs flattened as tc, other, tc, other, compared by identity. A pair
        // already under comparison is taken as equal, which ends the recursion on cyclic
        // TypeCodes. Pairs are never removed, so they stay assumed equal for the rest of this
        // comparison.
        for (int i = 0; i < pending.size(); i += 2)
            if (pending.get(i) == tc && pending.get(i + 1) == other)
                return true;
        pending.add(tc);
        pending.add(other);
        try {
            int kind = tc._kind;
            if (other.kind().value() != kind)
                return false;
            if (hasId(kind)) {
                String otherId = other.id();
                if (equivalent) {
                    // When both ids are non-empty, equivalence is decided by id alone: two structs
                    // with one id are equivalent even if their members differ. If either id is
                    // empty, the structure is compared instead.
                    if (tc._id.length() > 0 && otherId.length() > 0)
                        return tc._id.equals(otherId);
                } else if (!tc._id.equals(otherId) || !tc._name.equals(other.name())) {
                    return false;
                }
            }
            switch (kind) {
            case TCKind._tk_string:
            case TCKind._tk_wstring:
                return tc._length == other.length();
            case TCKind._tk_fixed:
                return tc._digits == other.fixed_digits() && tc._scale == other.fixed_scale();
            case TCKind._tk_sequence:
            case TCKind._tk_array:
                if (tc._length != other.length())
                    return false;
                return tc._contentType.compare(other.content_type(), equivalent, pending);
            case TCKind._tk_alias:
            case TCKind._tk_value_box:
                return tc._contentType.compare(other.content_type(), equivalent, pending);
            case TCKind._tk_enum:
            case TCKind._tk_struct:
            case TCKind._tk_except:
            case TCKind._tk_union:
            case TCKind._tk_value: {
                int n = tc._memberNames.length;
                if (other.member_count() != n)
                    return false;
                if (kind == TCKind._tk_union) {
                    if (tc._defaultIndex != other.default_index()
                        || !tc._discriminator.compare(other.discriminator_type(), equivalent, pending))
                        return false;
                }
                if (kind == TCKind._tk_value) {
                    if (tc._typeModifier != other.type_modifier())
                        return false;
                    TypeCode base = other.concrete_base_type();
                    // A null base and a tk_null base count as the same, since writeParams encodes
                    // a null base as tk_null and readParams brings it back as a tk_null TypeCode.
                    boolean noBase = tc._concreteBase == null || tc._concreteBase._kind == TCKind._tk_null;
                    boolean otherNoBase = base == null || base.kind().value() == TCKind._tk_null;
                    if (noBase != otherNoBase
                        || (!noBase && !tc._concreteBase.compare(base, equivalent, pending)))
                        return false;
                }
                for (int i = 0; i < n; i++) {
                    // equivalent ignores member names; equal requires them to match one for one.
                    if (!equivalent && !tc._memberNames[i].equals(other.member_name(i)))
                        return false;
                    if (kind == TCKind._tk_enum)
                        continue;
                    if (!tc._memberTypes[i].compare(other.member_type(i), equivalent, pending))
                        return false;
                    // Labels are compared as longs through labelValue. The default member is
                    // skipped, because its label only marks the default.
                    if (kind == TCKind._tk_union && i != tc._defaultIndex
                        && labelValue(tc._unionLabels[i]) != labelValue(other.member_label(i)))
                        return false;
                    if (kind == TCKind._tk_value && tc._memberAccess[i] != other.member_visibility(i))
                        return false;
                }
                return true;
            }
            default:
                // Kinds without parameters, and objref, native and abstract_interface after the id
                // check, are equal once their kinds match.
                return true;
            }
        } catch (BadKind e) {
            // A BadKind or Bounds from the other TypeCode means its shape differs, so the two are
            // not equal.
            return false;
        } catch (Bounds e) {
            return false;
        }
    }

    /**
     * A copy without the optional names (the TypeCode's own and its members'); repository ids,
     * aliases and enum member names stay.
     */
    public TypeCode get_compact_typecode() {
        // done maps each original to its compact copy, so shared and recursive members are
        // compacted once and cycles close back on the copy.
        return compact(new IdentityHashMap());
    }

    private TypeCodeImpl compact(IdentityHashMap done) {
        TypeCodeImpl tc = real();
        TypeCodeImpl c = (TypeCodeImpl) done.get(tc);
        if (c != null)
            return c;
        c = new TypeCodeImpl(tc._kind);
        // Registered before recursing, so a member that leads back to tc gets c instead of
        // recursing without end.
        done.put(tc, c);
        // copyFrom shares the source's arrays; the names array (except for enums) and the member
        // type array are then replaced by new ones, so the original TypeCode is not changed.
        c.copyFrom(tc._orb, tc, new IdentityHashMap());
        c._name = "";
        if (tc._kind != TCKind._tk_enum) {
            c._memberNames = new String[tc._memberNames.length];
            java.util.Arrays.fill(c._memberNames, "");
        }
        c._memberTypes = new TypeCodeImpl[tc._memberTypes.length];
        for (int i = 0; i < c._memberTypes.length; i++)
            c._memberTypes[i] = tc._memberTypes[i].compact(done);
        if (tc._contentType != null)
            c._contentType = tc._contentType.compact(done);
        if (tc._discriminator != null)
            c._discriminator = tc._discriminator.compact(done);
        if (tc._concreteBase != null)
            c._concreteBase = tc._concreteBase.compact(done);
        return c;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Unions
    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * The value of a union label (or of any discriminator held in an Any) as a long: integers as
     * they are, boolean as 1 or 0, chars as their code, enums as their ordinal.
     */
    public static long labelValue(Any label) {
        // Aliases are resolved, so a label of an aliased integer type still maps to a long.
        TypeCode type = TCUtility.getRealTypeCode(label.type());
        switch (type.kind().value()) {
        case TCKind._tk_short:
            return label.extract_short();
        case TCKind._tk_ushort:
            return label.extract_ushort();
        case TCKind._tk_long:
            return label.extract_long();
        case TCKind._tk_ulong:
            return label.extract_ulong();
        case TCKind._tk_longlong:
            return label.extract_longlong();
        case TCKind._tk_ulonglong:
            return label.extract_ulonglong();
        case TCKind._tk_boolean:
            return label.extract_boolean() ? 1L : 0L;
        case TCKind._tk_char:
            return label.extract_char();
        case TCKind._tk_wchar:
            return label.extract_wchar();
        case TCKind._tk_octet:
            return label.extract_octet();
        case TCKind._tk_enum:
            // An enum label is read back from the Any's stream as its ordinal, a CDR long.
            return label.create_input_stream().read_long();
        default:
            // Floating, string and other kinds cannot serve as union labels.
            throw new BAD_TYPECODE("Invalid union label kind " + type.kind().value(), 0, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * The index of the union member selected by a discriminator value: the member with that
     * label, else the default member, else -1 (no active member).
     */
    public int unionMemberIndex(long discriminator) {
        TypeCodeImpl tc = real();
        // A linear scan that skips the default member. Example: labels 1 and 2 at indexes 0 and 1
        // and a default at index 2 — discriminator 2 returns 1, discriminator 7 returns 2, and
        // with no default 7 returns -1.
        for (int i = 0; i < tc._memberNames.length; i++)
            if (i != tc._defaultIndex && labelValue(tc._unionLabels[i]) == discriminator)
                return i;
        return tc._defaultIndex;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Values
    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Copies one value of this type from in to out, reading and writing each primitive in turn.
     */
    public void copy(InputStream in, OutputStream out) {
        TypeCodeImpl tc = real();
        int kind = tc._kind;
        switch (kind) {
        case TCKind._tk_null:
        case TCKind._tk_void:
            return;
        case TCKind._tk_alias:
            tc._contentType.copy(in, out);
            return;
        case TCKind._tk_except:
            // An exception on the wire starts with its repository id string, which is copied
            // before its members.
            out.write_string(in.read_string());
            // fall through: the members follow the repository id
        case TCKind._tk_struct:
            for (int i = 0; i < tc._memberTypes.length; i++)
                tc._memberTypes[i].copy(in, out);
            return;
        case TCKind._tk_union: {
            // The discriminator is read into the long holder, written back unchanged, and then
            // decides which member follows, if any.
            int dkind = TCUtility.getRealTypeCode(tc._discriminator).kind().value();
            long[] value = new long[1];
            TCUtility.unmarshalIn(in, dkind, value, new Object[1]);
            TCUtility.marshalIn(out, dkind, value[0], null);
            int index = tc.unionMemberIndex(value[0]);
            if (index >= 0)
                tc._memberTypes[index].copy(in, out);
            return;
        }
        case TCKind._tk_sequence: {
            int n = in.read_ulong();
            // A bound of 0 means no bound; a count above a non-zero bound is rejected before any
            // element is copied or written.
            if (tc._length != 0 && n > tc._length)
                throw new MARSHAL("Sequence of " + n + " exceeds bound " + tc._length, 0, CompletionStatus.COMPLETED_NO);
            out.write_ulong(n);
            copyElements(tc._contentType, n, in, out);
            return;
        }
        case TCKind._tk_array:
            // An array carries no count on the wire; its length comes from the TypeCode.
            copyElements(tc._contentType, tc._length, in, out);
            return;
        case TCKind._tk_fixed: {
            // Packed decimal holds one digit per half-octet plus a sign half-octet: 5 digits give
            // (5+2)/2 = 3 octets (5 digits and the sign), and 4 digits also give 3, with a leading
            // zero half.
            byte[] bcd = new byte[(tc._digits + 2) / 2];
            in.read_octet_array(bcd, 0, bcd.length);
            out.write_octet_array(bcd, 0, bcd.length);
            return;
        }
        case TCKind._tk_value:
        case TCKind._tk_value_box:
            ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value(
                ((org.omg.CORBA_2_3.portable.InputStream) in).read_value());
            return;
        case TCKind._tk_abstract_interface: {
            // A leading boolean says what follows: true for an object reference, false for a
            // value.
            boolean isObject = in.read_boolean();
            out.write_boolean(isObject);
            if (isObject)
                out.write_Object(in.read_Object());
            else
                ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value(
                    ((org.omg.CORBA_2_3.portable.InputStream) in).read_value());
            return;
        }
        case TCKind._tk_native:
            throw new MARSHAL("Cannot marshal a native value", 0, CompletionStatus.COMPLETED_NO);
        case TCKind._tk_longdouble:
            throw new NO_IMPLEMENT("long double is not supported", 0, CompletionStatus.COMPLETED_NO);
        default: {
            // Primitive kinds, enums, strings, Anys, TypeCodes, principals and object references
            // pass through the long and Object holders of TCUtility.
            long[] primitive = new long[1];
            Object[] complex = new Object[1];
            TCUtility.unmarshalIn(in, kind, primitive, complex);
            TCUtility.marshalIn(out, kind, primitive[0], complex[0]);
        }
        }
    }

    private static void copyElements(TypeCodeImpl element, int n, InputStream in, OutputStream out) {
        // Octet elements are copied as one bulk array instead of n single reads and writes.
        if (element.real()._kind == TCKind._tk_octet) {
            byte[] bytes = new byte[n];
            in.read_octet_array(bytes, 0, n);
            out.write_octet_array(bytes, 0, n);
            return;
        }
        for (int i = 0; i < n; i++)
            element.copy(in, out);
    }

    /**
     * Writes a fixed value of the (alias-resolved) fixed TypeCode type in packed decimal: the
     * digits of the value at the type's scale, padded with zeros to the type's digits (plus one
     * leading zero when they are even), and a sign half-octet (0xC, or 0xD when negative).
     */
    public static void writeFixed(OutputStream out, java.math.BigDecimal value, TypeCode type) {
        // Converts a foreign TypeCode (with no ORB), resolves aliases, then follows any bound
        // placeholder.
        TypeCodeImpl tc = ((TypeCodeImpl) TCUtility.getRealTypeCode(convertToNative(null, type))).real();
        // ROUND_DOWN drops digits past the type's scale toward zero: fixed<5,2> and 123.456 give
        // 123.45, unscaled 12345, so digits is "12345".
        String digits = value.setScale(tc._scale, java.math.BigDecimal.ROUND_DOWN).unscaledValue().abs().toString();
        // n counts digit halves: the type's digits, plus a leading zero when they are even, so
        // that digits and sign fill whole octets; fixed<4,2> gives n = 5.
        int n = tc._digits + (tc._digits % 2 == 0 ? 1 : 0);
        if (digits.length() > tc._digits)
            throw new org.omg.CORBA.DATA_CONVERSION("Value " + value + " has more than " + tc._digits + " digits");
        StringBuffer nibbles = new StringBuffer();
        // Left-padded with zeros. Example: fixed<5,2> and -1.5 give "150", padded to "00150", and
        // then octets 0x00, 0x15 and 0x0D.
        for (int i = digits.length(); i < n; i++)
            nibbles.append('0');
        nibbles.append(digits);
        byte[] bcd = new byte[(n + 1) / 2];
        for (int i = 0; i < bcd.length; i++) {
            int high = nibbles.charAt(2 * i) - '0';
            // The half after the last digit, the low half of the last octet, carries the sign.
            int low = 2 * i + 1 < n ? nibbles.charAt(2 * i + 1) - '0' : (value.signum() < 0 ? 0xD : 0xC);
            bcd[i] = (byte) ((high << 4) | low);
        }
        out.write_octet_array(bcd, 0, bcd.length);
    }

    /**
     * Reads a fixed value of the (alias-resolved) fixed TypeCode type, as writeFixed writes it.
     */
    public static java.math.BigDecimal readFixed(InputStream in, TypeCode type) {
        TypeCodeImpl tc = ((TypeCodeImpl) TCUtility.getRealTypeCode(convertToNative(null, type))).real();
        // (digits+2)/2 octets, the same count writeFixed produces for the type: fixed<5,2> and
        // fixed<4,2> both give 3.
        byte[] bcd = new byte[(tc._digits + 2) / 2];
        in.read_octet_array(bcd, 0, bcd.length);
        StringBuffer digits = new StringBuffer();
        for (int i = 0; i < bcd.length; i++) {
            // Each octet's high half is a digit, and so is its low half except in the last octet,
            // where it is the sign: 0x00 0x15 0x0D gives "00150", then 150 at scale 2, which is
            // negated to -1.50.
            digits.append((char) ('0' + ((bcd[i] >> 4) & 0xF)));
            if (i < bcd.length - 1)
                digits.append((char) ('0' + (bcd[i] & 0xF)));
        }
        java.math.BigDecimal value = new java.math.BigDecimal(new java.math.BigInteger(digits.toString()), tc._scale);
        // Only sign 0xD negates; any other sign half reads as positive.
        return (bcd[bcd.length - 1] & 0xF) == 0xD ? value.negate() : value;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Marshalling
    ///////////////////////////////////////////////////////////////////////////////////////////

    public void write_value(EncoderOutputStream out) {
        writeValueOpt(out);
    }

    /**
     * Writes this TypeCode and returns the stream position of its kind, which the stream also
     * records so that a later Any of the same type can point back to it.
     */
    public int writeValueOpt(EncoderOutputStream out) {
        // Starts at base 0 with an empty map, and top set so that only the outermost TypeCode's
        // position is recorded in the stream.
        return write(out, 0, new IdentityHashMap(), true);
    }

    /**
     * base is the position, in the outermost stream, of the start of the encapsulation that out
     * holds (0 for the outermost stream itself); enclosing maps the TypeCodes being written
     * around this one to the outermost positions of their kinds, for indirections.
     */
    private int write(EncoderOutputStream out, int base, IdentityHashMap enclosing, boolean top) {
        TypeCodeImpl tc = real();
        // A TypeCode already being written further out is pointed to, not written again; at - base
        // turns its outermost position into a position relative to out's origin.
        Integer at = (Integer) enclosing.get(tc);
        if (at != null) {
            out.writeIndirection(at.intValue() - base);
            return at.intValue() - base;
        }
        out.write_long(tc._kind);
        // write_long aligns before it writes, so the kind starts 4 octets before the offset
        // reached after it.
        int pos = out.get_offset() - 4;
        if (top)
            out.addTypePosition(tc, pos);
        switch (tc._kind) {
        case TCKind._tk_string:
        case TCKind._tk_wstring:
            out.write_ulong(tc._length);
            return pos;
        case TCKind._tk_fixed:
            out.write_ushort(tc._digits);
            out.write_short(tc._scale);
            return pos;
        default:
            // Kinds without parameters end after their kind; string and fixed have just written
            // their simple parameters inline.
            if (!hasId(tc._kind) && tc._kind != TCKind._tk_sequence && tc._kind != TCKind._tk_array)
                return pos;
        }
        // Registered before the parameters and removed after them, so only TypeCodes on the
        // current nesting path can be targets of indirections; a sibling member that reuses the
        // same TypeCode is written out in full again.
        enclosing.put(tc, Integer.valueOf(base + pos));
        // The parameters go to a separate stream with the same GIOP version and code sets and its
        // own endian octet, because an encapsulation is a length-prefixed octet sequence whose
        // offsets start at its first octet.
        EncoderOutputStream enc = new EncoderOutputStream(out.orb());
        enc.setGIOPVersion(out.getGIOPMajor(), out.getGIOPMinor());
        enc.setCodeSets(out.getCharCodeSet(), out.getWCharCodeSet());
        enc.putEndian();
        // The length before the encapsulation is aligned to 4, except in an IDR stream's own
        // (non-header) mode, which writes numbers unaligned.
        boolean aligned = !(out.getWriter() instanceof com.ibm.rmi.iiop.IDRWriter) || out.getMode() == 1;
        // encBase is the outermost position of the encapsulation's first octet: the length sits at
        // out's offset rounded up to 4 when aligned, and the octets follow it. For base 0 and
        // offset 10, the length sits at 12 and the encapsulation starts at 16.
        int encBase = base + (aligned ? (out.get_offset() + 3) & ~3 : out.get_offset()) + 4;
        tc.writeParams(enc, encBase, enclosing);
        enclosing.remove(tc);
        byte[] bytes = enc.toByteArray();
        enc.close();
        // The length prefix comes first, then the encapsulation's bytes.
        out.write_ulong(bytes.length);
        out.write_octet_array(bytes, 0, bytes.length);
        return pos;
    }

    private void writeParams(EncoderOutputStream enc, int base, IdentityHashMap enclosing) {
        int kind = _kind;
        // Sequences and arrays have no id or name: the element TypeCode comes first, then the
        // bound or length.
        if (kind == TCKind._tk_sequence || kind == TCKind._tk_array) {
            _contentType.write(enc, base, enclosing, false);
            enc.write_ulong(_length);
            return;
        }
        enc.write_string(_id);
        enc.write_string(_name);
        switch (kind) {
        case TCKind._tk_alias:
        case TCKind._tk_value_box:
            _contentType.write(enc, base, enclosing, false);
            return;
        case TCKind._tk_enum:
            enc.write_ulong(_memberNames.length);
            for (int i = 0; i < _memberNames.length; i++)
                enc.write_string(_memberNames[i]);
            return;
        case TCKind._tk_struct:
        case TCKind._tk_except:
            enc.write_ulong(_memberNames.length);
            for (int i = 0; i < _memberNames.length; i++) {
                enc.write_string(_memberNames[i]);
                _memberTypes[i].write(enc, base, enclosing, false);
            }
            return;
        case TCKind._tk_union: {
            _discriminator.write(enc, base, enclosing, false);
            // Written as a signed long, so -1 marks a union with no default member.
            enc.write_long(_defaultIndex);
            enc.write_ulong(_memberNames.length);
            int dkind = TCUtility.getRealTypeCode(_discriminator).kind().value();
            for (int i = 0; i < _memberNames.length; i++) {
                // The default member's label has no meaning; a zero of the discriminator's type
                // is written.
                TCUtility.marshalIn(enc, dkind, i == _defaultIndex ? 0L : labelValue(_unionLabels[i]), null);
                enc.write_string(_memberNames[i]);
                _memberTypes[i].write(enc, base, enclosing, false);
            }
            return;
        }
        case TCKind._tk_value: {
            enc.write_short(_typeModifier);
            (_concreteBase == null ? get_primitive_tc(TCKind._tk_null) : _concreteBase).write(enc, base, enclosing, false);
            enc.write_ulong(_memberNames.length);
            for (int i = 0; i < _memberNames.length; i++) {
                enc.write_string(_memberNames[i]);
                _memberTypes[i].write(enc, base, enclosing, false);
                enc.write_short(_memberAccess[i]);
            }
            return;
        }
        default:
            // objref, native, abstract_interface: the id and name only
        }
    }

    public static TypeCodeImpl readTypeCode(EncoderInputStream in, Map read) {
        return readTypeCode(in, in.read_long(), read);
    }

    /**
     * Reads a TypeCode whose kind (or indirection tag) was already read. read maps the outermost
     * positions of the TypeCodes read so far to them (null to start afresh); TypeCodes read at
     * the top of the stream are also recorded in the stream for later indirections.
     */
    public static TypeCodeImpl readTypeCode(EncoderInputStream in, int kind, Map read) {
        // A null map starts fresh, and in serves as both the current stream and the top stream.
        return read(in, kind, 0, read == null ? new HashMap() : read, in);
    }

    private static TypeCodeImpl read(EncoderInputStream in, int kind, int base, Map read, EncoderInputStream top) {
        // The kind or tag was read just before, so its position is 4 octets back.
        int pos = in.get_offset() - 4;
        if (kind == INDIRECTION) {
            int offsetPos = in.get_offset();
            // The offset counts from the position of the offset long itself, which is why
            // offsetPos is taken before reading it; base turns it into an outermost position. For
            // base 16, offset long at 8 and value -20, the target is 4.
            int target = base + offsetPos + in.read_long();
            TypeCodeImpl tc = (TypeCodeImpl) read.get(Integer.valueOf(target));
            if (tc == null)
                tc = top.getTypeAtPosition(target);
            if (tc == null)
                throw new MARSHAL("TypeCode indirection to " + target + " has no target", 0, CompletionStatus.COMPLETED_NO);
            return tc;
        }
        // Apart from the indirection tag, kinds outside 0 to tk_abstract_interface are rejected,
        // so the placeholder kind -2 never comes from the wire.
        if (kind < 0 || kind > TCKind._tk_abstract_interface)
            throw new MARSHAL("Invalid TypeCode kind " + kind, 0, CompletionStatus.COMPLETED_NO);
        TypeCodeImpl tc = new TypeCodeImpl(kind);
        tc._orb = in.orb();
        // Registered before its parameters are read, so a nested indirection back to it finds it
        // even while it is only partly filled.
        read.put(Integer.valueOf(base + pos), tc);
        if (in == top)
            in.addTypeAtPosition(tc, pos);
        switch (kind) {
        case TCKind._tk_string:
        case TCKind._tk_wstring:
            tc._length = in.read_ulong();
            return tc;
        case TCKind._tk_fixed:
            tc._digits = in.read_ushort();
            tc._scale = in.read_short();
            return tc;
        default:
            if (!hasId(kind) && kind != TCKind._tk_sequence && kind != TCKind._tk_array)
                return tc;
        }
        int length = in.read_ulong();
        // read_ulong returns an int, so a length of 2^31 or more comes back negative and is
        // rejected before any array is allocated.
        if (length < 0)
            throw new MARSHAL("Invalid TypeCode encapsulation length " + length, 0, CompletionStatus.COMPLETED_NO);
        byte[] bytes = new byte[length];
        in.read_octet_array(bytes, 0, length);
        // encBase is the outermost position where the encapsulation's bytes start: the offset
        // after reading them, minus their length, plus base.
        int encBase = base + in.get_offset() - length;
        EncoderInputStream enc = new EncoderInputStream(in.orb(), bytes, length);
        enc.setGIOPVersion(in.getGIOPMajor(), in.getGIOPMinor());
        enc.setCodeSets(in.getCharCodeSet(), in.getWCharCodeSet());
        // Mirrors write: the nested stream takes the outer version and code sets and reads its own
        // endian octet.
        enc.consumeEndian();
        tc.readParams(enc, encBase, read, top);
        return tc;
    }

    private TypeCodeImpl readNested(EncoderInputStream enc, int base, Map read, EncoderInputStream top) {
        // Nested TypeCodes are read with the encapsulation's base, so their positions and
        // indirections stay in outermost terms.
        return read(enc, enc.read_long(), base, read, top);
    }

    private void readParams(EncoderInputStream enc, int base, Map read, EncoderInputStream top) {
        if (_kind == TCKind._tk_sequence || _kind == TCKind._tk_array) {
            _contentType = readNested(enc, base, read, top);
            _length = enc.read_ulong();
            return;
        }
        _id = enc.read_string();
        _name = enc.read_string();
        switch (_kind) {
        case TCKind._tk_alias:
        case TCKind._tk_value_box:
            _contentType = readNested(enc, base, read, top);
            return;
        case TCKind._tk_enum: {
            _memberNames = new String[enc.read_ulong()];
            for (int i = 0; i < _memberNames.length; i++)
                _memberNames[i] = enc.read_string();
            return;
        }
        case TCKind._tk_struct:
        case TCKind._tk_except: {
            int n = enc.read_ulong();
            _memberNames = new String[n];
            _memberTypes = new TypeCodeImpl[n];
            for (int i = 0; i < n; i++) {
                _memberNames[i] = enc.read_string();
                _memberTypes[i] = readNested(enc, base, read, top);
            }
            return;
        }
        case TCKind._tk_union: {
            _discriminator = readNested(enc, base, read, top);
            _defaultIndex = enc.read_long();
            int n = enc.read_ulong();
            _memberNames = new String[n];
            _memberTypes = new TypeCodeImpl[n];
            _unionLabels = new Any[n];
            int dkind = TCUtility.getRealTypeCode(_discriminator).kind().value();
            for (int i = 0; i < n; i++) {
                AnyImpl label = new AnyImpl(_orb);
                // The default member's label is read in the discriminator's kind and dropped, then
                // replaced by an octet 0, the marker the union constructor uses to find the
                // default member.
                if (i == _defaultIndex) {
                    TCUtility.unmarshalIn(enc, dkind, new long[1], new Object[1]);
                    label.insert_octet((byte) 0);
                } else {
                    // Every other label is read into an AnyImpl as a value of the discriminator's
                    // type.
                    label.read_value(enc, _discriminator);
                }
                _unionLabels[i] = label;
                _memberNames[i] = enc.read_string();
                _memberTypes[i] = readNested(enc, base, read, top);
            }
            return;
        }
        case TCKind._tk_value: {
            _typeModifier = enc.read_short();
            _concreteBase = readNested(enc, base, read, top);
            int n = enc.read_ulong();
            _memberNames = new String[n];
            _memberTypes = new TypeCodeImpl[n];
            _memberAccess = new short[n];
            for (int i = 0; i < n; i++) {
                _memberNames[i] = enc.read_string();
                _memberTypes[i] = readNested(enc, base, read, top);
                _memberAccess[i] = enc.read_short();
            }
            return;
        }
        default:
            // objref, native, abstract_interface: the id and name only
        }
    }

    public String toString() {
        // Reads the fields directly rather than through real(), so it also works on unbound
        // placeholders and does not throw.
        if (_kind == tk_recursive)
            return "TypeCodeImpl[recursive " + (_recursiveDepth == 0 ? _id : "offset " + _recursiveDepth) + "]";
        return "TypeCodeImpl[" + _kind + (hasId(_kind) ? " " + _id : "") + "]";
    }
}
