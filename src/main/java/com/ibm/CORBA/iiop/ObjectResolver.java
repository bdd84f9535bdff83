package com.ibm.CORBA.iiop;

import java.rmi.RemoteException;

/**
 * Given to the ORB as the property com.ibm.CORBA.ObjectResolver: maps the objects an application
 * registers with ORB.register to object keys and back, and brackets each request on them.
 */
public interface ObjectResolver {
    /** The object registered under the key, or null. */
    public Object keyToObject(byte[] key) throws RemoteException;

    /** The key of the object, or null when it is not registered. */
    public byte[] objectToKey(Object object);

    /** Called before a request runs on the object; the result goes to postinvoke. */
    public Object preinvoke(Object object, String operation);

    public void postinvoke(Object cookie);
}
