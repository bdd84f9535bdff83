package com.ibm.rmi.util;

import com.ibm.CORBA.ras.Trc;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

/**
 * Project name and build level.
 */

public class Version {

    private static final String CLASS = Version.class.getName();

    /** Project name */
    public static final String PROJECT_NAME = "IBM Java ORB";

    /** Build level */
    public static final String BUILD = getBuildId(
			     "orb727ifx-20150520.00 (SR3+FP10+IX90164)"
			     );

    /** Readable project name and build level */
    public static final String FULL = PROJECT_NAME + " build " + BUILD;

    /** CFW-related version */
    public static final String CFW_VERSION = "IBM CFW level "
            + com.ibm.ws.channel.framework.Version.versionString;

    /** Major.Minor hex partner version, can be used to compare code versions */
    public static final String PARTNER_VERSION = Integer.toHexString(getVersionMajor())+"."+getVersionMinor();

    /** Build level together with the partner version */
    public static final String MAIN = FULL + " version " + PARTNER_VERSION;

    /** Full SDK version, as read from the java.fullversion system property. */
    private static final String sdkFullVersion//
    = (String) AccessController.doPrivileged(new PrivilegedAction() {
        public Object run() {
            String val = System.getProperty("java.fullversion");
            if (val != null) {
                // Replaces LF and CRLF line breaks with Utility.LINE_SEP. A missing property stays
                // null.
                val = val.replaceAll("\r?\n", Utility.LINE_SEP);
            }
            return val;
        }
    });

    private static final String sdkVersion//
    = (String) AccessController.doPrivileged(new PrivilegedAction() {
        public Object run() {
            return System.getProperty("java.version");
        }
    });

    // numeric components of the java.version system property
    private static final int sdkMajor;
    private static final int sdkMinor;
    private static final int sdkRev;
    private static final long sdkRel;

    static {
        // Runs during class initialization. versionPattern is declared below but is a compile-time
        // constant, so it is already set here. An unparseable java.version aborts initialization
        // of Version.
        long[] sdkVals = setSDKComponent(sdkVersion);
        sdkMajor = (int) sdkVals[0];
        sdkMinor = (int) sdkVals[1];
        sdkRev = (int) sdkVals[2];
        sdkRel = sdkVals[3];
    }

    // Matches strings with this general schema (where \D is nondigit,
    // and elements w/in [] are optional):
    // major[.minor[.rev[.build]]
    private static final String versionPattern = "(\\d+)(?:\\D+(\\d+)(?:\\D+(\\d+)(?:\\D+(\\d+))?)?)?.*";

    /**
     * Parses arg into 4 numeric (int or long) components. Returns an array of
     * numbers containing the 4 (possible truncated if fewer than 4 available)
     * 0-based numeric elements. Zeros indicate that a value wasn't in the
     * parse'd string.
     * 
     * @param version
     * @return long[]
     */
    private static long[] setSDKComponent(String version) {
        // What we find: [sdkMajor, sdkMinor, sdkRev, sdkRel]
        int[] vals = new int[3];
        long sdkRel = 0;

        // For example, "1.8.0_45" gives 1, 8, 0, 45, "11.0.2" gives 11, 0, 2, 0, and "9" gives 9,
        // 0, 0, 0. Any run of non-digits separates components, and text after the fourth component
        // is ignored.
        Pattern p = Pattern.compile(versionPattern);
        Matcher m = p.matcher(version);
        if (m.matches()) {
            // A component too long for int (or for long, in the release) throws
            // NumberFormatException, which is not caught here.
            vals[0] = Integer.parseInt(m.group(1));
            vals[1] = (m.group(2) == null ? 0 : Integer.parseInt(m.group(2)));
            vals[2] = (m.group(3) == null ? 0 : Integer.parseInt(m.group(3)));
            sdkRel = (m.group(4) == null ? 0 : Long.parseLong(m.group(4)));
        } else {
            throw new IllegalStateException("Unable to parse java.version: '"//
                    + version + "' - expected format: "//
                    + "'major[.minor[.revision[.release]]]'");
        }

        long[] sdkVals = { vals[0], vals[1], vals[2], sdkRel };
        return sdkVals;
    }

    // - static methods -------------------------------------------------------

