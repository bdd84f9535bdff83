package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.UserKey;

/**
 * Where a ServerDelegate keeps its servants: the ORB's own table (TransientObjectManager) or the
 * application's ObjectResolver (ObjectManager). A servant is stored under a user key, which goes
 * into the object keys of its references.
 */
public interface ObjectManagerInterface
{
    /** Stores the servant and returns its key. */
    public UserKey storeServant(Object servant);

    /** The servant stored under the key, or null. */
    public Object lookupServant(UserKey key);

    public void deleteServant(UserKey key);

    /** The key the servant is stored under, or null. */
    public UserKey getKey(Object servant);

    /** Called before a request runs on the target; the result goes to postinvoke. */
    public Object preinvoke(Object target, String operation);

    public void postinvoke(Object cookie);
}
