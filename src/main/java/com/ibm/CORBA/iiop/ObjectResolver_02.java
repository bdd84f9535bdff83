package com.ibm.CORBA.iiop;

import java.rmi.RemoteException;

/**
 * An ObjectResolver that works on UserKeys rather than byte arrays.
 */
public interface ObjectResolver_02 extends ObjectResolver {
    public Object keyToObject(UserKey key) throws RemoteException;

    public UserKey objectToUserKey(Object object);
}
