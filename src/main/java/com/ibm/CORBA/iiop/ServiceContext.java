package com.ibm.CORBA.iiop;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * A service context of a GIOP message: an id and its encapsulated data. The ORB makes them with
 * ORB.createServiceContext (com.ibm.rmi.ServiceContext).
 */
public interface ServiceContext {
    public int getId();

    public byte[] getContextData();

    public void write(OutputStream os) throws SystemException;

    public void read(InputStream is) throws SystemException;
}
