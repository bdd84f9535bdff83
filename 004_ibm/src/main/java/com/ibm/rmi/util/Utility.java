package com.ibm.rmi.util;

/**
 * Helpers shared by the ORB classes.
 */
public final class Utility {
    public static final String LINE_SEP = System.getProperty("line.separator", "\n");

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Utility() {
    }

    /** Two hex digits per byte, no separators; "null" for a null array. */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null)
            return "null";
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
            out[2 * i + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(out);
    }
}
