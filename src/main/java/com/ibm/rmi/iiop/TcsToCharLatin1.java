package com.ibm.rmi.iiop;

/** Reads ISO 8859-1 (or ISO 646) bytes as chars, one byte each. */
public class TcsToCharLatin1 extends TcsToCharConverter {
    public TcsToCharLatin1(int osfId) {
        super(osfId);
    }

    public char[] convertFromByte(byte[] bytes) {
        char[] c = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            c[i] = (char) (bytes[i] & 0xFF);
        return c;
    }

    protected int getMaxBytesPerChar() {
        return 1;
    }
}
