package com.ibm.jvm.dump.format;

/**
 * Stand-in for the dump viewer's console: the open dump and the address space and process
 * selected in it.
 */
public class DvConsole {
    public static DvDump theDump;
    static int currentAsIndex;
    static int currentProcessIndex;

    public static int getCurrentAsIndex() {
        return currentAsIndex;
    }

    public static int getCurrentProcessIndex() {
        return currentProcessIndex;
    }
}
