package com.ibm.CORBA.iiop;

/**
 * The server-side subcontract
 */
public interface ServerSubcontract {
    /**
     * Do a lookup on the given object key, and return an IOR
     * containing the location of the object.  Unless this is a location
     * forwarding situation, this method should return a null IOR
     * and the caller should look at what is returned from getServant
     * to determine if the object exists.
     *
     * @exception OBJECT_NOT_EXIST is thrown if this object does
     *      not exist.
     */
    public IOR locate(ObjectKey objectKey);

    /**
     * Returns the bound servant or null. Unlike locate, which throws OBJECT_NOT_EXIST, absence is
     * reported by returning null.
     */
    public Object getServant(ObjectKey objectKey);

    /**
     * Returns true if Servants must be supported by this ServerDelegate.
     */
    public boolean isServantSupported();

    /**
     * Dispatches the request and returns its response.
     */
    public ServerResponse dispatch(ServerRequest request);

    /**
     * Destroy the given object reference, and deregister the servant
     * from the servant manager, if applicable
     */
    public void destroyObjref(Object objref);

    /**
     * Create an object reference, given a servantobject
     * (usually an ImplBase or an skeleton)
     *
     * @param objectKey may be null
     * @param servant must be non-null.
     */
    public Object createObjref(UserKey objectKey,
                               Object servant,
                               Profile profile);

    /**
     * Makes the object key of this subcontract's references (the ORB's header: magic, subcontract
     * id, server id) around the user key.
     */
    public ObjectKey constructSystemKey(UserKey userKey);

    /**
     * Return this ServerDelegate's ClientSubcontract's Class.
     */
    public Class getClientSubcontractClass();

    /**
     * Set the id of the ServerSubcontract.
     */
    public void setId(int id);

    /**
     * Set the orb of the ServerSubcontract.
     */
    public void setOrb(ORB orb);

}
