package com.ibm.jvm.util;

/**
 * Enumerates ranges of ints, each packed as (first << 32) | last.
 */
public interface IntPairEnumeration {
    boolean hasMoreElements();

    long nextIntPair();
}
