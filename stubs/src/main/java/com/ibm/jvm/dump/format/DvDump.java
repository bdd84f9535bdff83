package com.ibm.jvm.dump.format;

/**
 * Stand-in for the dump viewer's dump source; a reader such as SDFFDump extends it.
 */
public abstract class DvDump {
    public abstract DvAddressSpace[] getAddressSpaces();

    public abstract DvRas getRas();

    /** Word length and byte order, as DvUtils.is64BitSystem and isBigEndian read them. */
    public abstract int getArchitecture();

    public abstract int getSystemType();
}
