/*
 * Stand-in for the vendor JVM's packed array reflection (com.ibm.jvm.packed.reflect.PackedArray).
 * This VM makes no packed arrays (PackedObject.isPackedArray is always false).
 */
package com.ibm.jvm.packed.reflect;

import com.ibm.jvm.packed.PackedObject;

public final class PackedArray {
    private PackedArray() {
    }

    public static int getLength(PackedObject array) {
        throw new IllegalArgumentException("not a packed array");
    }

    public static PackedObject newArray(Class c, int length) throws InstantiationException {
        throw new InstantiationException(c.getName() + ": this VM does not allocate packed arrays");
    }

    public static PackedObject newNativeArray(Class c, int length) throws InstantiationException {
        throw new InstantiationException(c.getName() + ": this VM does not allocate packed arrays");
    }
}
