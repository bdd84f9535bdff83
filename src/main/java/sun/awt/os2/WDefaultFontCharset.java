/*
 * Extends the ISO 8859-1 converter, keeps a font name, and runs native initialization once when
 * the class loads.
 */
package sun.awt.os2;

import sun.io.CharToByteISO8859_1;

public class WDefaultFontCharset extends CharToByteISO8859_1 {
    private String fontName;

    static {
        initIDs();
    }

    public WDefaultFontCharset(String name) {
        fontName = name;
    }

    public String toString() {
        return "WDefaultFontCharset";
    }

    private static native void initIDs();
}
