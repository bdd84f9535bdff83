/*
 * Turns the bytes of a single-byte code set into chars, one char per byte. It rejects with
 * DATA_CONVERSION any byte whose unsigned value is above the limit given when the converter is
 * made.
 */
package com.ibm.rmi.iiop;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;

/** Reads single bytes as chars, refusing bytes above the code set's highest char. */
public class TcsToCharAscii extends TcsToCharConverter {
    private final char maxChar;

    public TcsToCharAscii(int osfId, char maxChar) {
        super(osfId);
        this.maxChar = maxChar;
    }

    public char[] convertFromByte(byte[] bytes) {
        char[] c = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF reads the byte as unsigned, so byte 0x80 becomes char 128 and not
            // a negative value. With a limit of 127 that byte fails the check and throws, and no
            // array is returned.
            c[i] = (char) (bytes[i] & 0xFF);
            if (c[i] > maxChar)
                throw new DATA_CONVERSION("character not mapped to negotiated transimission code set (7)",
                                          1330446337, CompletionStatus.COMPLETED_NO);
        }
        return c;
    }

    protected int getMaxBytesPerChar() {
        return 1;
    }
}
