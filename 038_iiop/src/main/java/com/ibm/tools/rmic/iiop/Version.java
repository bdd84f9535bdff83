/*
 * Reports the tool's fixed build string and, once at class load, probes for the runtime's version
 * class and caches its build level, so callers can test whether the runtime loads and whether its
 * build exactly matches the tool's.
 */
package com.ibm.tools.rmic.iiop;

public class Version {

    public static final String PROJECT_NAME = "IBM Compiler for RMI over IIOP";
    public static final String BUILD = "cxia32131wifx-20061109";
    public static final String FULL = PROJECT_NAME + " build " + BUILD;

    private static String runtimeBuildLevel;

    // Build level of the RMI-IIOP runtime: null if the runtime is not
    // available, "unknown" if it cannot report its build level.
    static {
        try {
            // Loading by name first turns a missing runtime into a catchable
            // ClassNotFoundException before the direct call below runs.
            Class.forName("com.ibm.rmi.util.Version");
            try {
                runtimeBuildLevel = com.ibm.rmi.util.Version.getBuildLevel();
            }
            catch(NoSuchMethodError nsme) {
                runtimeBuildLevel = "unknown";
            }
        }
        catch(ClassNotFoundException cnfe) {
            runtimeBuildLevel = null;
        }
    }

    public static String asString() {
        return FULL;
    }

    public static String getBuildLevel() {
        return BUILD;
    }

    public static String getRuntimeBuildLevel() {
        return runtimeBuildLevel;
    }

    public static boolean runtimeIsLoadable() {
        // A runtime reporting "unknown" still counts as loadable.
        return (null != runtimeBuildLevel);
    }

    public static boolean runtimeAndToolsAreCompatible() {
        // Calling equals on BUILD yields false, not an exception, when the runtime level is null.
        return BUILD.equals(runtimeBuildLevel);
    }

    public static void main(String[] args) {
        System.out.println(FULL);
    }
}
