package com.ibm.CORBA.iiop;

/**
 * The service contexts of a GIOP message (com.ibm.rmi.iiop.ServiceContextList), at most one per
 * context id.
 */
public interface ServiceContextList
{
    /** The contexts in the order they were added. */
    public ServiceContext[] get();

    /** The context with the id, or null. */
    public ServiceContext getServiceContext(int id);

    /**
     * Adds the context. A context with the same id is replaced when replace is true; otherwise
     * the list is left as it is and false is returned.
     */
    public boolean add(ServiceContext context, boolean replace);
}
