package com.ibm.jvm.findroots;

/**
 * Receives the records of a heapdump as it is parsed. Strings are numbered in the order they
 * arrive, and the other records name their types by those numbers.
 */
public interface HeapdumpListener {
    void stringDump(String value);

    void objectDump(int id, int typeIndex, int sizeOnHeap, int size, int[] refs);

    void classDump(int id, int nameIndex, int sizeOnHeap, int classSize, int[] refs);

    void primitiveArrayDump(int id, int arrayType, int sizeOnHeap, int size);

    void objectArrayDump(int id, int typeIndex, int sizeOnHeap, int size, int[] refs);
}