    private static String getBuildId(String beformatedLevel) {
        String buildLevel = beformatedLevel;
        
        // Rewriting applies only when ORB_MAJOR is 0x1727 and the level does not start with
        // "orbdev-userlvl". Otherwise the text is returned as given.
        if (!(buildLevel.startsWith("orbdev-userlvl")) && (PartnerVersionUtil.ORB_MAJOR == 0x1727)) {
            if (buildLevel.startsWith("orb727ifx")) { // Interim Fix
                // Index 10 skips the 10-character "orb727ifx-" prefix, so a level already in that
                // form comes back unchanged. A level of exactly 9 characters throws.
                buildLevel = "orb727ifx-" + buildLevel.substring(10, buildLevel.length());
            } else { // Cumulative Fix Packs
                // Keeps only the last 11 characters. A shorter level throws
                // StringIndexOutOfBoundsException during class initialization.
                buildLevel = "orb727-" + buildLevel.substring(buildLevel.length() - 11, buildLevel.length());
            }
        }
        return buildLevel;
    }

    /**
     * Returns a readable representation of the build level.
     * 
     * @return the build level
     */
    public static String asString() {
        return FULL;
    }

    /**
     * Returns the build level.
     * @return the build level
     */
    public static String getBuildLevel() {
        return BUILD;
    }

    /**
     * Returns the ORB major version number.
     * 
     * @return the version major number
     */
    public static short getVersionMajor() {
        return PartnerVersionUtil.getORB_MAJOR();
    }

    /**
     * Returns the ORB minor version number.
     * 
     * @return the version minor number
     */
    public static short getVersionMinor() {
        return PartnerVersionUtil.getORB_MINOR();
    }

    /**
     * Returns true if the SDK version is lower than the supplied one.
     * @param major
     * @param minor
     * @param rev
     * @return boolean
     */
    public static boolean sdkVersionLowerThan(//
            int major, int minor, int rev) {
        // Compares major, then minor, then revision. The release component is ignored, and equal
        // versions return false.
        return sdkMajor < major//
                || (sdkMajor == major && (//
                sdkMinor < minor || (sdkMinor == minor && sdkRev < rev)));
    }

    /**
     * Returns true if the SDK version is higher than the supplied one.
     * @param major
     * @param minor
     * @param rev
     * @return boolean
     */
    public static boolean sdkVersionHigherThan(//
            int major, int minor, int rev) {
        // Mirrors sdkVersionLowerThan, so for equal versions both methods return false.
        return sdkMajor > major//
                || (sdkMajor == major && (//
                sdkMinor > minor || (sdkMinor == minor && sdkRev > rev)));
    }

    /**
     * Logs the ORB, CFW and SDK version information.
     */
    public static void logVersions() {
        // log at FINE
        if (Trc.enabled()) {
            Trc.info(Trc.FINE, FULL, CLASS, "logVersions:200");
        }
        if (Trc.enabled()) {
            Trc.info(Trc.FINE, CFW_VERSION, CLASS, "logVersions:203");
        }
        if (Trc.enabled()) {
            Trc.info(Trc.FINE, sdkFullVersion, CLASS, "logVersions:206");
        }
        // Each call is guarded so the Trc.str conversions are skipped when tracing is off.
        if (Trc.enabled()) {
            Trc.info(Trc.FINE, "SDK major=", Trc.str(sdkMajor), //
                    ", minor=", Trc.str(sdkMinor), //
                    ", revision=", Trc.str(sdkRev), //
                    ", release=", Trc.str(sdkRel), //
                    CLASS, "logVersions:211");
        }
    }

    /**
     * Verifies whether the JavaSE version is compatible with the ORB build
     * level: a 1.4 or later ORB needs a 1.4+ SDK, an older ORB needs an SDK
     * below 1.4.
     */
    public static void checkVersions() {
        String errorMsg = "";
        short ORB_major = getVersionMajor();
        short ORB_minor = getVersionMinor();

        try {

            errorMsg = "Cannot use ORB '" + BUILD + "' with JDK '"
                    + sdkVersion + "'";

            // An SDK of exactly 1.4.0 counts as 1.4+, since sdkVersionLowerThan is false for equal
            // versions.
            if (PartnerVersionUtil.isORB14OrGreater(ORB_major, ORB_minor)) {
                // running the 1.4 ORB build or later
                if (sdkVersionLowerThan(1, 4, 0)) { // 1.3, 1.2, ...
                    System.err.println(errorMsg);
                    throw new IllegalStateException(errorMsg);
                }
            } else {
                // running the 1.3x ORB build
                if (!sdkVersionLowerThan(1, 4, 0)) { // if 1.4+
                    System.err.println(errorMsg);
                    throw new IllegalStateException(errorMsg);
                }
            }
        } catch (IllegalStateException ise) {
            Trc.ffdc(ise, CLASS, "checkVersions:241");
            // Both mismatch paths end here and surface as a CORBA INITIALIZE with COMPLETED_NO.
            // The message is the exception's toString, so it includes the class name.
            throw new INITIALIZE(ise.toString(), 0x4942F505,
                    CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Prints the build level and partner version to stdout.
     */
    public static void main(String args[]) {
        System.out.println(MAIN);
    }

}
