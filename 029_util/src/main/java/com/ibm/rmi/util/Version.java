/*
 * Supplies fixed identification strings for this ORB build and checks them against the running
 * Java runtime. checkVersions reads java.version in a privileged block, cuts it to "major.minor",
 * and compares it with the ORB major number from getVersionMajor; a mismatch across the 1.4
 * boundary becomes an INITIALIZE exception. logVersions writes the build string and the cached
 * java.fullversion property to the trace logger, but only while trace logging is on. main prints
 * MAIN.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.ras.ORBRas;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

public class Version
{
    public static final String PROJECT_NAME = "IBM Java ORB";

    public static final String BUILD = "cxia32141-20030522";

    public static final String FULL = PROJECT_NAME + " build " + BUILD;

    // Major version in hex, followed by the minor version.
    public static final String PARTNER_VERSION = Integer.toHexString(0x1410) + ":" + 1;

    public static final String MAIN = FULL + " version " + PARTNER_VERSION;

    private static final String thisClassName = "com.ibm.rmi.util.Version";

    public static String asString()
    {
        return FULL;
    }

    public static String getBuildLevel()
    {
        return BUILD;
    }

    public static short getVersionMajor() {
        return 0x1410;
    }

    // ///////////////////////////////////////////////////////////////////////
    // Returns the "major.minor" part of the java.version property.
    private static String getBaseversion()
    {
        // The property is read inside doPrivileged so that the read rests on this class's
        // permissions rather than the caller's.
        String javaVersion = (String) AccessController.doPrivileged(new PrivilegedAction()
        {
            public Object run()
            {
                return System.getProperty("java.version");
            }
        });
        // Keeps everything before the second dot, e.g. "1.4.2_01" has dots at 1 and 3, giving
        // "1.4".
        return javaVersion.substring(0, javaVersion.indexOf('.', javaVersion.indexOf('.') + 1));
    }

    // ///////////////////////////////////////////////////////////////////////
    // cache the value of the java.fullversion property.
    private static String fullversion = null;

    // ///////////////////////////////////////////////////////////////////////
    // Reads the java.fullversion property.
    private static String getFullversion()
    {
        String fversion = (String) AccessController.doPrivileged(new PrivilegedAction()
        {
            public Object run()
            {
                return System.getProperty("java.fullversion");
            }
        });
        return fversion;
    }

    public static void logVersions()
    {
        if (ORBRas.isTrcLogging) {
            // The property is read only on the first traced call; later calls reuse the cached
            // value.
            if (fullversion == null) {
                fullversion = getFullversion();
            }
            ORBRas.orbTrcLogger.trace(8208L, // trc bit
                    thisClassName,
                    "logVersions" + ":103",
                    FULL);
            ORBRas.orbTrcLogger.trace(8208L, // trc bit
                    thisClassName,
                    "logVersions" + ":107",
                    fullversion);
        }
    }

    public static void checkVersions()
    {

        String message = "";
        String baseversion = getBaseversion();
        short versionMajor = getVersionMajor();
        double doubleValue = Double.valueOf(baseversion).doubleValue();

        try {
            // With getVersionMajor fixed at 0x1410, this first test cannot pass.
            if (versionMajor < 0x1400 && doubleValue >= 1.4) {
                message = "Cannot use a 1.3.x ORB with a 1.4.x JDK";
                System.err.println(message);
                throw new Exception(message);
            }
            // 5120 equals 0x1400, so with major 0x1410 this branch fires whenever the base version
            // is below 1.4, e.g. "1.3" parses to 1.3.
            if (versionMajor >= 5120 && doubleValue < 1.4) {
                message = "Cannot use a 1.4.x ORB with a 1.3.x JDK";
                System.err.println(message);
                throw new Exception(message);
            }
        } catch (Exception e) {
            // The message has already gone to System.err; here it is traced, then rethrown as
            // INITIALIZE with COMPLETED_NO.
            ORBRas.orbTrcLogger.exception(4104L,
                    thisClassName,
                    "checkVersions" + ":137",
                    e);
            throw new INITIALIZE(e.toString(), 1229124869, CompletionStatus.COMPLETED_NO);
        }
    }

    /** prints the full version string to System.out */
    public static void main(String[] args)
    {
        System.out.println(MAIN);
    }
}
