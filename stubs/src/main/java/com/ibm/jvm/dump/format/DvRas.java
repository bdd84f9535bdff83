package com.ibm.jvm.dump.format;

/**
 * Stand-in for the dump viewer's RAS data of a dump.
 */
public abstract class DvRas {
}
