/*
 * Reports this ORB's build and partner version, writes them with the JDK full version to the trace
 * log, and checks at startup that the ORB level matches the running JDK. The JDK level comes from
 * system properties read in privileged blocks, and a mismatch ends as a CORBA INITIALIZE
 * exception.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.ras.ORBRas;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

public class Version {
    public static final String PROJECT_NAME = "IBM Java ORB";
    public static final String BUILD = "cxppc321411-20040301";
    public static final String FULL = "IBM Java ORB build cxppc321411-20040301";
    /**
     * Major is written in hex and minor in decimal, so major 26 and minor 5 give "1a:5"; it must
     * stay declared above MAIN, which reads it during static initialization.
     */
    public static final String PARTNER_VERSION = Integer.toHexString(getVersionMajor()) + ":" + getVersionMinor();
    public static final String MAIN = "IBM Java ORB build cxppc321411-20040301 version " + PARTNER_VERSION;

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
        return PartnerVersionUtil.getORB_MAJOR();
    }

    public static short getVersionMinor() {
        return PartnerVersionUtil.getORB_MINOR();
    }

    // Returns the "major.minor" part of the running JDK's java.version
    private static String getBaseversion() {

        String javaVersion = (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperty("java.version");
            }
        });
        // Cuts at the second dot, so "1.4.2" becomes "1.4".
        return javaVersion.substring(0, javaVersion.indexOf('.', javaVersion.indexOf('.') + 1));
    }

    /**
     * Filled lazily by logVersions and then reused; only read while trace logging is on.
     */
    private static String fullversion = null;

    private static String getFullversion() {
        return (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperty("java.fullversion");
            }
        });
    }

    public static void logVersions() {
        if (ORBRas.isTrcLogging) {
            if (fullversion == null) {
                fullversion = getFullversion();
            }
            ORBRas.orbTrcLogger.trace(8208L, thisClassName, "logVersions:110", FULL);
            ORBRas.orbTrcLogger.trace(8208L, thisClassName, "logVersions:114", fullversion);
        }
    }

    // Fails initialization when the ORB level and the JDK level do not match
    public static void checkVersions() {
        String message = "";
        String baseversion = getBaseversion();
        short ver = getVersionMajor();
        short release = getVersionMinor();
        // "1.3" parses to 1.3 and "1.4" to 1.4; a parse failure happens before the try and escapes
        // unwrapped.
        double fullversion2 = Double.valueOf(baseversion).doubleValue();

        try {
            // Passes silently only for an older ORB on a JDK below 1.4, or a 1.4-or-newer ORB on
            // 1.4 or later.
            if (!PartnerVersionUtil.isORB14OrGreater(ver, release) && fullversion2 >= 1.4) {
                message = "Cannot use a 1.3.x ORB with a 1.4.x JDK";
                System.err.println(message);
                throw new Exception(message);
            } else if (PartnerVersionUtil.isORB14OrGreater(ver, release) && fullversion2 < 1.4) {
                message = "Cannot use a 1.4.x ORB with a 1.3.x JDK";
                System.err.println(message);
                throw new Exception(message);
            }
        } catch (Exception x) {
            ORBRas.orbTrcLogger.exception(4104L, thisClassName, "checkVersions:149", x);
            // Each failure inside the try, including both mismatches, is logged and rethrown as
            // INITIALIZE with COMPLETED_NO.
            throw new INITIALIZE(x.toString(), 1229124869, CompletionStatus.COMPLETED_NO);
        }
    }

    public static void main(String[] args) {
        System.out.println(MAIN);
    }
}
