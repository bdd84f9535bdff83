package com.ibm.jvm.findroots;

/**
 * Names the vertices of a graph being printed.
 */
public interface PrintClient {
    String getName(int id);
}
