/*
 * Maps servants to object keys and back, preferring an ObjectResolver when one has been set and
 * otherwise using a Hashtable keyed by the hex string of the key bytes. storeServant and getKey
 * take the key from the resolver, lookupServant asks the resolver first, and every table access is
 * synchronized on the table itself. preinvoke and postinvoke pass straight through to the
 * resolver, so setObjectResolver must have run before those calls and before any store.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ObjectResolver;
import com.ibm.CORBA.ras.ORBRas;

import java.rmi.RemoteException;
import java.util.Hashtable;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;

public final class ObjectManager implements ObjectManagerInterface {
    private ObjectResolver objectResolver = null;
    /**
     * Keys are hex strings rather than byte arrays because arrays compare by identity, so two
     * equal keys in separate arrays would never match.
     */
    private Hashtable elementTable = null;

    public ObjectManager() {
        elementTable = new Hashtable();
    }

    public Object lookupServant(byte[] objectKey) throws SystemException {
        Object servant = null;
        try {
            // When a resolver is set the table is not consulted at all, and a key it does not know
            // yields whatever keyToObject returns.
            if (objectResolver != null) {
                servant = objectResolver.keyToObject(objectKey);
            } else {
                synchronized (elementTable) {
                    // An unknown key returns null rather than throwing.
                    servant = elementTable.get(hexEncode(objectKey));
                }
            }
        } catch (RemoteException ex) {
            // A RemoteException from the resolver is logged and turned into OBJECT_NOT_EXIST with
            // COMPLETED_NO.
            ORBRas.orbTrcLogger.exception(4104L, this, "lookupServant:100", ex);
            throw new OBJECT_NOT_EXIST("SERVANT_NOT_FOUND (4)", 1229126676, CompletionStatus.COMPLETED_NO);
        }
        return servant;
    }

    public byte[] storeServant(Object servant) {
        // The key comes from the resolver, so setObjectResolver must have been called first; a
        // null key means the resolver could not map the servant.
        byte[] key = objectResolver.objectToKey(servant);
        if (key == null) {
            throw new OBJECT_NOT_EXIST("SERVANT_NOT_FOUND (6) - error storing Servant", 1229126678, CompletionStatus.COMPLETED_NO);
        }
        synchronized (elementTable) {
            elementTable.put(hexEncode(key), servant);
        }
        return key;
    }

    private final static char[] hex = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    protected String hexEncode(byte[] data) {
        char[] strc = new char[data.length * 2];
        int p = 0;
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xf removes the sign bits that Java's signed byte brings; for example
            // 0xAB is -85, and -85 >> 4 is -6, which masks to 10 and gives 'a'.
            strc[p++] = hex[(data[i] >> 4) & 0xf];
            // The low nibble of -85 masks to 11, giving 'b', so that byte encodes as "ab"; an
            // empty key encodes as the empty string.
            strc[p++] = hex[(data[i]) & 0xf];
        }
        return new String(strc);
    }

    public void deleteServant(byte[] marshalledKey) throws SystemException {
        synchronized (elementTable) {
            // Removing a key that is not in the table does nothing.
            elementTable.remove(hexEncode(marshalledKey));
        }
    }

    public void setObjectResolver(ObjectResolver resolver) {
        this.objectResolver = resolver;
    }

    public byte[] getKey(Object servant) throws SystemException {
        byte[] key = objectResolver.objectToKey(servant);
        if (key == null) {
            throw new OBJECT_NOT_EXIST("SERVANT_NOT_FOUND (7) - getting Key", 1229126679, CompletionStatus.COMPLETED_NO);
        } else {
            return key;
        }
    }

    public void postinvoke(Object servant) {
        objectResolver.postinvoke(servant);
    }

    public Object preinvoke(Object servant, String operation) {
        return objectResolver.preinvoke(servant, operation);
    }
}
