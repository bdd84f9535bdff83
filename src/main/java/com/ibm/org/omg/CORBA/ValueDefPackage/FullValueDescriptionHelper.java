/*
 * Marshals the FullValueDescription in this package by copying it field by field to and from the
 * org.omg struct. The OMG helper does the encoding, so the wire form, repository id and TypeCode
 * are exactly those of the OMG struct.
 */
package com.ibm.org.omg.CORBA.ValueDefPackage;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Marshalling of FullValueDescription; the encoding is the IDL struct's, done by the OMG helper of
 * the same struct.
 */
public abstract class FullValueDescriptionHelper {

    public static String id() {
        return org.omg.CORBA.ValueDefPackage.FullValueDescriptionHelper.id();
    }

    public static TypeCode type() {
        return org.omg.CORBA.ValueDefPackage.FullValueDescriptionHelper.type();
    }

    /**
     * Reads an OMG struct and copies its fifteen fields into a new instance of this package's
     * class. The arrays are shared, not copied.
     */
    public static FullValueDescription read(InputStream in) {
        return fromOMG(org.omg.CORBA.ValueDefPackage.FullValueDescriptionHelper.read(in));
    }

    /**
     * toOMG runs before write, so a null value fails while its fields are read and nothing is
     * written.
     */
    public static void write(OutputStream out, FullValueDescription value) {
        org.omg.CORBA.ValueDefPackage.FullValueDescriptionHelper.write(out, toOMG(value));
    }

    /**
     * The argument order must match the OMG constructor. Swapping two fields of the same type,
     * such as name and id, would still compile but would corrupt the data.
     */
    private static org.omg.CORBA.ValueDefPackage.FullValueDescription toOMG(FullValueDescription v) {
        return new org.omg.CORBA.ValueDefPackage.FullValueDescription(v.name, v.id, v.is_abstract,
            v.is_custom, v.defined_in, v.version, v.operations, v.attributes, v.members,
            v.initializers, v.supported_interfaces, v.abstract_base_values, v.is_truncatable,
            v.base_value, v.type);
    }

    private static FullValueDescription fromOMG(org.omg.CORBA.ValueDefPackage.FullValueDescription v) {
        return new FullValueDescription(v.name, v.id, v.is_abstract, v.is_custom, v.defined_in,
            v.version, v.operations, v.attributes, v.members, v.initializers,
            v.supported_interfaces, v.abstract_base_values, v.is_truncatable, v.base_value, v.type);
    }
}
