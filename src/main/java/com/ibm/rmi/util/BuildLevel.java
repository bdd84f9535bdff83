/*
 * Supplies a constant build identifier through one static method.
 */
package com.ibm.rmi.util;

public final class BuildLevel {
    /**
     * Returns the same literal on every call.
     */
    public static String getValue() {
        return "orb50-20060511a";
    }
}
