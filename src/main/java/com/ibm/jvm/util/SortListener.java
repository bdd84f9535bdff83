package com.ibm.jvm.util;

/**
 * Told of each swap a sort makes, so that arrays kept in step can swap too.
 */
public interface SortListener {
    void swap(int i, int j);
}
