package com.ibm.jvm.findroots;

import com.ibm.jvm.util.SvcdumpProperties;

/**
 * Common helpers of the find-roots tools: assertions, hex ids, logging and option parsing.
 */
public abstract class Base {

    abstract String className();

    public static void Assert(boolean condition) {
        if (!condition) {
            throw new Error("assertion failed");
        }
    }

    /** Hex with 8 digits, the width TreeViewer reads back. */
    public static String hex(int n) {
        String s = Integer.toHexString(n);
        return "00000000".substring(s.length()) + s;
    }

    public static void log(String message) {
        System.err.println(message);
    }

    static boolean verbose() {
        return SvcdumpProperties.getBooleanProperty("findroots.verbose", false);
    }

    void usage() {
        System.err.println("Usage: java com.ibm.jvm.findroots." + className()
                + " [-option value]... <filename>");
        System.exit(1);
    }

    /**
     * Options come in pairs before the last argument, each handed to parseOption.
     */
    void parseOptions(String[] args) {
        for (int i = 0; i < args.length - 1; i += 2) {
            if (i + 1 == args.length - 1 || !parseOption(args[i], args[i + 1])) {
                System.err.println("unknown option " + args[i]);
                usage();
            }
        }
    }

    public boolean parseOption(String option, String value) {
        return false;
    }
}
