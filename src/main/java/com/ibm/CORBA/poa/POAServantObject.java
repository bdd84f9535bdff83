package com.ibm.CORBA.poa;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ServantObject;
import com.ibm.rmi.poa.POAImpl;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

/**
 * A servant borrowed from a POA for one invocation. It remembers the POA, object id, operation
 * and servant locator cookie, so that the servant can be given back to the same POA with the same
 * values when the invocation ends. As an InvokeHandler it passes the request on to the servant.
 */
public class POAServantObject extends ServantObject implements InvokeHandler {
    public POAImpl poa;
    public byte[] objectId;
    public CookieHolder cookieHolder;
    public String method;

    public POAServantObject(ORB orb) {
        super(orb);
    }

    public OutputStream _invoke(String operation, InputStream in, ResponseHandler handler) {
        return ((InvokeHandler) servant)._invoke(operation, in, handler);
    }
}
