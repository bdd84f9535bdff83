package com.ibm.rmi.util;

import com.ibm.CORBA.ras.Trc;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

/**
 * Static fields initialize in textual order: BUILD must come before FULL, and FULL and
 * PARTNER_VERSION before MAIN, or MAIN would contain "null".
 */
public class Version {

  private static final String CLASS = Version.class.getName();

  public static final String PROJECT_NAME = "IBM Java ORB";

  /** Full build ID string. */
  public static final String BUILD = getBuildId();

  /** "IBM Java ORB build <build id>". */
  public static final String FULL = PROJECT_NAME + " build " + BUILD;

  /** "IBM CFW level <version>" */
  public static final String CFW_VERSION = "IBM CFW level " + com.ibm.ws.channel.framework.Version.versionString;

  /** Hex major version followed by the minor version. */
  public static final String PARTNER_VERSION = Integer.toHexString(getVersionMajor()) + "." + getVersionMinor();

  public static final String MAIN = FULL + " version " + PARTNER_VERSION;

  /** java.fullversion property value, with line breaks normalized. */
  private static final String sdkVersion = (String) AccessController.doPrivileged(new PrivilegedAction() {
    @Override
    public Object run() {
      String version = System.getProperty("java.fullversion");
      if (version != null) {
        // Both CRLF and LF breaks become Utility.LINE_SEP. A missing property stays null and is
        // logged as null.
        version = version.replaceAll("\r?\n", Utility.LINE_SEP);
      }
      return version;
    }
  });

  /** Major component of java.version. */
  private static final int sdkMajor;

  /** Minor component of java.version. */
  private static final int sdkMinor;

  /** Revision component of java.version. */
  private static final int sdkRev;

  /** Release component of java.version. */
  private static final long sdkRel;

  private static final String sdkVersion2 = (String) AccessController.doPrivileged(new PrivilegedAction() {
    @Override
    public Object run() {
      return System.getProperty("java.version");
    }
  });

  static {
    // A java.version that does not start with a digit makes class initialization fail with an
    // IllegalStateException.
    long[] components = setSDKComponent(sdkVersion2);

    sdkMajor = (int) components[0];
    sdkMinor = (int) components[1];
    sdkRev = (int) components[2];
    sdkRel = components[3];
  }

  /**
   * Parse the major, minor, revision and release components of the given java.version string.
   *
   * @param s the java.version string to be parsed. E.g. 1.5.0 or 1.6.0_03.
   * @return an array containing the parsed string. The items of the array correspond in order to the java.version portions
   *         they represent.
   * @throws IllegalStateException if the java.version string doesn't match the expected format.
   */
  private static long[] setSDKComponent(final String s) {
    int major = 0;
    int minor = 0;
    int revision = 0;
    long release = 0;

    // Up to four digit runs separated by any non-digits, with trailing text ignored. "1.6.0_03"
    // gives 1,6,0,3, "11.0.2" gives 11,0,2,0, and "17" gives 17,0,0,0. A run too large for int or
    // long throws NumberFormatException, not IllegalStateException.
    final Pattern p = Pattern.compile("(\\d+)(?:\\D+(\\d+)(?:\\D+(\\d+)(?:\\D+(\\d+))?)?)?.*");
    final Matcher m = p.matcher(s);
    if (m.matches()) {
      major = Integer.parseInt(m.group(1));
      if (m.group(2) != null) {
        minor = Integer.parseInt(m.group(2));
        if (m.group(3) != null) {
          revision = Integer.parseInt(m.group(3));
          if (m.group(4) != null) {
            release = Long.parseLong(m.group(4));
          }
        }
      }
    } else {
      throw new IllegalStateException("Unable to parse java.version: '" + s + "' - expected format: " + "'major[.minor[.revision[.release]]]'");
    }

    return new long[] {major, minor, revision, release};
  }

  /**
   * Derives the build ID from the ORB build level string.
   *
   * @return build ID portion of full ORB version string.
   */
  private static String getBuildId() {
    final String s = "orb727-20140912.00";
    String buildId;
    // Developer builds, or any other major, use the level string unchanged.
    if (s.startsWith("orbdev-userlvl") || PartnerVersionUtil.ORB_MAJOR != 5927) {
      buildId = s;
    } else {
      if (s.startsWith("orb727ifx")) {
        // Drops the first 10 characters: the 9-character prefix plus the following separator.
        buildId = "orb727ifx" + '-' + s.substring(10, s.length());
      } else {
        // Keeps the last 11 characters after the prefix, so for the level string above the id
        // equals the level string.
        buildId = "orb727-" + s.substring(s.length() - 11, s.length());
      }
    }
    return buildId;
  }

