/*
 * Holds the ORB's identifying strings and major version, prints the combined version line when run
 * directly, and checks whether the ORB's major version suits the running Java version.
 * checkVersions reads the base Java version through getBaseversion and compares both numbers
 * against fixed thresholds.
 */
package com.ibm.rmi.util;

import java.security.PrivilegedAction;

public class Version {
    public final static String PROJECT_NAME = "IBM Java ORB";
    public final static String BUILD = "cxia32131wifx-20061109";
    public final static String FULL = PROJECT_NAME + " build " + BUILD + " (SR10) ";
    /**
     * Evaluates to "13(0xd):5", which is the major version in decimal and in hex, followed by 5.
     */
    public final static String PARTNER_VERSION = "13(0x" + Integer.toHexString(13) + "):" + 5;
    public final static String MAIN = FULL + " version " + PARTNER_VERSION;

    public static String asString() {
        return FULL;
    }

    public static String getBuildLevel() {
        return BUILD;
    }

    public static short getVersionMajor() {
        return 13;
    }

    /**
     * Return a string representing the base Java version.
     *
     */
    private static String getBaseversion() {
        // first get java.version property
        String version = (String)java.security.AccessController.doPrivileged(
            new PrivilegedAction() {
                public Object run() {
                    return System.getProperty("java.version");
                }
            }
        );

        // get substring to return major and minor version numbers only
        return version.substring(0, version.indexOf('.',
                                 version.indexOf('.') + 1));
    }

    /**
     * Checks to see if the correct compatible versions of ORB and JDK are being used together.
     *
     */
    public static void checkVersions() {
        String retVal = "";
        // getBaseversion cuts java.version at its second dot, so "1.4.2" becomes "1.4"; the
        // property must contain at least two dots.
        String java_version = getBaseversion();
        short orb_version = getVersionMajor();
        // Parses "1.4" as the double 1.4 for the threshold comparisons below.
        double java_num = java.lang.Double.valueOf(java_version).doubleValue();
        try {
            // With getVersionMajor returning 13, this branch fires whenever Java is 1.4 or later.
            if ((orb_version < 5120) && (java_num >= 1.4)) {
                retVal = "Cannot use a 1.3.x ORB with a 1.4.x JDK";
                System.err.println(retVal);
                throw new Exception(retVal);
            }
            if ((orb_version >= 5120) && (java_num < 1.4)) {
                retVal = "Cannot use a 1.4.x ORB with a 1.3.x JDK";
                System.err.println(retVal);
                throw new Exception(retVal);
            }
        } catch (Exception ex) {
            // Either failure is printed to standard error first, then reaches the caller as a
            // CORBA INITIALIZE with minor code 1 and COMPLETED_NO.
            throw new org.omg.CORBA.INITIALIZE(ex.toString(), 1,
            org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        }
    }
    
    public static void main(String[] args) {
        System.out.println(MAIN);
    }

}
