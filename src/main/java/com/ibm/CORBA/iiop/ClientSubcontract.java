/*
 * Declares the client-side delegate behind an object reference. It turns the reference into an IOR
 * and back, builds ClientRequest objects for an operation, sends them and releases their replies;
 * ExtendedServerDelegate reads the object key from the IOR that marshal returns.
 */
package com.ibm.CORBA.iiop;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.WrongTransaction;
import org.omg.CORBA.portable.RemarshalException;

public interface ClientSubcontract
{
    public IOR marshal();

    public void unmarshal(IOR ior);

    public ClientRequest createRequest(org.omg.CORBA.Object object, String operation, boolean responseExpected);

    public ClientRequest createRequest(org.omg.CORBA.Object object, String operation, boolean responseExpected, org.omg.CORBA.Request request);

    /**
     * A RemarshalException tells the stub to marshal the request anew instead of failing the call.
     */
    public ClientResponse invoke(ClientRequest request) throws RemarshalException;

    public void releaseReply(ClientResponse response, String operation, Exception exception) throws WrongTransaction, SystemException;

    public void setOrb(ORB orb);

    public void unexport();

    public void setServant(Object servant, ServerSubcontract subcontract);
}
