package com.ibm.CORBA.iiop;

/**
 * A GIOP request, on the client (ClientRequest) or the server side, as the ORB's interceptors and
 * delegates see it.
 */
public interface Request {
    public int getRequestId();

    public String getOperationName();

    public ObjectKey getObjectKeyObject();

    /** The adapter id of the target (the POA's), or null. */
    public byte[] getAdapterId();

    public boolean isOneWay();

    /** Whether the request goes over no connection (a collocated call). */
    public boolean isConnectionless();

    /** The service context with the id, or null. */
    public ServiceContext getServiceContext(int id);

    /** Adds the context; with replace false an existing context with its id is kept (false). */
    public boolean setServiceContext(ServiceContext context, boolean replace);
}
