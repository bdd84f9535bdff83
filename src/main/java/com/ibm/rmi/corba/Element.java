package com.ibm.rmi.corba;

import com.ibm.rmi.util.Utility;

/**
 * A slot of the TransientObjectManager's table. A used slot holds a servant; a free one holds, in
 * the same field, the next free slot. The counter changes each time the slot is freed, so a key
 * made for an earlier servant of the slot no longer matches.
 */
final class Element
{
    final int index;
    int counter = 0;
    boolean valid = false;
    Object servant;

    Element(int index, Element next) {
        this.index = index;
        this.servant = next;
    }

    /** Puts the servant into the slot and returns the slot's key: its index and counter. */
    byte[] store(Object servant) {
        this.servant = servant;
        this.valid = true;
        return toBytes();
    }

    /** Frees the slot: it becomes the head of the free list, whose old head is given. */
    Element delete(Element freeList) {
        this.servant = freeList;
        this.valid = false;
        this.counter++;
        return this;
    }

    /** The key of the slot: the index in bytes 0-3 and the counter in bytes 4-7. */
    byte[] toBytes() {
        byte[] key = new byte[8];
        Utility.intToBytes(index, key, 0);
        Utility.intToBytes(counter, key, 4);
        return key;
    }

    public String toString() {
        return "[" + index + "," + counter + "]";
    }
}
