package com.ibm.jvm.dump.format;

/**
 * Stand-in for the dump viewer's address (the viewer host is not part of this build).
 */
public class DvAddress {
    protected long address;

    public DvAddress() {
    }

    public DvAddress(long address) {
        this.address = address;
    }

    public long getAddressAsLong() {
        return address;
    }

    public void offsetBy(long offset) {
        address += offset;
    }
}
