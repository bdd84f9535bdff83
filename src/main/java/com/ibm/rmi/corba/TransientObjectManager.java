package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.UserKey;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.util.Utility;

import java.rmi.Remote;

import javax.rmi.CORBA.Tie;

/**
 * Provides an in-memory table of objects.  Each object is stored
 * separately from all other objects.  Each object may or may not have
 * a key associated with it.
 * All access is synchronized.
 * Objects with keys can be retrieved and deleted.
 * Objects identified only through references cannot be retrieved or deleted.
 * The same object can be stored multiple times.
 */

public final class TransientObjectManager implements ObjectManagerInterface
{
    /**
     * Free elements form a linked list through their servant field. freeList is its head, and it
     * is null when every slot is used.
     */
    private static final String CLASS = TransientObjectManager.class.getName();

    private Element[] elementArray = null; // lazy init
    private int maxSize = 0;               // grows on demand

    /** Initial capacity of the store. */
    private static final int INIT_SIZE = 8;

    /** Free elements available for storing objects. */
    private Element freeList = null;

    /**
     * Stores a servant in the first free element.
     * @return key for the stored servant
     */
    public synchronized UserKey storeServant(Object servant)
    {
        // grow on demand
        if (freeList == null) {
            grow();
        }

        Element e = freeList; //pull off head of linked list
        // A free element's servant field holds the next free element, so this pops the head.
        freeList = (Element)freeList.servant;

        // Lookup reads the key's slot index from bytes 0-3 and a counter from bytes 4-7.
        UserKey key = new UserKeyImpl(e.store(servant));
        if (Trc.enabled()) {
            Trc.info(Trc.FINEST, servant.getClass().getName(), key.toString(), CLASS, "storeServant:63");
        }
        return key;
    }

    /**
     * Looks up the servant referenced by a key.
     * @param key array identifying which servant to lookup
     * @return servant identified by the key, or null if not found
     */
    public synchronized Object lookupServant(UserKey key)
    {
        byte[] keyBytes = key.getBytes();
        int index   = Utility.bytesToInt(keyBytes, 0);
        int counter = Utility.bytesToInt(keyBytes, 4);
        // the key may come from a client, so check the index is in range
        if (index >= 0 && index + 1 <= maxSize) {
            // A counter mismatch marks a key for a slot that was deleted and reused, so it returns
            // null.
            if (elementArray[index].counter == counter && elementArray[index].valid) {
                return elementArray[index].servant;
            } else {
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, "stale key " + key.toString(), CLASS, "lookupServant:90");
                }
            }
        } else {
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, "key " + key.toString() + " is out of range: index is " + index + " but valid range is 0-" + (maxSize - 1), CLASS, "lookupServant:80");
            }
        }
        return null;
    }

    /**
     * Called to delete an object in the store.
     * @param key to identify the Object to delete
     */
    public synchronized void deleteServant(UserKey key)
    {
        if (Trc.enabled()) {
            Trc.info(Trc.FINEST, key.toString(), CLASS, "deleteServant:99");
        }

        byte[] keyBytes = key.getBytes();
        int index   = Utility.bytesToInt(keyBytes, 0);
        int counter = Utility.bytesToInt(keyBytes, 4);
        // the key may come from a client, so check the index is in range
        if (index >= 0 && index + 1 <= maxSize) {
            if (elementArray[index].counter == counter && elementArray[index].valid) {
                // delete pushes the slot onto the free list and returns the new head.
                freeList = elementArray[index].delete(freeList);
            } else {
                if (Trc.enabled()) {
                    Trc.info(Trc.FINEST, "stale key " + key.toString(), CLASS, "deleteServant:121");
                }
            }
        } else {
            if (Trc.enabled()) {
                Trc.info(Trc.FINEST, "key " + key.toString() + " is out of range: index is " + index + " but valid range is 0-" + (maxSize - 1), CLASS, "deleteServant:108");
            }
        }
    }

    /**
     * Called to get the key for the specified Object.
     *
     * @return key characterizing servant, or null if not found
     */

    public synchronized UserKey getKey(Object servant)
    {
        // Linear scan by identity. If the same servant is stored more than once, the key of the
        // lowest index is returned.
        for (int i=0; i<maxSize; i++) {
            if (elementArray[i].valid) {
                if (elementArray[i].servant == servant) {
                    return new UserKeyImpl(elementArray[i].toBytes());
                }
            }
        }
        return null;
    }

    /** Always null for this implementation. */
    public Object preinvoke(Object objectKey, String name) {
    	return null;
    }

    /** Do nothing for this implementation. */
    public void postinvoke(Object asCookie) {}


    /**
     * Grow the store by doubling its size.
     * maxSize=0   -> 8 elements
     * maxSize=8   -> 16 elements
     * maxSize=16  -> 32 elements
     * ...
     */
    private void grow()
    {
        Element[] oldArray = null;

        int oldMaxSize = maxSize;
        // maxSize 0 means elementArray was never allocated.
        if (maxSize == 0) {
            maxSize = INIT_SIZE;
            elementArray = new Element[maxSize];
        } else {
            maxSize *= 2;

            oldArray = elementArray;
            elementArray = new Element[maxSize];
            System.arraycopy(oldArray, 0, elementArray, 0, oldMaxSize);
        }

        // New slots are chained in ascending index order. The last one links to the old freeList
        // head, which is null when called from storeServant. Growing from 8 to 16 creates slots
        // 8-15 and freeList becomes slot 8.
        elementArray[maxSize -1] = new Element(maxSize -1, freeList);
        for (int i = maxSize -2; i >= oldMaxSize; i--) {
            elementArray[i] = new Element(i, elementArray[i+1]);
        }
        freeList = elementArray[oldMaxSize];

        if (Trc.enabled()) {
            Trc.info(Trc.FINEST, "grew from " + oldMaxSize + " to " + maxSize, CLASS, "grow:169");
        }
    }

    /**
     * Returns a description of the used elements of the store.
     */
    public synchronized String dump() {
        StringBuffer allElements = new StringBuffer();
        int usedSlots = 0;
        // When nothing was ever stored, maxSize is 0 and the array is never touched.
        for (int i=0; i < maxSize; i++) {
            if (elementArray[i].valid) {
                usedSlots++;
                allElements.append(elementArray[i] + " ");
            }
        }
        return "Using " + usedSlots + " of " + maxSize + ":" + allElements.toString();
    }

    public synchronized Remote[] getAllServants()
    {
        if (elementArray == null) {
            // This TransientObjectManager has never stored an object so the
            // following for loop would fail.
            return new Remote[0];
        }

        // The result has the full capacity. Only Tie servants are added, packed from index 0, and
        // the remaining entries stay null.
        Remote[] servants = new Remote[elementArray.length];
        int index = 0;
        for(int i=0; i < servants.length; i++) {
            if (elementArray[i].valid && elementArray[i].servant instanceof Tie) {
                Tie servant = (Tie)elementArray[i].servant;
                servants[index++] = servant.getTarget();
            }
        }
        return servants;
    }
}
