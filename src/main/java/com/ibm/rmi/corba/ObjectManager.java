/*
 * Maps servant objects to UserKey values and back through an ObjectResolver. The constructor
 * checks once whether the resolver is also an ObjectResolver_02. If it is, every key conversion
 * uses its UserKey methods. If not, raw key bytes are used and wrapped in UserKeyImpl. When a
 * lookup fails with RemoteException, or a conversion yields no key, the caller gets
 * OBJECT_NOT_EXIST. preinvoke and postinvoke go straight to the resolver.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ObjectResolver;
import com.ibm.CORBA.iiop.ObjectResolver_02;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.CORBA.ras.ORBRas;

import java.rmi.RemoteException;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;

public final class ObjectManager implements ObjectManagerInterface
{
    private final ObjectResolver objectResolver;
    private final ObjectResolver_02 objectResolver_02;

    public ObjectManager(ObjectResolver objectResolver)
    {
        this.objectResolver = objectResolver;
        // The cast is cached here, so each call picks its path with a null test.
        this.objectResolver_02 = (objectResolver instanceof ObjectResolver_02) ?
            (ObjectResolver_02) objectResolver : null;
    }

    public Object lookupServant(UserKey key)
        throws SystemException
    {
        Object servant = null;
        try
        {
            if (objectResolver_02 != null) {
            	// A null servant from the resolver is returned unchanged; only a RemoteException
            	// becomes an error.
            	servant = objectResolver_02.keyToObject(key);
            } else {
            	servant = objectResolver.keyToObject(key.getBytes());
            }
        }
        catch (RemoteException ex)
        {
            ORBRas.orbTrcLogger.exception(4104L,
                this, "lookupServant:105", ex);
            // The failing key goes into the message, and the exception is marked COMPLETED_NO.
            throw new OBJECT_NOT_EXIST("SERVANT_NOT_FOUND (4) for key " + key,
                  1229126676, CompletionStatus.COMPLETED_NO);
        }
        return servant;
    }

    public UserKey storeServant(Object up)
    {
        UserKey userKey;
        if (objectResolver_02 != null) {
            userKey = objectResolver_02.objectToUserKey(up);
        } else {
            byte[] key = objectResolver.objectToKey(up);
            // Null bytes become a null key, so the check below reports both paths the same way.
            userKey = (key == null) ? null : new UserKeyImpl(key);
        }
        if (userKey == null)
        {
            // A null servant gives a message ending "for null" instead of a NullPointerException.
            Class upcl = up == null ? null : up.getClass();
            throw new OBJECT_NOT_EXIST("SERVANT_NOT_FOUND (6) for " + upcl,
                1229126678, CompletionStatus.COMPLETED_NO);
        }
        return userKey;
    }

    public void deleteServant(UserKey key) throws SystemException
    {
    }

    public UserKey getKey(Object up)
        throws SystemException
    {
        UserKey userKey;
        if (objectResolver_02 != null) {
            // This follows storeServant step by step and differs only in the message tag and the
            // minor code.
            userKey = objectResolver_02.objectToUserKey(up);
        } else {
            byte[] key = objectResolver.objectToKey(up);
            userKey = (key == null) ? null : new UserKeyImpl(key);
        }
        if (userKey == null)
        {
            Class upcl = up == null ? null : up.getClass();
            throw new OBJECT_NOT_EXIST("SERVANT_NOT_FOUND (7) for " + upcl,
                1229126679, CompletionStatus.COMPLETED_NO);
        }
        return userKey;
    }

    public void postinvoke(Object obj)
    {
        // Always calls the base resolver, even when the ObjectResolver_02 form exists.
        objectResolver.postinvoke(obj);
    }

    public Object preinvoke(Object objectKey, String operation)
    {
        return objectResolver.preinvoke(objectKey, operation);
    }
}
