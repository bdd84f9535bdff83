package com.ibm.rmi.io;

import java.lang.reflect.Field;

/**
 * One serializable field of a class: its name and type, and the local Field when there is one.
 * Fields sort as Java serialization sends them: primitive fields first, each group by name.
 */
public class ObjectStreamField implements Comparable {
    private final String name;
    private final Class type;
    private final boolean omg10336Compliant;
    private final char typeCode;
    private Field field;
    private ReflectField reflectField;
    private ObjectStreamClass typeDescriptor;

    ObjectStreamField(String name, Class type, boolean omg10336Compliant) {
        this.name = name;
        this.type = type;
        this.omg10336Compliant = omg10336Compliant;
        this.typeCode = ObjectStreamClass.getSignature(type).charAt(0);
    }

    ObjectStreamField(Field field, boolean omg10336Compliant) {
        this(field.getName(), field.getType(), omg10336Compliant);
        setField(field);
    }

    public String getName() {
        return name;
    }

    public Class getType() {
        return type;
    }

    /** The class that declares the field, or its type when no local field is bound. */
    public Class getClazz() {
        return field != null ? field.getDeclaringClass() : type;
    }

    /** The first character of the type's signature: Z B C S I J F D, L for objects, [ for arrays. */
    public char getTypeCode() {
        return typeCode;
    }

    public String getSignature() {
        return ObjectStreamClass.getSignature(type);
    }

    public boolean isPrimitive() {
        return type.isPrimitive();
    }

    public Field getField() {
        return field;
    }

    void setField(Field field) {
        this.field = field;
        this.reflectField = null;
    }

    /** Access to the bound local field; null when there is none. */
    public ReflectField getReflectField() {
        if (reflectField == null && field != null)
            reflectField = new PureReflectField(field);
        return reflectField;
    }

    /** The class descriptor of the field's type; null for a primitive field. */
    public ObjectStreamClass getObjectStreamClass() {
        if (typeDescriptor == null && !type.isPrimitive())
            typeDescriptor = ObjectStreamClass.lookup(type, omg10336Compliant);
        return typeDescriptor;
    }

    public int compareTo(Object o) {
        ObjectStreamField other = (ObjectStreamField) o;
        boolean prim = isPrimitive();
        if (prim != other.isPrimitive())
            return prim ? -1 : 1;
        return name.compareTo(other.name);
    }

    public String toString() {
        return getSignature() + " " + name;
    }
}
