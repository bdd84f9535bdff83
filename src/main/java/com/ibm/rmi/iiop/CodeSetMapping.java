package com.ibm.rmi.iiop;

/**
 * Maps the OSF code set registry ids used on the wire to Java encoding names, and back. An id
 * with no Java encoding maps to null; a name with no id maps to 0.
 */
public final class CodeSetMapping {
    private CodeSetMapping() {
    }

    /** Pairs of OSF id and Java encoding name; the first name of an id is the one returned. */
    private static final Object[][] TABLE = {
        { Integer.valueOf(0x00010001), "ISO8859_1" },
        { Integer.valueOf(0x00010002), "ISO8859_2" },
        { Integer.valueOf(0x00010003), "ISO8859_3" },
        { Integer.valueOf(0x00010004), "ISO8859_4" },
        { Integer.valueOf(0x00010005), "ISO8859_5" },
        { Integer.valueOf(0x00010006), "ISO8859_6" },
        { Integer.valueOf(0x00010007), "ISO8859_7" },
        { Integer.valueOf(0x00010008), "ISO8859_8" },
        { Integer.valueOf(0x00010009), "ISO8859_9" },
        { Integer.valueOf(0x0001000F), "ISO8859_15" },
        { Integer.valueOf(0x00010020), "ASCII" },
        { Integer.valueOf(0x00010100), "UnicodeBigUnmarked" },
        { Integer.valueOf(0x00010109), "UTF-16" },
        { Integer.valueOf(0x05010001), "UTF8" },
        { Integer.valueOf(0x100204E2), "Cp1250" },
        { Integer.valueOf(0x100204E4), "Cp1252" },
        { Integer.valueOf(0x10020025), "Cp037" },
        { Integer.valueOf(0x10020417), "Cp1047" },
        { Integer.valueOf(0x100201B5), "Cp437" },
        { Integer.valueOf(0x10020352), "Cp850" },
        { Integer.valueOf(0x0003000A), "EUC_JP" },
        { Integer.valueOf(0x05000010), "EUC_JP" },
        { Integer.valueOf(0x100203A4), "MS932" },
        { Integer.valueOf(0x1002036C), "Cp868" },
    };

    public static String mapToJavaEncoding(int osfId) {
        for (int i = 0; i < TABLE.length; i++)
            if (((Integer) TABLE[i][0]).intValue() == osfId)
                return (String) TABLE[i][1];
        return null;
    }

    /** The id of a Java encoding, matched by name or by any of the charset's aliases. */
    public static int mapFromJavaEncoding(String encoding) {
        if (encoding == null)
            return 0;
        for (int i = 0; i < TABLE.length; i++)
            if (encoding.equalsIgnoreCase((String) TABLE[i][1]))
                return ((Integer) TABLE[i][0]).intValue();
        try {
            java.nio.charset.Charset cs = java.nio.charset.Charset.forName(encoding);
            for (int i = 0; i < TABLE.length; i++) {
                String name = (String) TABLE[i][1];
                if (java.nio.charset.Charset.isSupported(name)
                        && java.nio.charset.Charset.forName(name).equals(cs))
                    return ((Integer) TABLE[i][0]).intValue();
            }
        } catch (IllegalArgumentException e) {
            // not a charset this JVM knows
        }
        return 0;
    }
}
