package com.ibm.CORBA.iiop;

/**
 * Extends both stream and request, so the same object is written into and then invoked.
 */
public interface ClientRequest extends MarshalOutputStream, Request
{
    public ClientResponse invoke();

    /** Sends the request again, to the reference; a RemarshalException asks the stub to marshal it anew. */
    public void reInvoke(IOR ior) throws org.omg.CORBA.portable.RemarshalException;

    public int getRetryCount();

    public int incRetryCount();

    public int setRetryCount(int count);

    public void setMarshalStartTime(long millis);

    public long getMarshalStartTime();

    /** The reference a retry of the request goes to. */
    public IOR getRetryIOR();

    public void setRetryIOR(IOR ior);
}
