package com.ibm.CORBA.iiop;

/**
 * A GIOP reply, as the ORB's interceptors and delegates see it.
 */
public interface Response {
    public boolean isSystemException();

    public boolean isUserException();

    public boolean isLocationForward();

    /** The reference a location forward reply names. */
    public IOR getForwardedIOR();

    /** The service context with the id, or null. */
    public ServiceContext getServiceContext(int id);

    /** Adds the context; with replace false an existing context with its id is kept (false). */
    public boolean setServiceContext(ServiceContext context, boolean replace);
}
