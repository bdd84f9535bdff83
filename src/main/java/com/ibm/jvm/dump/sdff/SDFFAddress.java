package com.ibm.jvm.dump.sdff;

import com.ibm.jvm.dump.format.DvAddress;

/**
 * An address in an SDFF dump.
 */
public class SDFFAddress extends DvAddress {

    public void setAddress(long address) {
        this.address = address;
    }
}
