package com.ibm.rmi.io;

import com.ibm.CORBA.iiop.PartnerVersion;

import org.omg.CORBA.TCKind;
import org.omg.CORBA.ValueMember;

/**
 * A ClassDescription of a field known only from the sender's full value description: its
 * ValueMember's TypeCode says how it is marshaled, and its repository id gives the local class,
 * loaded through the preferred class loader.
 */
final class ValueMemberWrapper implements ClassDescription {
    private ValueMember member;
    private ClassLoader preferredCL;
    private Class type;
    private boolean typeLoaded;

    void setValueMember(ValueMember member) {
        this.member = member;
        this.type = null;
        this.typeLoaded = false;
    }

    void setPreferredCL(ClassLoader loader) {
        this.preferredCL = loader;
    }

    void reset() {
        member = null;
        preferredCL = null;
        type = null;
        typeLoaded = false;
    }

    private int kind() {
        return member.type.kind().value();
    }

    boolean isPrimitive() {
        return ValueUtility.primitiveClass(member.type) != null;
    }

    public Class getType() {
        if (!typeLoaded) {
            Class primitive = ValueUtility.primitiveClass(member.type);
            type = primitive != null ? primitive : ValueUtility.classOf(member.id, preferredCL);
            typeLoaded = true;
        }
        return type;
    }

    public boolean isAbstractInterface(PartnerVersion targetVersion) {
        return kind() == TCKind._tk_abstract_interface;
    }

    public boolean isRemoteInterface() {
        return kind() == TCKind._tk_objref;
    }

    public boolean isValueType(PartnerVersion targetVersion) {
        int k = kind();
        return k == TCKind._tk_value || k == TCKind._tk_value_box;
    }

    public boolean isAny() {
        return kind() == TCKind._tk_any;
    }
}
