/*
 * Reports and checks ORB version data. The constant strings combine a project name, a build stamp
 * and a partner version read from PartnerVersionUtil. logVersions sends the full string and the
 * JDK's full version to the trace logger, and checkVersions matches the ORB's major/minor against
 * the running JDK's base version. main prints the combined string.
 */
package com.ibm.rmi.util;

public class Version {
    public static final java.lang.String PROJECT_NAME = "IBM Java ORB";
    public static final java.lang.String BUILD = "20100119";
    public static final java.lang.String FULL = PROJECT_NAME + " build " + BUILD + " (SR13 + PM03587) ";
    /**
     * Major is written in hex and minor in decimal, so major 20 and minor 3 give "14:3".
     */
    public static final java.lang.String PARTNER_VERSION = java.lang.Integer.toHexString(getVersionMajor()) + ":" + java.lang.String.valueOf(getVersionMinor());
    public static final java.lang.String MAIN = FULL + " version " + PARTNER_VERSION;
    private static final java.lang.String thisClassName = "com.ibm.rmi.util.Version";
    public Version() {
    }
    public static java.lang.String asString() {
        return FULL;
    }
    public static java.lang.String getBuildLevel() {
        return BUILD;
    }
    public static short getVersionMajor() {
        return PartnerVersionUtil.getORB_MAJOR();
    }
    public static short getVersionMinor() {
        return PartnerVersionUtil.getORB_MINOR();
    }
    // Returns the "major.minor" part of java.version
    private static java.lang.String getBaseversion() {
        java.lang.String ver = (java.lang.String)java.security.AccessController.doPrivileged(new java.security.PrivilegedAction() {
        public Object run() {
            return System.getProperty("java.version");
        }
    });
        // Cuts before the second dot, so "1.4.2_10" becomes "1.4".
        return ver.substring((int)0,(int)ver.indexOf('.', ver.indexOf('.') + 1));
    }

    /**
     * Filled on the first logVersions call with trace logging on, so the property is read at most
     * once.
     */
    private static java.lang.String fullversion = null;

    private static java.lang.String getFullversion() {
        return (java.lang.String)java.security.AccessController.doPrivileged(new java.security.PrivilegedAction() {
        public Object run() {
            return System.getProperty("java.fullversion");
        }
        });
    }

    public static void logVersions() {
        // With trace logging off, nothing is read or logged.
        if (com.ibm.CORBA.ras.ORBRas.isTrcLogging) {
            if (fullversion == null) {
                fullversion = getFullversion();
            }
            com.ibm.CORBA.ras.ORBRas.orbTrcLogger.trace(8208L,thisClassName,"logVersions:132",FULL);
            com.ibm.CORBA.ras.ORBRas.orbTrcLogger.trace(8208L,thisClassName,"logVersions:136",fullversion);
        }
    }

    public static void checkVersions() {
        java.lang.String version = "";
        java.lang.String base = getBaseversion();
        short major = getVersionMajor();
        short minor = getVersionMinor();
        // The base string is parsed as a double so it can be compared with the 1.4 threshold.
        double baseVer = (java.lang.Double.valueOf(base)).doubleValue();
        try {
            // Only one of the two checks can hold, and each flags an ORB and JDK on opposite sides
            // of 1.4.
            if ((!PartnerVersionUtil.isORB14OrGreater(major,minor)) && (baseVer >= 1.4))
            {
                java.lang.String msg = "Cannot use a 1.3.x ORB with a 1.4.x JDK"; 
                    System.err.println(msg);
                throw new java.lang.Exception(msg);
            }

            if ((PartnerVersionUtil.isORB14OrGreater(major,minor)) && (baseVer < 1.4))
            {
                java.lang.String msg = "Cannot use a 1.4.x ORB with a 1.3.x JDK";
                System.err.println(msg);
                throw new java.lang.Exception(msg);
            }
        }
        catch (java.lang.Exception ex)
        {
            // Both mismatch exceptions land here and are logged, then rethrown as INITIALIZE with
            // COMPLETED_NO.
            com.ibm.CORBA.ras.ORBRas.orbTrcLogger.exception(4104L,thisClassName,"checkVersions:171",ex);
            throw new org.omg.CORBA.INITIALIZE(ex.toString(), 1229124869, org.omg.CORBA.CompletionStatus.COMPLETED_NO  );
        }
    }

    public static void main(java.lang.String[] params) {
        System.out.println(MAIN);
    }
}
