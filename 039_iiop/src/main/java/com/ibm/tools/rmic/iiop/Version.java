/*
 * Reports this compiler's fixed build identity and, in a static initializer that runs before any
 * method is used, probes the runtime class com.ibm.rmi.util.Version. The probe records the
 * runtime's build level and major version, which the getters expose and which decide
 * runtimeIsLoadable and runtimeAndToolsAreCompatible.
 */
package com.ibm.tools.rmic.iiop;

public class Version {
    public static final String PROJECT_NAME = "IBM Compiler for RMI over IIOP";
    public static final String BUILD = "cx3901411sr2b-20040520";
    public static final String FULL = "IBM Compiler for RMI over IIOP build " + "cx3901411sr2b-20040520";
    /**
     * Null means the runtime class was not found, and "unknown" means it loaded but lacked
     * getBuildLevel.
     */
    private static String runtimeBuildLevel;
    private static short runtimeVersionMajor = 0;
    private static short inlineVersionMajor = 5136;

    public static String asString() {
        return PROJECT_NAME + " build " + "cx3901411sr2b-20040520";
    }

    public static String getBuildLevel() {
        return "cx3901411sr2b-20040520";
    }

    public static String getRuntimeBuildLevel() {
        return runtimeBuildLevel;
    }

    public static boolean runtimeIsLoadable() {
        return runtimeBuildLevel != null;
    }

    public static boolean runtimeAndToolsAreCompatible() {
        // A missing runtime, or one without getVersionMajor, leaves 0 here, which never equals
        // 5136, so the result is false.
        return runtimeVersionMajor == inlineVersionMajor;
    }

    public static short getVersionMajor() {
        return inlineVersionMajor;
    }

    public static short getRuntimeVersionMajor() {
        return runtimeVersionMajor;
    }

    public static void main(String[] args) {
        System.out.println(FULL);
    }

    static {
        try {
            // Loading by name first turns a missing runtime into the ClassNotFoundException caught
            // below.
            Class.forName("com.ibm.rmi.util.Version");

            try {
                runtimeBuildLevel = com.ibm.rmi.util.Version.getBuildLevel();
            } catch (NoSuchMethodError e) {
                runtimeBuildLevel = "unknown";
            }

            try {
                runtimeVersionMajor = com.ibm.rmi.util.Version.getVersionMajor();
            } catch (NoSuchMethodError e) {
                // runtime without a major version keeps the default of 0
            }
        } catch (ClassNotFoundException e) {
            runtimeBuildLevel = null;
        }

    }
}
