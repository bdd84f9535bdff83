package com.ibm.jvm.dump.format;

/**
 * Stand-in for the dump viewer's memory range of an address space.
 */
public abstract class DvMemRanges {
    public abstract DvAddress addressStart();

    public abstract long length();
}
