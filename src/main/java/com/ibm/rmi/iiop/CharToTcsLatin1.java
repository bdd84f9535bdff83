/*
 * Turns each char into one byte of a new array the same length as the input, so the buffer size
 * the writer reserves per char matches getMaxBytesPerChar.
 */
package com.ibm.rmi.iiop;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;

/** Writes chars as ISO 8859-1 (or ISO 646) bytes: one byte each, chars above 0xFF refused. */
public class CharToTcsLatin1 extends CharToTcsConverter {
    public CharToTcsLatin1(int osfId) {
        super(osfId);
    }

    public byte[] convertToByte(char[] chars) {
        byte[] b = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] > 0xFF)
                throw new DATA_CONVERSION("character not mapped to negotiated transimission code set (7)",
                                          1330446337, CompletionStatus.COMPLETED_NO);
            // The cast keeps the low 8 bits, so 0xE9 becomes the byte -23.
            b[i] = (byte) chars[i];
        }
        return b;
    }

    protected int getMaxBytesPerChar() {
        return 1;
    }
}
