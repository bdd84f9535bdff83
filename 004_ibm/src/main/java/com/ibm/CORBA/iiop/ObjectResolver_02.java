package com.ibm.CORBA.iiop;

/**
 * An ObjectResolver that works on UserKeys rather than byte arrays.
 */
public interface ObjectResolver_02 extends ObjectResolver {
    public org.omg.CORBA.Object keyToObject(UserKey key);

    public UserKey objectToUserKey(org.omg.CORBA.Object object);
}
