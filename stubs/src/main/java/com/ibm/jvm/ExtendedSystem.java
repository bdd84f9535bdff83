/*
 * Stand-in for the vendor JVM's com.ibm.jvm.ExtendedSystem. newArray allocates an array of the
 * given component type and length in the memory area of the third argument; this JVM has one heap,
 * so it is java.lang.reflect.Array.newInstance.
 */
package com.ibm.jvm;

import java.lang.reflect.Array;

public final class ExtendedSystem {
    private ExtendedSystem() {
    }

    public static Object newArray(Class type, int length, Object memoryAreaObject) {
        return Array.newInstance(type, length);
    }
}
