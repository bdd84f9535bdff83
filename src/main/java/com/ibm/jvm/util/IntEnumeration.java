package com.ibm.jvm.util;

import java.util.Enumeration;

/**
 * An enumeration of ints that can be started again from the first element.
 */
public interface IntEnumeration extends Enumeration {
    int nextInt();

    void reset();
}
