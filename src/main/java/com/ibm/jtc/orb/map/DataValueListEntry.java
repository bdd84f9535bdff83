package com.ibm.jtc.orb.map;

/** An entry of a singly linked list of data kept as a map value. */
public interface DataValueListEntry {
    Object getData();

    /** The key of the map entry that holds the list. */
    Object getKey();

    DataValueListEntry getNext();
}