  public static String asString() {
    return FULL;
  }

  public static String getBuildLevel() {
    return BUILD;
  }

  /**
   * Major component of the ORB build.
   */
  public static short getVersionMajor() {
    return PartnerVersionUtil.getORB_MAJOR();
  }

  /**
   * Minor component of the ORB build.
   */
  public static short getVersionMinor() {
    return PartnerVersionUtil.getORB_MINOR();
  }

  // =============================================================================
  // SDK Version Comparison Utilities
  // =============================================================================

  /**
   * @param aMajor major version of java.version property
   * @param aMinor minor version of java.version property
   * @param aRev revision number of java.version (release number is ignored)
   * @return true iff the SDK version is lower than the specified version
   */
  public static boolean sdkVersionLowerThan(final int aMajor, final int aMinor, final int aRev) {
    // Compares major, then minor, then revision. The release is ignored, so 1.6.0_03 is neither
    // lower nor higher than (1, 6, 0).
    return (sdkMajor < aMajor
        || sdkMajor == aMajor && (sdkMinor < aMinor
            || sdkMinor == aMinor && sdkRev < aRev));
    // NOTE: Ignore release number
  }

  /**
   * @param aMajor major version of java.version property
   * @param aMinor minor version of java.version property
   * @param aRev revision number of java.version (release number is ignored)
   * @return true iff the SDK version is higher than the specified version
   */
  public static boolean sdkVersionHigherThan(final int aMajor, final int aMinor, final int aRev) {
    return (sdkMajor > aMajor
        || sdkMajor == aMajor && (sdkMinor > aMinor
            || sdkMinor == aMinor && sdkRev > aRev));
    // NOTE: Ignore release number
  }

  // =============================================================================
  // Logs build and version information.
  // =============================================================================
  public static void logVersions() {
    if (Trc.enabled())
      Trc.info(Trc.FINE, Version.FULL,
               CLASS, "logVersions:200");

    if (Trc.enabled())
      Trc.info(Trc.FINE, Version.CFW_VERSION,
               CLASS, "logVersions:203");

    if (Trc.enabled())
      Trc.info(Trc.FINE, sdkVersion,
               CLASS, "logVersions:206");

    if (Trc.enabled())
      Trc.info(Trc.FINE, "SDK major=", Trc.str(sdkMajor),
               ", minor=", Trc.str(sdkMinor),
               ", revision=", Trc.str(sdkRev),
               ", release=", Trc.str(sdkRel),
               CLASS, "logVersions:211");
  }

  // =============================================================================
  // Checks that the ORB level is consistent with the SDK level.
  //
  // Throws INITIALIZE if there is a version conflict.
  // =============================================================================
  public static void checkVersions() {
    // An ORB at 1.4 or above needs an SDK of at least 1.4.0, and an older ORB needs an SDK below
    // 1.4.0.
    String vMessage = "";
    final short vMajor = getVersionMajor();
    final short vMinor = getVersionMinor();

    try {
      final String errorMsg = "Cannot use ORB '" + BUILD + "' with JDK '" + sdkVersion2 + "'";

      if (PartnerVersionUtil.isORB14OrGreater(vMajor, vMinor)) {
        if (sdkVersionLowerThan(1, 4, 0)) {
          vMessage = errorMsg;

          System.err.println(vMessage);
          // Both mismatch cases throw here so the catch below records them once and converts them
          // to INITIALIZE with COMPLETED_NO.
          throw new IllegalStateException(vMessage);
        }
      } else {
        if (!sdkVersionLowerThan(1, 4, 0)) {
          vMessage = errorMsg;

          System.err.println(vMessage);
          throw new IllegalStateException(vMessage);
        }
      }
    } catch (IllegalStateException ise) {
      Trc.ffdc(ise, CLASS, "checkVersions:241");

      throw new INITIALIZE(ise.toString(),
                         1229124869,
                         CompletionStatus.COMPLETED_NO);
    }
  }

  public static void main (String[] args) {
      System.out.println (Version.MAIN);
  }

}
