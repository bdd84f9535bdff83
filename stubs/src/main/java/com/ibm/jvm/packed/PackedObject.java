/*
 * Stand-in for the vendor JVM's packed-object base class (com.ibm.jvm.packed.PackedObject), a VM
 * feature that cannot be had on this JVM. Packed classes extend it; this VM lays out no packed
 * class, so no instance is ever made and the class tests below answer for ordinary classes.
 */
package com.ibm.jvm.packed;

public abstract class PackedObject {

    /** A packed class is a subclass of PackedObject. */
    public static boolean isPackedClass(Class c) {
        return c != null && c != PackedObject.class && PackedObject.class.isAssignableFrom(c);
    }

    /** A packed array class is a packed class that holds elements; this VM makes none. */
    public static boolean isPackedArray(Class c) {
        return false;
    }

    /** Mixed packed classes hold ordinary object references besides packed data; this VM makes none. */
    public static boolean isMixedPacked(Class c) {
        return false;
    }

    public static PackedObject newPackedObject(Class c) throws InstantiationException {
        throw new InstantiationException(c.getName() + ": this VM does not allocate packed objects");
    }

    public static PackedObject newNativePackedObject(Class c) throws InstantiationException {
        throw new InstantiationException(c.getName() + ": this VM does not allocate packed objects");
    }

    public abstract boolean isNativePacked();

    public abstract long getPackedDataSize();

    public abstract void writePackedDataToByteArray(long offset, byte[] dest, int destOffset, int length);

    public abstract void readPackedDataFromByteArray(long offset, byte[] src, int srcOffset, int length);
}
