/*
 * Maps Java classes to their CORBA form in two ways. getTypeCode builds TypeCodes for values sent
 * as anys, and translate builds FullValueDescriptions for a code base. Both paths go through
 * typeCodeOf, which walks a class, its serializable superclass and its field types. Repository ids
 * depend on a partner ORB version, so every TypeCode in one result is built for the same version.
 * primitiveClass and classOf run the other way, from a ValueMember back to a Java class.
 */
package com.ibm.rmi.io;

import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.RepositoryId;

import java.io.Externalizable;
import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.AttributeDescription;
import org.omg.CORBA.Initializer;
import org.omg.CORBA.ORB;
import org.omg.CORBA.OperationDescription;
import org.omg.CORBA.PRIVATE_MEMBER;
import org.omg.CORBA.PUBLIC_MEMBER;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.VM_CUSTOM;
import org.omg.CORBA.VM_NONE;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.portable.IDLEntity;

/**
 * The IDL view of Java classes under the Java to IDL mapping: TypeCodes of values and the full
 * value descriptions a code base hands out.
 */
public final class ValueUtility {

    /**
     * This repository id names the value box TypeCode that a String maps to.
     */
    private static final String WSTRING_ID = "IDL:omg.org/CORBA/WStringValue:1.0";

    private ValueUtility() {
    }

    // ---- classes of value members

    /** The Java class of a value member: a primitive from its TypeCode, else from its id. */
    public static Class getType(ValueMember member) {
        // A member whose TypeCode is primitive never needs its id; anything else is loaded with no
        // preferred class loader.
        Class primitive = primitiveClass(member.type);
        if (primitive != null)
            return primitive;
        return classOf(member.id, null);
    }

