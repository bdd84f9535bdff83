/*
 * Narrows each char to one byte after checking it against maxChar, failing the whole call with
 * DATA_CONVERSION at the first char above it, so no partial array is returned.
 */
package com.ibm.rmi.iiop;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;

/** Writes chars as single bytes, refusing chars above the code set's highest one. */
public class CharToTcsAscii extends CharToTcsConverter {
    private final char maxChar;

    public CharToTcsAscii(int osfId, char maxChar) {
        super(osfId);
        this.maxChar = maxChar;
    }

    public byte[] convertToByte(char[] chars) {
        byte[] b = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] > maxChar)
                throw new DATA_CONVERSION("character not mapped to negotiated transimission code set (7)",
                                          1330446337, CompletionStatus.COMPLETED_NO);
            // The cast keeps the low eight bits; with maxChar 0x7f, 'A' (0x41) becomes byte 0x41.
            b[i] = (byte) chars[i];
        }
        return b;
    }

    /**
     * Fixed at one, so sizing never builds the platform converter.
     */
    protected int getMaxBytesPerChar() {
        return 1;
    }
}
