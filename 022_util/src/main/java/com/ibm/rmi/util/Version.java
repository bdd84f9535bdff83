/*
 * Holds the ORB build strings and parses the running SDK's java.version once, at class load, into
 * major, minor, revision and release numbers. Static fields initialize in text order, so
 * sdkVersion is read before the static block parses it. Callers compare the SDK level through
 * sdkVersionLowerThan and sdkVersionHigherThan. logVersions traces all of these values, and
 * checkVersions rejects ORB and SDK pairs that fall on opposite sides of the 1.4 boundary.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.ras.Trc;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

/**
 * This stores information about the ORB version.
 **/

public class Version
{
    private static final String CLASS = Version.class.getName();

    public static final String PROJECT_NAME = "IBM Java ORB";
    public static final String BUILD = "orb80-20181016.00";
    public static final String FULL = PROJECT_NAME + " build " + BUILD;
    public static final String CFW_VERSION = "IBM CFW level " + com.ibm.ws.channel.framework.Version.versionString;
    /**
     * The major number is written in hex and the minor in decimal, so major 0x10 and minor 3 give
     * "10.3".
     */
    public static final String PARTNER_VERSION = Integer.toHexString(getVersionMajor()) + "." + getVersionMinor();

    public static final String MAIN = FULL + " version " + PARTNER_VERSION;

    /**
     * The property is read inside doPrivileged so the read runs with this class's own permissions
     * under a security manager. Both CRLF and LF line breaks are turned into Utility.LINE_SEP, and
     * an unset property stays null.
     */
    private static final String sdkFullVersion = (String) AccessController
                    .doPrivileged(new PrivilegedAction()
                    {
                        @Override
                        public Object run()
                        {
                            String ver = System.getProperty("java.fullversion");
                            if (ver != null)
                                ver = ver.replaceAll("\r?\n", Utility.LINE_SEP);
                            return ver;
                        }
                    });
    private static final String sdkVersion = (String) AccessController
                    .doPrivileged(new PrivilegedAction()
                    {
                        @Override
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
     * If setSDKComponent throws here, class initialization fails and the Version class cannot be
     * used.
     */
    static
    {
        long[] parsedVersionArray = setSDKComponent(sdkVersion);

        sdkMajor = (int) parsedVersionArray[0];
        sdkMinor = (int) parsedVersionArray[1];
        sdkRev = (int) parsedVersionArray[2];
        sdkRel = parsedVersionArray[3];

    }

    private static long[] setSDKComponent(String sVer)
    {
        // Generic pattern.
        //
        // delimiters = \\D+ or \\D
        //
        // Major = \\d+ or \\d
        // Minor = \\d+ or \\d
        // Revision = \\d+ or \\d
        // Release = \\d+ or \\d

        String regex = "(\\d+)(?:\\D+(\\d+)(?:\\D+(\\d+)(?:\\D+(\\d+))?)?)?.*";


        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(sVer);

        // matches() needs the whole string, but with the trailing .* it fails only when the text
        // does not begin with a digit.
        if (!matcher.matches())
            throw new IllegalStateException("Unable to parse java.version: '" + sVer + "' - expected format: 'major[.minor[.revision[.release]]]'");

        int major = Integer.parseInt(matcher.group(1));

        int minor = matcher.group(2) == null ? 0 : Integer.parseInt(matcher.group(2));

        int revision = matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3));

        long release = matcher.group(4) == null ? 0 : Long.parseLong(matcher.group(4));

        long parsedVersionArray[] = { major, minor, revision, release };

        return parsedVersionArray;
    }

    private static String getBuildId()
    {
        return "@@MY_LEVEL@@";
    }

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
     * Compares major, then minor, then revision, and ignores the release number. For an equal
     * version both this and sdkVersionHigherThan return false. For example, SDK 1.8.0 tested
     * against (1, 4, 0) is not lower.
     */
    public static boolean sdkVersionLowerThan(int major, int minor, int rev)
    {
        return sdkMajor < major ||
               sdkMajor == major && (sdkMinor < minor || sdkMinor == minor && sdkRev < rev);
    }

    public static boolean sdkVersionHigherThan(int major, int minor, int rev)
    {
        return sdkMajor > major ||
               sdkMajor == major && (sdkMinor > minor || sdkMinor == minor && sdkRev > rev);
    }

    public static void logVersions()
    {
        // Nothing is built or logged unless tracing is enabled.
        if (Trc.enabled())
        {
            Trc.info(Trc.FINE, FULL, CLASS, "logVersions:191");
            Trc.info(Trc.FINE, CFW_VERSION, CLASS, "logVersions:193");
            Trc.info(Trc.FINE, sdkFullVersion, CLASS, "logVersions:195");
            Trc.info(Trc.FINE, "SDK major=", Trc.str(sdkMajor),
                     ", minor=", Trc.str(sdkMinor),
                     ", revision=", Trc.str(sdkRev),
                     ", release=", Trc.str(sdkRel),
                     CLASS, "logVersions:199");
        }
    }

    /**
     * This method checks that the ORB level and the SDK level are compatible.
     * @throws org.omg.CORBA.INITIALIZE on any conflict
     */
    public static void checkVersions()
    {
        String msg = "";
        short orbMajor = getVersionMajor();
        short orbMinor = getVersionMinor();
        try
        {
            // The message is built once before the branch so both rejection paths print and throw
            // the same text.
            msg = "Cannot use ORB '" + BUILD + "' with JDK '" + sdkVersion + "'";
            // ORBs at 1.4 or later need an SDK of 1.4.0 or higher, and older ORBs need an SDK
            // below 1.4.0, so exactly one side of the boundary is accepted.
            if (PartnerVersionUtil.isORB14OrGreater(orbMajor, orbMinor))
            {
                // A 1.4 or later ORB needs an SDK of at least 1.4.0.
                if (sdkVersionLowerThan(1, 4, 0))
                {
                    System.err.println(msg);
                    throw new IllegalStateException(msg);
                }
            }
            else
            {
                // An ORB older than 1.4 cannot run on an SDK of 1.4.0 or later.
                if (!sdkVersionLowerThan(1, 4, 0))
                {
                    System.err.println(msg);
                    throw new IllegalStateException(msg);
                }
            }
        }
        catch (IllegalStateException e)
        {
            // The failure is recorded through Trc.ffdc, then rethrown as a CORBA INITIALIZE
            // exception with COMPLETED_NO, so callers receive a CORBA system exception rather than
            // IllegalStateException.
            Trc.ffdc(e, CLASS, "checkVersions:230");
            throw new INITIALIZE(e.toString(), 0x4942f505, CompletionStatus.COMPLETED_NO);
        }
    }

    // Main for command line use.
    public static void main(String[] args)
    {
        // Prints the full build name followed by the partner version.
        System.out.println(MAIN);
    }

}
