package com.ibm.CORBA.iiop;

import com.ibm.rmi.corba.ObjectManager;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;

public class ExtendedServerDelegate extends ServerDelegate
{
    private ObjectResolver objectResolver = null;
    private Profile indirectIORProfile = null;
    private int listenerPort;
    private String localHost;

    public ExtendedServerDelegate()
    {
        // Each delegate owns its own new ObjectManager, so servants registered here are not shared
        // with other delegates.
        super(new ObjectManager());
    }


    /**
     * Returns null when the key carries another server's id. Throws OBJECT_NOT_EXIST when the id
     * matches but no servant is registered.
     */
    public java.lang.Object getServant(byte[] iorKey)
    {
        ObjectKey oKey = new ObjectKey(iorKey);
        long serverId = oKey.getServerId();
        if(serverId != orb.getTransientServerId())
        {
            return null;
        }
        java.lang.Object rc = objectManager.lookupServant(oKey.getUserKey());
        if(rc == null)
        {
            throw new OBJECT_NOT_EXIST("SERVANT_NOT_FOUND (5)", 0x4942FC15, CompletionStatus.COMPLETED_NO);
        }
        return rc;
    }

    /**
    * Destroy an Object Reference
    * <p> Removes the servant for the object from the object manager.
    */
    public void destroyObjref(java.lang.Object obj)
    {
        // obj must be an ObjectImpl whose delegate is a ClientSubcontract, otherwise the casts
        // throw ClassCastException.
        ClientSubcontract sc = (ClientSubcontract) ((org.omg.CORBA.portable.ObjectImpl) obj)._get_delegate();
        IOR ior = sc.marshal();
        ObjectKey oKey = new ObjectKey(ior.getProfile().getObjectKey());
        // Only the user key is used, and the server id in the key is not compared here.
        objectManager.deleteServant(oKey.getUserKey());
    }

    public byte[] getKey(java.lang.Object servant)
    throws SystemException
    {
        return objectManager.getKey(servant);
    }


    /**
    * Sets the value of the orb attribute
    * <p> If the ORB has an object resolver, it is handed to the object manager.
    * The ORB's listener port and local host are recorded as well.
    */
    final public void setOrb(ORB orb)
    {
        super.setOrb(orb);
        objectResolver = orb.getObjectResolver();
        // A null resolver leaves the object manager's resolver setting untouched.
        if(objectResolver != null)
        {
            objectManager.setObjectResolver(objectResolver);
        }

        listenerPort = orb.getListenerPort();
        localHost =  orb.getLocalHost();
    }

    public IOR locate(byte[] key)
    {
        ObjectKey oKey = new ObjectKey(key);
        long serverId = oKey.getServerId();
        if(serverId != orb.getTransientServerId())
        {
            // key belongs to another server: answer with an IOR created by the ORB
            IOR zero_ior = ORB.createIOR(orb);
            return zero_ior;
        }
        // getServant throws OBJECT_NOT_EXIST for an unregistered servant on this server.
        java.lang.Object rc = getServant(key);
        if(rc == null)
        {
            throw new OBJECT_NOT_EXIST("SERVANT_NOT_FOUND (1)", 0x4942FC11, CompletionStatus.COMPLETED_NO);
        }

        // Null means the key belongs to this server and a servant is registered for it.
        return null;
    }
}
