package com.ibm.rmi.util;

import com.ibm.CORBA.ras.Trc;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

//-----------------------------------------------------------------------------
/**
 * Methods regarding the version of the ORB and of the SDK it runs on.
 */
//-----------------------------------------------------------------------------
public class Version
{

    //--------------------------------------------------------------------------
    /**
     * Class name used for trace.
     */
    //--------------------------------------------------------------------------
    private final static String CLASS = Version.class.getName();

    //--------------------------------------------------------------------------
    /**
     * The name of the project.
     */
    //--------------------------------------------------------------------------
    public static final String PROJECT_NAME = "IBM Java ORB";

    //--------------------------------------------------------------------------
    /**
     * The build identifier of the ORB.
     */
    //--------------------------------------------------------------------------
    public static final String BUILD = getBuildId();

    //--------------------------------------------------------------------------
    /**
     * The full name associated with the build.
     */
    //--------------------------------------------------------------------------
    public final static String FULL = "IBM Java ORB build " + BUILD;

    //--------------------------------------------------------------------------
    /**
     * The version string associated with the channel framework build.
     */
    //--------------------------------------------------------------------------
    public final static String CFW_VERSION = "IBM CFW level " +
    com.ibm.ws.channel.framework.Version.versionString;

    //--------------------------------------------------------------------------
    /**
     * The partner version of the ORB, as "major(hex):minor".
     */
    //--------------------------------------------------------------------------
    public final static String PARTNER_VERSION = Integer.toHexString(getVersionMajor()) + ":" + getVersionMinor();

    //--------------------------------------------------------------------------
    /**
     * The main, descriptive string regarding the IBM Java ORB build version.
     */
    //--------------------------------------------------------------------------
    public final static String MAIN = FULL + " version " + PARTNER_VERSION;

    //--------------------------------------------------------------------------
    /**
     * The full version string associated with the SDK ("java.fullversion"),
     * with line breaks replaced by the platform line separator.
     */
    //--------------------------------------------------------------------------
    private final static String sdkFullVersion = (String) java.security.AccessController.doPrivileged(new PrivilegedAction()
    {
        // This runs privileged, so the property read depends on this class's permissions rather
        // than the caller's.
        public Object run()
        {
            String fullVersion = System.getProperty("java.fullversion");
            if (fullVersion != null)
            {
                // Both CRLF and LF become the platform separator; a lone CR is left as is. A
                // missing property stays null.
                fullVersion = fullVersion.replaceAll("\r?\n", Utility.LINE_SEP);
            }
            return fullVersion;
        }
    });

    //--------------------------------------------------------------------------
    /**
     * The version of the SDK ("java.version").
     */
    //--------------------------------------------------------------------------
    private final static String sdkVersion = (String) java.security.AccessController.doPrivileged(new PrivilegedAction()
    {
        public Object run()
        {
            // This value is parsed by the static block below and must be a string starting with a
            // digit.
            return System.getProperty("java.version");
        }
    });

    //--------------------------------------------------------------------------
    /**
     * The Major version of the SDK, derived from java.version (sdkVersion).
     */
    //--------------------------------------------------------------------------
    private static final int sdkMajor;

    //--------------------------------------------------------------------------
    /**
     * The Minor version of the SDK, derived from java.version (sdkVersion).
     */
    //--------------------------------------------------------------------------
    private static final int sdkMinor;

    //--------------------------------------------------------------------------
    /**
     * The Revision version of the SDK, derived from java.version (sdkVersion).
     */
    //--------------------------------------------------------------------------
    private static final int sdkRev;

    //--------------------------------------------------------------------------
    /**
     * The Release version of the SDK, derived from java.version (sdkVersion).
     */
    //--------------------------------------------------------------------------
    private static final int sdkRel;

    /**
     * Static initializers run in textual order, so this block must stay below sdkVersion; above
     * it, sdkVersion would still be null.
     */
    static
    {
        // the java version string should be in the form major[.minor[.rev[.release]]]
        Matcher v = Pattern.compile("(\\d+)(?:\\D+(\\d+)(?:\\D+(\\d+)(?:\\D+(\\d+))?)?)?.*").matcher(sdkVersion);

        if (!v.matches())
        {
            // This fails class initialization with ExceptionInInitializerError, and any later use
            // of Version throws NoClassDefFoundError.
            throw new IllegalStateException("Unable to parse java.version: '" + sdkVersion + "' - expected format: " + "'major[.minor[.revision[.release]]]'");
        }

        sdkMajor = Integer.parseInt(v.group(1));
        // Missing parts default to 0, so "1" compares the same as 1.0.0.
        sdkMinor = v.group(2) == null ? 0 : Integer.parseInt(v.group(2));
        sdkRev = v.group(3) == null ? 0 : Integer.parseInt(v.group(3));
        sdkRel = v.group(4) == null ? 0 : Integer.parseInt(v.group(4));
    }

