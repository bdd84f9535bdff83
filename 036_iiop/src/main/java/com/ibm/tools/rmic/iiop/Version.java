package com.ibm.tools.rmic.iiop;

/**
 * Provides access to the build-time identifier.
 */
public class Version {

/**
 * Descriptive name of the project.
 */
public static final String PROJECT_NAME = "IBM Compiler for RMI over IIOP";


// Build level of the tools.
public static final String BUILD = "cxia32131wifx-20060314b";


/**
 * Build string that contains descriptive name of the project and the
 * build level.
 */
public static final String FULL = PROJECT_NAME + " build " + BUILD;

/**
 * Contains the build level of the runtime if it is available, "unknown"
 * if the runtime cannot report it, else null.
 */
private static String runtimeBuildLevel;


static {
    try {
        // Probing by name first turns a missing runtime into ClassNotFoundException, which is
        // caught below; the direct call alone would throw an uncaught NoClassDefFoundError
        // instead.
        Class.forName("com.ibm.rmi.util.Version");
        try {
            runtimeBuildLevel = com.ibm.rmi.util.Version.getBuildLevel();
        } catch (java.lang.NoSuchMethodError e) {
            // The runtime class exists but lacks getBuildLevel, so it still counts as loadable but
            // never as compatible.
            runtimeBuildLevel = "unknown";
        }

    } catch (ClassNotFoundException e) {
        // runtime not available
        runtimeBuildLevel = null;
    }
}


/**
 * Returns the IBM Compiler for RMI over IIOP name and build level.
 */
public static String asString() {
    return FULL;
}

/**
 * Returns the IBM Compiler for RMI over IIOP build level.
 */
public static String getBuildLevel() {
    return BUILD;
}

/**
 * Returns the IBM RMI runtime build level if the runtime is available
 * else null if it is not.
 */
public static String getRuntimeBuildLevel() {
    return runtimeBuildLevel;
}

/**
 * Returns true if the runtime is loadable (an invocation of getRuntimeBuildLevel
 * would return a non-null value), else false.
 */
public static boolean runtimeIsLoadable() {
    return (runtimeBuildLevel != null);
}

/**
 * Returns true if the runtime's build level matches that of this class.
 */
public static boolean runtimeAndToolsAreCompatible() {
    // Calling equals on the constant keeps a null runtime level from throwing; it yields false.
    return BUILD.equals(runtimeBuildLevel);
}

/**
 * This main() simply prints the build level.
 * @param args command-line arguments.
 */
public static void main(String[] args) {
    System.out.println(FULL);
}

} // end Version
