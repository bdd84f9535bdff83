package com.ibm.jvm.dump.format;

/**
 * Stand-in for the dump viewer's utilities. Output goes to stdout, errors to stderr, and the
 * trace to stderr when the system property dv.trace is true. The viewer's settings (SdffDir,
 * DumpDir, LibDir, WorkDir, Force, ...) are read from the system properties of those names.
 */
public class DvUtils {

    public static void writetoTrace(String message) {
        if (Boolean.getBoolean("dv.trace")) {
            System.err.println(message);
        }
    }

    public static void trace(String message, int level, boolean toConsole) {
        writetoTrace(message);
        if (toConsole) {
            output(message);
        }
    }

    public static void output(String message) {
        System.out.println(message);
    }

    public static void errorMsg(String message, int level) {
        System.err.println(message);
    }

    public static String getValue(String key) {
        return System.getProperty(key);
    }

    public static String getProperty(String key) {
        return System.getProperty(key);
    }

    public static boolean isForce() {
        return Boolean.getBoolean("Force");
    }

    /** The architecture packs word length (1: 4 bytes, 2: 8 bytes) and byte order (4: big, 8: little). */
    public static boolean is64BitSystem(int architecture) {
        return (architecture & 2) != 0;
    }

    public static boolean isBigEndian(int architecture) {
        return (architecture & 4) != 0;
    }
}