    //--------------------------------------------------------------------------
    /**
     * Get the current build identifier from the ORB.
     */
    //--------------------------------------------------------------------------
    private static String getBuildId()
    {
        return "orbdev-20110112.00";
    }

    //--------------------------------------------------------------------------
    /**
     * Get the main/full descriptive version string.
     */
    //--------------------------------------------------------------------------
    public static String asString()
    {
        return FULL;
    }

    //--------------------------------------------------------------------------
    /**
     * Get the simple ORB build level.
     */
    //--------------------------------------------------------------------------
    public static String getBuildLevel()
    {
        return BUILD;
    }

    //--------------------------------------------------------------------------
    /**
     * The major version that the ORB represents.
     */
    //--------------------------------------------------------------------------
    public static short getVersionMajor()
    {
        // PARTNER_VERSION prints this value in hex.
        return PartnerVersionUtil.getORB_MAJOR();
    }

    //--------------------------------------------------------------------------
    /**
     * The minor version that the ORB represents.
     */
    //--------------------------------------------------------------------------
    public static short getVersionMinor()
    {
        return PartnerVersionUtil.getORB_MINOR();
    }

    //--------------------------------------------------------------------------
    /**
     * Returns true if the SDK version is lower than the given
     * major.minor.revision.
     */
    //--------------------------------------------------------------------------
    public static boolean sdkVersionLowerThan(int requestedMajor, int requestedMinor, int requestedRevision)
    {
        // Major, minor and revision are compared in that order and release is ignored. For
        // example, 1.3.1 is lower than (1, 4, 0), and 1.4.0 is neither lower nor higher.
        return sdkMajor < requestedMajor || sdkMajor == requestedMajor && (sdkMinor < requestedMinor || sdkMinor == requestedMinor && sdkRev < requestedRevision);
    }

    //--------------------------------------------------------------------------
    /**
     * Returns true if the SDK version is higher than the given
     * major.minor.revision.
     * 
     * @see #sdkVersionLowerThan(int, int, int)
     */
    //--------------------------------------------------------------------------
    public static boolean sdkVersionHigherThan(int requestedMajor, int requestedMinor, int requestedRevision)
    {
        // The comparison is strict: an equal major.minor.revision returns false.
        return sdkMajor > requestedMajor || sdkMajor == requestedMajor && (sdkMinor > requestedMinor || sdkMinor == requestedMinor && sdkRev > requestedRevision);
    }

    //--------------------------------------------------------------------------
    /**
     * Traces the ORB and SDK version/build identifiers.
     */
    //--------------------------------------------------------------------------
    public static void logVersions()
    {
        Trc.info(FULL, CLASS, "logVersions:169");
        Trc.info(CFW_VERSION, CLASS, "logVersions:171");
        Trc.info(sdkFullVersion, CLASS, "logVersions:173");
        // Release is logged even though the version comparisons never use it.
        Trc.info("SDK major=", Trc.str(sdkMajor), ", minor=", Trc.str(sdkMinor), ", revision=", Trc.str(sdkRev), ", release=", Trc.str(sdkRel), CLASS, "logVersions:177");
    }

    //--------------------------------------------------------------------------
    /**
     * Check SDK and ORB compatibility.
     */
    //--------------------------------------------------------------------------
    public static void checkVersions()
    {
        short ORBMajor = getVersionMajor();

        short ORBMinor = getVersionMinor();

        try
        {
            // detects and prevents ORB/SDK combinations that are not supported:
            // an ORB at 1.4 or later needs an SDK of at least 1.4, an older ORB
            // needs an SDK lower than 1.4.
            String errorMsg = "Cannot use ORB '" + BUILD + "' with JDK '" + sdkVersion + "'";

            // An ORB at 1.4 or later with an SDK below 1.4.0 is rejected, and so is an older ORB
            // with an SDK at 1.4.0 or above.
            if (PartnerVersionUtil.isORB14OrGreater(ORBMajor, ORBMinor))
            {
                if (sdkVersionLowerThan(1, 4, 0))
                {
                    System.err.println(errorMsg);
                    throw new IllegalStateException(errorMsg);
                }
            }
            else
            {
                if (!sdkVersionLowerThan(1, 4, 0))
                {
                    System.err.println(errorMsg);
                    throw new IllegalStateException(errorMsg);
                }
            }
        }
        catch (IllegalStateException e)
        {
            Trc.ffdc(e, CLASS, "checkVersions:207");
            // The failure is recorded through ffdc, then surfaced as a CORBA INITIALIZE with
            // COMPLETED_NO. Using e.toString() keeps the exception class name in the message.
            throw new INITIALIZE(e.toString(), 1229124869,
                                               CompletionStatus.COMPLETED_NO);
        }
    }

    //--------------------------------------------------------------------------
    /**
     * Prints the main version string.
     */
    //--------------------------------------------------------------------------
    public static void main(String args[])
    {
        System.out.println(MAIN);
    }
}
