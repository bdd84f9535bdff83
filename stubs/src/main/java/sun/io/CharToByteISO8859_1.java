package sun.io;

import java.nio.charset.StandardCharsets;

/**
 * Stands in for the old JDK converter class sun.io.CharToByteISO8859_1 (removed in JDK 8), the
 * base of the OS/2 AWT's WDefaultFontCharset: the ISO 8859-1 converter.
 */
public class CharToByteISO8859_1 extends CharToByteConverter {

    public CharToByteISO8859_1() {
        super(StandardCharsets.ISO_8859_1);
    }
}
