package com.ibm.jvm.findroots;

import com.ibm.jvm.util.IntegerArray;

/**
 * The objects of a graph that share one name, with their count and total size.
 */
public class VertexClass {
    String name;
    int type;
    int size;
    IntegerArray ids = new IntegerArray();
    int totalSize;

    VertexClass(String name, int type, int size) {
        this.name = name;
        this.type = type;
        this.size = size;
    }

    void add(int id, int size) {
        ids.add(id);
        totalSize += size;
    }
}
