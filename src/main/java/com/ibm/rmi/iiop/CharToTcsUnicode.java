package com.ibm.rmi.iiop;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;

/**
 * Writes wchars as UCS-2 (0x00010100) or UTF-16 (0x00010109) units; the writer puts each unit's
 * two bytes out. UCS-2 units follow the stream's byte order (<code>needToSwap</code>). UTF-16
 * units carry no byte order mark and are byte-swapped here in a little-endian stream, as the
 * reading side (<code>TcsToCharUnicode</code>) swaps unmarked UTF-16 of such a stream back.
 */
public class CharToTcsUnicode extends CharToTcsConverter {
    public CharToTcsUnicode(int osfId) {
        super(osfId);
        byteOriented = false;
    }

    public char[] convertToChar(char[] chars, boolean littleEndian) {
        if (osfId == 0x00010100)
            return chars;
        for (int i = 0; i < chars.length; i++) {
            // UCS-2 units only: the reading side refuses surrogates.
            if (chars[i] >= 0xD800 && chars[i] <= 0xDFFF)
                throw new DATA_CONVERSION("Character doesn't map to negotiated transmission char set (8) ",
                                          0x4F4D0001, CompletionStatus.COMPLETED_NO);
        }
        if (!littleEndian)
            return chars;
        char[] swapped = new char[chars.length];
        for (int i = 0; i < chars.length; i++)
            swapped[i] = (char) (((chars[i] & 0x00FF) << 8) | ((chars[i] & 0xFF00) >>> 8));
        return swapped;
    }

    protected int getMaxBytesPerChar() {
        return 4;
    }
}
