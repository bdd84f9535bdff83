/*
 * Issues and resolves byte keys for transient servants using a growable table of slots. Free slots
 * form a linked list: the constructor and doubleSize chain each new slot to the next-higher one,
 * and storeServant pops the head, following its servant field as the next link. A key holds the
 * slot index in its first four bytes and, for lookup, a check value in the next four that must
 * equal the slot's counter. The four table methods synchronize on the manager because they share
 * the array, its size and the list head.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ObjectResolver;
import com.ibm.rmi.util.Utility;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;

public final class TransientObjectManager implements ObjectManagerInterface {

    private int maxSize = 128;
    private Element[] elementArray = new Element[maxSize];
    private Element freeList;

    public TransientObjectManager() {
        elementArray[maxSize-1] = new Element(maxSize-1, null);
        for (int i = maxSize-2; i >= 0; i--) {
            elementArray[i] = new Element(i, elementArray[i+1]);
        }
        freeList = elementArray[0];
    }

    public synchronized byte[] storeServant(Object o) {
        // When every slot is in use the table doubles before popping, so a store never runs out of
        // space.
        if (freeList == null) {
            doubleSize();
        }
        Element elem = freeList;
        freeList = (Element)freeList.servant;
        return elem.getKey(o);
    }

    public synchronized Object lookupServant(byte[] key) {
        if (key == null || key.length < 8) {
            return null;
        }
        int index = Utility.bytesToInt(key, 0);
        int validator = Utility.bytesToInt(key, 4);
        if (index < 0 || index >= maxSize) {
            return null;
        }
        if (elementArray[index].counter == validator && elementArray[index].valid) {
            return elementArray[index].servant;
        } else {
            return null;
        }
    }

    public synchronized void deleteServant(byte[] key) {
        // Only the index bytes are read, so four bytes suffice here, unlike lookupServant's eight;
        // the slot's delete returns the new list head.
        if (key == null || key.length < 4) {
            return;
        }
        int index = Utility.bytesToInt(key, 0);
        if (index < 0 || index >= maxSize) {
            return;
        }
        freeList = elementArray[index].delete(freeList);
    }

    public synchronized byte[] getKey(Object o) {
        for (int i=0; i<maxSize; i++) {
            if (elementArray[i].valid && elementArray[i].servant == o) {
                return elementArray[i].toBytes();
            }
        }
        return null;
    }

    public Object preinvoke(Object servant, String operation) {return null;}
    public void postinvoke(Object servant) {}
    public void setObjectResolver(ObjectResolver objectResolver) {
        throw new NO_IMPLEMENT("setObjectResolver() not implemented", 1229125936, CompletionStatus.COMPLETED_NO);
    }

    private void doubleSize() {
        Element[] oldElementArray = elementArray;
        int oldSize = maxSize;
        maxSize *= 2;
        elementArray = new Element[maxSize];
        for (int i = 0; i < oldSize; i++) {
            elementArray[i] = oldElementArray[i];
        }
        elementArray[maxSize-1] = new Element(maxSize-1, null);
        // Example: growing from 128 to 256 keeps slots 0 to 127 and chains 128 through 255, with
        // 255 ending the list; the head becomes 128, since doubleSize runs only when the list is
        // empty.
        for (int i = maxSize-2; i >= oldSize; i--) {
            elementArray[i] = new Element(i, elementArray[i+1]);
        }
        freeList = elementArray[oldSize];
    }
}
