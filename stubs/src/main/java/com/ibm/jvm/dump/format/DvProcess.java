package com.ibm.jvm.dump.format;

/**
 * Stand-in for the dump viewer's process of an address space.
 */
public abstract class DvProcess {
}
