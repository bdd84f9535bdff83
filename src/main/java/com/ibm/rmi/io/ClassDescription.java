package com.ibm.rmi.io;

import com.ibm.CORBA.iiop.PartnerVersion;

/**
 * How a field's type is marshaled: as a value type, a remote interface, an abstract interface or
 * an any.
 */
public interface ClassDescription {
    boolean isAbstractInterface(PartnerVersion targetVersion);

    boolean isRemoteInterface();

    boolean isValueType(PartnerVersion targetVersion);

    boolean isAny();

    /** The local class, or null if there is none. */
    Class getType();
}
