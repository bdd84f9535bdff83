package com.ibm.jvm.dump.format;

/**
 * Stand-in for the dump viewer's error for an address the dump does not hold.
 */
public class DvAddressException extends Exception {
    public DvAddressException(String message) {
        super(message);
    }
}