    /**
     * Gives null, not an exception, for a null or empty id or a class that cannot be found;
     * callers such as ValueMemberWrapper.getType must accept null.
     */
    static Class classOf(String repositoryId, ClassLoader loader) {
        if (repositoryId == null || repositoryId.length() == 0)
            return null;
        try {
            return RepositoryId.get(repositoryId).getClassFromType(null, loader);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * IDL char and wchar both give char, IDL long gives int and longlong gives long. A null
     * TypeCode and any other kind, such as string or an unsigned kind, give null, which is how
     * isPrimitive tests are answered.
     */
    static Class primitiveClass(TypeCode tc) {
        if (tc == null)
            return null;
        switch (tc.kind().value()) {
        case TCKind._tk_boolean: return Boolean.TYPE;
        case TCKind._tk_octet: return Byte.TYPE;
        case TCKind._tk_char:
        case TCKind._tk_wchar: return Character.TYPE;
        case TCKind._tk_short: return Short.TYPE;
        case TCKind._tk_long: return Integer.TYPE;
        case TCKind._tk_longlong: return Long.TYPE;
        case TCKind._tk_float: return Float.TYPE;
        case TCKind._tk_double: return Double.TYPE;
        default: return null;
        }
    }

    // ---- TypeCodes

    public static TypeCode getTypeCode(ORB orb, Object value) {
        return getTypeCode(orb, value, null);
    }

    /**
     * The TypeCode of a value written as an any. The writer, when it knows its partner's version,
     * decides the repository ids.
     */
    public static TypeCode getTypeCode(ORB orb, Object value, Object writer) {
        // The version defaults to this ORB's own and is replaced by the partner's only when the
        // writer implements PartnerVersion; a null writer keeps the default.
        short major = PartnerVersionUtil.getORB_MAJOR();
        short minor = PartnerVersionUtil.getORB_MINOR();
        if (writer instanceof com.ibm.CORBA.iiop.PartnerVersion) {
            major = ((com.ibm.CORBA.iiop.PartnerVersion) writer).getPartnerMajor();
            minor = ((com.ibm.CORBA.iiop.PartnerVersion) writer).getPartnerMinor();
        }
        // A CORBA object that is not Serializable is an object reference; a Serializable one falls
        // through and is described as a value.
        if (value instanceof org.omg.CORBA.Object && !(value instanceof Serializable))
            return orb.get_primitive_tc(TCKind.tk_objref);
        // Each top-level call gets a fresh map of classes whose TypeCode is still being built.
        return typeCodeOf(orb, value.getClass(), major, minor, new HashMap());
    }

    /**
     * The order of the checks decides the result: primitives, then String, then Object,
     * Serializable and Externalizable as any, then interfaces, IDL types with a Helper, and
     * finally arrays and value classes.
     */
    private static TypeCode typeCodeOf(ORB orb, Class c, short major, short minor, Map inProgress) {
        if (c.isPrimitive())
            return primitiveTypeCode(orb, c);
        // A length of 0 makes the boxed wstring unbounded.
        if (c == String.class)
            return orb.create_value_box_tc(WSTRING_ID, "WStringValue", orb.create_wstring_tc(0));
        if (c == Object.class || c == Serializable.class || c == Externalizable.class)
            return orb.get_primitive_tc(TCKind.tk_any);
        // An interface becomes an object reference TypeCode when it extends Remote or the CORBA
        // Object, an abstract interface when RepositoryId marks it abstract, and otherwise an any.
        if (c.isInterface()) {
            String id = RepositoryId.createForAnyType(c, false, major, minor);
            if (Remote.class.isAssignableFrom(c) || org.omg.CORBA.Object.class.isAssignableFrom(c))
                return orb.create_interface_tc(id, simpleName(c));
            if (RepositoryId.isAbstractBase(c))
                return orb.create_abstract_interface_tc(id, simpleName(c));
            return orb.get_primitive_tc(TCKind.tk_any);
        }
        if (IDLEntity.class.isAssignableFrom(c)) {
            try {
                // The Helper class is loaded with initialization and its static type() is called.
                // Any failure, including a missing Helper, drops through to the value description
                // below.
                Class helper = Class.forName(c.getName() + "Helper", true, c.getClassLoader());
                return (TypeCode) helper.getMethod("type", (Class[]) null).invoke(null, (Object[]) null);
            } catch (Exception e) {
                // no helper: described as a value below
            }
        }
        String id = RepositoryId.createForAnyType(c, false, major, minor);
        // This guards against cycles. For class Node { Node next; }, building Node stores an entry
        // for it; the field next then finds that entry and gets a recursive TypeCode with Node's
        // id instead of looping.
        TypeCode recursive = (TypeCode) inProgress.get(c);
        if (recursive != null)
            return orb.create_recursive_tc(id);
        inProgress.put(c, orb.create_recursive_tc(id));
        try {
            if (c.isArray()) {
                TypeCode element = typeCodeOf(orb, c.getComponentType(), major, minor, inProgress);
                // int[] gives a value box named seq holding an unbounded sequence of IDL long.
                return orb.create_value_box_tc(id, "seq", orb.create_sequence_tc(0, element));
            }
            ObjectStreamClass osc = ObjectStreamClass.lookup(c, major, minor);
            TypeCode base = null;
            Class sup = c.getSuperclass();
            // Only a Serializable superclass becomes the base; Object or a non-serializable
            // superclass leaves base null.
            if (sup != null && Serializable.class.isAssignableFrom(sup))
                base = typeCodeOf(orb, sup, major, minor, inProgress);
            // An Externalizable class gets no members. Here the members come from getLocalFields,
            // whereas translate uses getFields.
            ObjectStreamField[] fields = osc.isExternalizable() ? new ObjectStreamField[0] : osc.getLocalFields();
            ValueMember[] members = new ValueMember[fields.length];
            for (int i = 0; i < fields.length; i++) {
                Class t = fields[i].getType();
                TypeCode tc = typeCodeOf(orb, t, major, minor, inProgress);
                // Each member is marked as defined in this class's id at version 1.0, with no
                // type_def.
                members[i] = new ValueMember(fields[i].getName(), memberId(t, major, minor), id, "1.0", tc, null,
                                             access(fields[i]));
            }
            // The value is marked custom whenever the class writes its own state, either custom
            // marshaled or Externalizable.
            short modifier = (osc.isCustomMarshaled() || osc.isExternalizable()) ? VM_CUSTOM.value : VM_NONE.value;
            return orb.create_value_tc(id, simpleName(c), modifier, base, members);
        } finally {
            // The entry is removed on the way out, so a class met again outside its own subtree
            // gets a full TypeCode. For example, a second Point field after a first one is fully
            // described again, not made recursive.
            inProgress.remove(c);
        }
    }

    private static String simpleName(Class c) {
        // "a.b.Outer$Inner" gives "Outer$Inner"; a name with no dot comes back whole, since
        // lastIndexOf returns -1.
        String n = c.getName();
        return n.substring(n.lastIndexOf('.') + 1);
    }

    private static String memberId(Class t, short major, short minor) {
        // Primitive members carry an empty id; their TypeCode alone says what they are.
        return t.isPrimitive() ? "" : RepositoryId.createForAnyType(t, false, major, minor);
    }

    private static short access(ObjectStreamField f) {
        // A member is public only when a local Field is bound and is public; a field known only by
        // name is private.
        return (f.getField() != null && Modifier.isPublic(f.getField().getModifiers()))
            ? PUBLIC_MEMBER.value : PRIVATE_MEMBER.value;
    }

    private static TypeCode primitiveTypeCode(ORB orb, Class c) {
        // Java char always maps to wchar here, although primitiveClass accepts both char kinds; a
        // primitive outside the list, such as void, gives tk_void.
        TCKind kind;
        if (c == Boolean.TYPE) kind = TCKind.tk_boolean;
        else if (c == Character.TYPE) kind = TCKind.tk_wchar;
        else if (c == Byte.TYPE) kind = TCKind.tk_octet;
        else if (c == Short.TYPE) kind = TCKind.tk_short;
        else if (c == Integer.TYPE) kind = TCKind.tk_long;
        else if (c == Long.TYPE) kind = TCKind.tk_longlong;
        else if (c == Float.TYPE) kind = TCKind.tk_float;
        else if (c == Double.TYPE) kind = TCKind.tk_double;
        else kind = TCKind.tk_void;
        return orb.get_primitive_tc(kind);
    }

    // ---- full value descriptions

    /**
     * The full value description of a class, as seen by a partner of the given version.
     */
    static FullValueDescription translate(ORB orb, Class c, short major, short minor) {
        // The descriptor, the id and every member TypeCode are built for the same partner version.
        ObjectStreamClass osc = ObjectStreamClass.lookup(c, major, minor);
        String id = RepositoryId.createForAnyType(c, false, major, minor);
        FullValueDescription fvd = new FullValueDescription();
        fvd.name = simpleName(c);
        fvd.id = id;
        fvd.is_abstract = false;
        fvd.is_custom = osc.isCustomMarshaled() || osc.isExternalizable();
        fvd.defined_in = "";
        fvd.version = "1.0";
        fvd.operations = new OperationDescription[0];
        fvd.attributes = new AttributeDescription[0];
        // The members come from getFields, and each member TypeCode is built with its own fresh
        // recursion map.
        ObjectStreamField[] fields = osc.isExternalizable() ? new ObjectStreamField[0] : osc.getFields();
        List members = new ArrayList();
        for (int i = 0; i < fields.length; i++) {
            Class t = fields[i].getType();
            members.add(new ValueMember(fields[i].getName(), memberId(t, major, minor), id, "1.0",
                                        typeCodeOf(orb, t, major, minor, new HashMap()), null, access(fields[i])));
        }
        fvd.members = (ValueMember[]) members.toArray(new ValueMember[members.size()]);
        fvd.initializers = new Initializer[0];
        // Only a dynamic proxy class lists supported interfaces, one repository id per interface
        // it implements.
        if (Proxy.isProxyClass(c)) {
            Class[] intfs = c.getInterfaces();
            fvd.supported_interfaces = new String[intfs.length];
            for (int i = 0; i < intfs.length; i++)
                fvd.supported_interfaces[i] = RepositoryId.createForAnyType(intfs[i], false, major, minor);
        } else {
            fvd.supported_interfaces = new String[0];
        }
        fvd.abstract_base_values = new String[0];
        fvd.is_truncatable = false;
        Class sup = c.getSuperclass();
        // base_value is the id of a Serializable superclass, or empty when there is none.
        fvd.base_value = (sup != null && Serializable.class.isAssignableFrom(sup))
            ? RepositoryId.createForAnyType(sup, false, major, minor) : "";
        fvd.type = typeCodeOf(orb, c, major, minor, new HashMap());
        return fvd;
    }

    /** The codebase of a class, as sent in a value's codebase URL. */
    static String codebaseOf(Class c) {
        // The codebase is whatever Util.getCodebase reports for the class.
        return Util.getCodebase(c);
    }
}
