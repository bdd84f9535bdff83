package com.ibm.CORBA.iiop;

/**
 * Given to the ORB as the property com.ibm.CORBA.ObjectResolver: maps the objects an application
 * registers with ORB.register to object keys and back, and brackets each request.
 */
public interface ObjectResolver {
    public org.omg.CORBA.Object keyToObject(byte[] key);

    public byte[] objectToKey(org.omg.CORBA.Object object);

    public void preinvoke(org.omg.CORBA.Object object, String operation);

    public void postinvoke(org.omg.CORBA.Object object);
}
