/*
 * Holds build identification strings for the ORB and checks that its major version suits the
 * running JDK's major.minor version, turning a mismatch into a CORBA INITIALIZE exception; main
 * prints the combined version line.
 */
package com.ibm.rmi.util;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

public class Version
{
    public static final String PROJECT_NAME = "IBM Java ORB";
    public static final String BUILD = "ca131wifx-20060314";
    public static final String FULL = PROJECT_NAME + " build " + BUILD;
    /**
     * Evaluates to "13(0xd):5".
     */
    public static final String PARTNER_VERSION = new StringBuffer().append("13(0x").append(Integer.toHexString(13)).append("):").append(5).toString();
    public static final String MAIN = new StringBuffer().append(FULL).append(" version ").append(PARTNER_VERSION).toString();

    public static String asString()
    {
        return FULL;
    }

    public static String getBuildLevel()
    {
        return BUILD;
    }

    public static short getVersionMajor()
    {
        return (short) 13;
    }

    // Returns the "major.minor" part of the running JDK's java.version.
    private static String getBaseversion()
    {
        // Reads the property inside a privileged block so the caller's own permissions don't limit
        // the read.
        String java_version = (String) AccessController.doPrivileged(new PrivilegedAction() {
                                                                         public Object run()
                                                                         {
                                                                             return System.getProperty("java.version");
                                                                         }

                                                                     });
        // Keeps the text before the second dot, so "1.4.2_05" becomes "1.4"; a value with fewer
        // than two dots makes substring throw.
        java_version = java_version.substring(0, java_version.indexOf('.', java_version.indexOf('.') + 1));
        return java_version;
    }

    public static void checkVersions()
    {
        String jdk_version = "";
        jdk_version = getBaseversion();
        short orb_version = 0;
        orb_version = getVersionMajor();
        String msg1 = "Cannot use a 1.3.x ORB with a 1.4.x JDK";
        String msg2 = "Cannot use a 1.4.x ORB with a 1.3.x JDK";
        // Parsed outside the try, so a non-numeric value escapes as NumberFormatException rather
        // than INITIALIZE.
        double ver = Double.valueOf(jdk_version).doubleValue();
        try {
            // With the major version fixed at 13, below 0x1400 (5120), only this first branch can
            // fire: any JDK of 1.4 or later fails the check.
            if ((orb_version < 0x1400) && (ver >= 1.4))
            {
                System.err.println(msg1);
                throw new Exception(msg1);
            }
            if ((orb_version >= 0x1400) && (ver < 1.4))
            {
                System.err.println(msg2);
                throw new Exception(msg2);
            }
        }
        catch (Exception e)
        {

            // Each mismatch reaches callers as INITIALIZE with minor code 1 and COMPLETED_NO.
            throw new INITIALIZE(e.toString(), 1, CompletionStatus.COMPLETED_NO);
        }
        return;
    }

    public static void main(String[] args)
    {
        System.out.println(MAIN);
    }

}
