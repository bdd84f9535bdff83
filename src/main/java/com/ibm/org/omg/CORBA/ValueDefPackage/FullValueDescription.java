/*
 * Holds the IDL FullValueDescription struct as fifteen public fields, built either empty or from
 * all fifteen values. It also decides whether an RMI value type is Externalizable by parsing its
 * repository id. The constructor stores arrays as given, so the struct shares them with the
 * caller.
 */
package com.ibm.org.omg.CORBA.ValueDefPackage;

import org.omg.CORBA.AttributeDescription;
import org.omg.CORBA.Initializer;
import org.omg.CORBA.OperationDescription;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.ValueMember;

/**
 * The IDL struct CORBA::ValueDef::FullValueDescription that a SendingContext CodeBase returns for
 * a value type, with isExternalizable for RMI-IIOP value types.
 */
public final class FullValueDescription implements org.omg.CORBA.portable.IDLEntity {

    public String name;
    public String id;
    public boolean is_abstract;
    public boolean is_custom;
    public String defined_in;
    public String version;
    public OperationDescription[] operations;
    public AttributeDescription[] attributes;
    public ValueMember[] members;
    public Initializer[] initializers;
    public String[] supported_interfaces;
    public String[] abstract_base_values;
    public boolean is_truncatable;
    public String base_value;
    public TypeCode type;

    /**
     * Leaves every field at null or false.
     */
    public FullValueDescription() {
    }

    public FullValueDescription(String name, String id, boolean is_abstract, boolean is_custom,
                                String defined_in, String version, OperationDescription[] operations,
                                AttributeDescription[] attributes, ValueMember[] members,
                                Initializer[] initializers, String[] supported_interfaces,
                                String[] abstract_base_values, boolean is_truncatable,
                                String base_value, TypeCode type) {
        this.name = name;
        this.id = id;
        this.is_abstract = is_abstract;
        this.is_custom = is_custom;
        this.defined_in = defined_in;
        this.version = version;
        this.operations = operations;
        this.attributes = attributes;
        this.members = members;
        this.initializers = initializers;
        this.supported_interfaces = supported_interfaces;
        this.abstract_base_values = abstract_base_values;
        this.is_truncatable = is_truncatable;
        this.base_value = base_value;
        this.type = type;
    }

    /**
     * True when the described class is Externalizable: its RMI hashed repository id
     * ("RMI:class:hash:suid") carries the hash code 1 that Java-to-IDL gives such classes.
     */
    public boolean isExternalizable() {
        // Only ids that start with "RMI:" can qualify, so a null id or any other id gives false.
        if (id == null || !id.startsWith("RMI:"))
            return false;
        // Splitting "RMI:Foo:0000000000000001:ABCD" on ':' gives [RMI, Foo, 0000000000000001,
        // ABCD], and the hash is the third part.
        String[] parts = id.split(":");
        try {
            // The hash is parsed as hex, so "0000000000000001" is 1 and gives true, while "1A2B"
            // is 6699 and gives false. An id with fewer than three parts gives false.
            return parts.length > 2 && Long.parseLong(parts[2], 16) == 1L;
        } catch (NumberFormatException e) {
            // A hash that is empty, not hex, or beyond a long's range gives false instead of
            // throwing.
            return false;
        }
    }
}
