/*
 * Reports and checks version data for the ORB and the running JDK. Static initialization reads
 * java.fullversion and java.version, then parses java.version into major, minor, revision and
 * release numbers that the comparison methods and logVersions use. Build and partner version
 * strings are composed into constants, with the partner major and minor taken from
 * PartnerVersionUtil. checkVersions pairs the ORB level with the JDK level and turns a mismatch
 * into a CORBA INITIALIZE exception.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.ras.Trc;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

public class Version
{
    private static final String CLASS = Version.class.getName();

    /**
     * Line breaks inside the full version text are normalised to Utility.LINE_SEP so it logs
     * consistently; the value stays null when the property is absent.
     */
    private static final String sdkFullVersion = (String) AccessController
        .doPrivileged(new PrivilegedAction<Object>()
        {
            public Object run()
            {
                String fullVersion = System.getProperty("java.fullversion");
                if (fullVersion != null)
                {
                    fullVersion = fullVersion.replaceAll("\r?\n", Utility.LINE_SEP);
                }
                return fullVersion;
            }
        });
    /**
     * Both property reads run inside doPrivileged so they are checked against this class's
     * permissions rather than those of every caller on the stack.
     */
    private static final String sdkVersion = (String) AccessController.doPrivileged(new PrivilegedAction<Object>()
    {
        public Object run()
        {
            return System.getProperty("java.version");
        }
    });
    private static final int sdkMajor;
    private static final int sdkMinor;
    private static final int sdkRev;
    private static final long sdkRel;

    /**
     * Static initializers run in textual order, so sdkVersion is already set here; a java.version
     * that fails to parse throws IllegalStateException and class initialization fails.
     */
    static
    {
        long[] sdkComp = setSDKComponent(sdkVersion);

        sdkMajor = (int) sdkComp[0];
        sdkMinor = (int) sdkComp[1];
        sdkRev = (int) sdkComp[2];
        sdkRel = sdkComp[3];
    }

    private static long[] setSDKComponent(String version)
    {
        // One leading digit run is required, followed by up to three more digit runs, each
        // separated by any non-digit text; anything after is ignored. For example, "1.8.0_181"
        // gives 1, 8, 0, 181, "11.0.2" gives 11, 0, 2, 0, and "9" gives 9, 0, 0, 0.
        final String regex = "(\\d+)(?:\\D+(\\d+)(?:\\D+(\\d+)(?:\\D+(\\d+))?)?)?.*";
        final Pattern r = Pattern.compile(regex);
        final Matcher m = r.matcher(version);

        if (m.matches())
        {
            int major = Integer.parseInt(m.group(1));
            int minor = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
            int rev = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
            long rel = m.group(4) == null ? 0 : Long.parseLong(m.group(4));
            return new long[] { major, minor, rev, rel };
        }
        else
        {
            throw new IllegalStateException("Unable to parse java.version: '" + version
                                            + "' - expected format: '" + "major[.minor[.revision[.release]]]'");
        }
    }

    private static String getBuildId()
    {
        final String MY_LEVEL = "@" + "@MY_LEVEL@@";
        final String USER = "orbdev-userlvl";
        final String V8 = "orb727ifx";

        // User level builds and other ORB majors use the level tag as is
        if (MY_LEVEL.startsWith(USER) || PartnerVersionUtil.ORB_MAJOR != 5927)
        {
            return MY_LEVEL;
        }

        // Interim fix levels keep the text after the "orb727ifx" prefix and its separator
        if (MY_LEVEL.startsWith(V8))
        {
            // The extra one skips the single separator character after the prefix, which is
            // replaced by "-" in the result.
            final int prefixLen = V8.length() + 1;
            return V8 + "-" + MY_LEVEL.substring(prefixLen, MY_LEVEL.length());
        }

        // Otherwise the last 11 characters (yyyymmdd.xx) form the build id
        final int prefixLen = MY_LEVEL.length() - "yyyymmdd.xx".length();
        // Keeps only the final eleven characters of the level tag, so anything before them is
        // dropped.
        return "orb727" + "-" + MY_LEVEL.substring(prefixLen, MY_LEVEL.length());
    }

    public static final String PROJECT_NAME = "IBM Java ORB";
    public static final String BUILD = "orb727-20181016.00";
    public static final String FULL = PROJECT_NAME + " build " + BUILD;
    public static final String CFW_VERSION = "IBM CFW level " + com.ibm.ws.channel.framework.Version.versionString;
    /**
     * The major part is printed in hexadecimal and the minor in decimal, so a major of 18 and a
     * minor of 3 give "12.3".
     */
    public static final String PARTNER_VERSION = Integer.toHexString(getVersionMajor()) + "." + getVersionMinor();
    public static final String MAIN = FULL + " version " + PARTNER_VERSION;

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
        return PartnerVersionUtil.getORB_MAJOR();
    }

    public static short getVersionMinor()
    {
        return PartnerVersionUtil.getORB_MINOR();
    }

    /**
     * Compares major, then minor, then revision; the release number is ignored. With a JDK of
     * 1.8.0, a call with (1, 4, 0) returns false because 8 is above 4. Equal versions make both
     * this method and sdkVersionHigherThan return false.
     */
    public static boolean sdkVersionLowerThan(int major, int minor, int rev)
    {
        return (sdkMajor < major || (sdkMajor == major && (sdkMinor < minor ||
                                                           (sdkMinor == minor && sdkRev < rev))));
    }

    public static boolean sdkVersionHigherThan(int major, int minor, int rev)
    {
        return (sdkMajor > major || (sdkMajor == major && (sdkMinor > minor ||
                                                           (sdkMinor == minor && sdkRev > rev))));
    }

    /**
     * Each message is guarded by its own Trc.enabled() check before anything is written.
     */
    public static void logVersions()
    {
        if (Trc.enabled())
        {
            Trc.info(Trc.FINE, FULL, CLASS, "logVersions:200");
        }
        if (Trc.enabled())
        {
            Trc.info(Trc.FINE, CFW_VERSION, CLASS, "logVersions:203");
        }
        if (Trc.enabled())
        {
            Trc.info(Trc.FINE, sdkFullVersion, CLASS, "logVersions:206");
        }
        if (Trc.enabled())
        {
            Trc.info(Trc.FINE, "SDK major=", Trc.str(sdkMajor), ", minor=", Trc.str(sdkMinor),
                     ", revision=", Trc.str(sdkRev), ", release=", Trc.str(sdkRel), CLASS, "logVersions:211");
        }
    }

    /**
     * Compare the ORB and JDK versions:
     * 
     * an ORB below the 1.4 level is not compatible with JDK 1.4 or higher
     * an ORB of the 1.4 level or greater is only compatible with JDK 1.4 or higher
     * 
     * @throws INITIALIZE If the ORB and JDK are not compatible.
     */
    public static void checkVersions()
    {
        String orbVer = "";
        short orbMajor = getVersionMajor();
        short orbMinor = getVersionMinor();

        // Both branches print this same message to standard error before throwing.
        String msg = "Cannot use ORB '" + BUILD + "' with JDK '" + sdkVersion + "'";
        try
        {
            if (PartnerVersionUtil.isORB14OrGreater(orbMajor, orbMinor))
            {
                if (sdkVersionLowerThan(1, 4, 0))
                { // ORB 1.4 or greater and JDK < 1.4
                    System.err.println(msg);
                    throw new IllegalStateException(msg);
                }
            }
            else if (!sdkVersionLowerThan(1, 4, 0))
            { // ORB below 1.4 and JDK >= 1.4
                System.err.println(msg);
                throw new IllegalStateException(msg);
            }
        }
        catch (IllegalStateException ex)
        {
            Trc.ffdc(ex, CLASS, "checkVersions:241");
            throw new INITIALIZE(ex.toString(), 1229124869, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Prints the combined build and partner version line.
     */
    public static void main(String[] args)
    {
        System.out.println(MAIN);
    }
}
