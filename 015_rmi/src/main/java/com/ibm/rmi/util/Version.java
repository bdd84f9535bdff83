package com.ibm.rmi.util;

import com.ibm.CORBA.ras.Trc;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

/**
 * A helper class to centralize retrieving, parsing and formatting version 
 * type information used by the IBM ORB.
 */
public class Version
{
  //=========================  Instance Definitions =================

  /** The name of this project. Appears in the version string. */
  public static final String PROJECT_NAME = "IBM Java ORB";

  /** The ORB build ID. */
  public static final String BUILD = getBuildId();

  /** The full version string. */
  public static final String FULL = PROJECT_NAME + " build " + BUILD
      + " (ifix 120517: SR5 + 120339)";

  /** The ChannelFramework version */
  public static final String CFW_VERSION = "IBM CFW level "
      + com.ibm.ws.channel.framework.Version.versionString;

  /** 
   * The partner version, in the form "major:minor" with the major
   * version written in hex.
   */
  public static final String PARTNER_VERSION = Integer
      .toHexString(getVersionMajor()) + ":" + getVersionMinor();

  /**
   * The major part is hex, so a major of 26 shows as "1a".
   */
  public static final String MAIN = FULL + " version " + PARTNER_VERSION;

  /** The JDK full version string, with line breaks normalized. */
  private static final String sdkFullVersion = 
    (String) AccessController.doPrivileged(new PrivilegedAction()
    {
      // Runs with this class's permissions, so reading the property does not depend on the
      // caller's permissions.
      public Object run()
      {
        String ll = System.getProperty("java.fullversion");
        // A null property stays null. Otherwise each LF or CRLF becomes Utility.LINE_SEP.
        if (ll != null)
          ll = ll.replaceAll("\r?\n", Utility.LINE_SEP);
        return ll;
      }
    });

  /** The JDK version string. */
  private static final String sdkVersion = (String) AccessController
      .doPrivileged(new PrivilegedAction()
      {
        public Object run()
        {
          return System.getProperty("java.version");
        }
      });

  /** The JDK major version number. */
  private static final int sdkMajor;

  /** The JDK minor version number; 0 if absent. */
  private static final int sdkMinor;

  /** The JDK revision number; 0 if absent. */
  private static final int sdkRev;

  /** The JDK release number; 0 if absent. */
  private static final int sdkRel;

  /** Parse sdkVersion */
  static
  {
    // Each number is a run of digits and any run of non-digits separates them, so "1.4.2_05" gives
    // 1, 4, 2 and 5, and "1.5.0" gives 1, 5, 0 and 0 for the missing release. The trailing ".*"
    // accepts suffixes such as "-ea".
    Pattern p = Pattern
        .compile("(\\d+)(?:\\D+(\\d+)(?:\\D+(\\d+)(?:\\D+(\\d+))?)?)?.*");
    Matcher m = p.matcher(sdkVersion);
    // A java.version that does not start with a digit fails the match, and the exception makes
    // initialization of this class fail.
    if (!m.matches())
    {
      throw new IllegalStateException("Unable to parse java.version: '"
          + sdkVersion + "' - expected format: " + "'major[.minor[.revision[.release]]]'");
    }
    sdkMajor = Integer.parseInt(m.group(1));
    sdkMinor = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
    sdkRev = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
    sdkRel = m.group(4) == null ? 0 : Integer.parseInt(m.group(4));
  } // static {

  //=============================  Internal Methods ==================
  private static String getBuildId()
  {
    // BUILD and FULL are static fields set from this method when the class is initialized.
    return "orb50ifx-20070529";
  }

  //===============================  Static Methods ==================

  /** 
   * Returns the full version string for the IBM ORB.
   * 
   * @return The version string.
   */
  public static String asString()
  {
    return FULL;
  } // asString

  /**
   * Returns the ORB build level.
   * 
   * @return The build ID.
   */
  public static String getBuildLevel()
  {
    return BUILD;
  }

  public static short getVersionMajor()
  {
    return PartnerVersionUtil.getORB_MAJOR();
  } // getVersionMajor

  public static short getVersionMinor()
  {
    return PartnerVersionUtil.getORB_MINOR();
  } // getVersionMinor

  /**
   * Returns <code>true</code> if the version of the running JDK
   * is lower than that of specified JDK.
   * 
   * @param major the major version number to compare to.
   * @param minor the minor version number to compare to.
   * @param revision the revision number to compare to.
   * 
   * @return <code>true</code> if the running SDK version is lower; otherwise
   *         <code>false</code>.
   */
  public static boolean sdkVersionLowerThan(int major, int minor, int revision)
  {
    // Compares major, then minor, then revision, and ignores the release. Equal versions give
    // false here and in sdkVersionHigherThan.
    return ((sdkMajor < major) || (sdkMajor == major && (sdkMinor < minor || (sdkMinor == minor && sdkRev < revision))));
  } // sdkVersionLowerThan

  public static boolean sdkVersionHigherThan(int major, int minor,
      int revision)
  {
    return ((sdkMajor > major) || (sdkMajor == major && (sdkMinor > minor || (sdkMinor == minor && sdkRev > revision))));
  } // sdkVersionHigherThan

  /** Class name used for tracing. */
  private final static String CLASS = Version.class.getName();

  /**
   * Logs the ORB, CFW and SDK versions.
   */
  public static void logVersions()
  {
    Trc.info(Version.FULL, CLASS, "logVersions:171");
    Trc.info(Version.CFW_VERSION, CLASS, "logVersions:173");
    Trc.info(Version.sdkFullVersion, CLASS, "logVersions:175");

    Trc.info("SDK major=", Trc.str(sdkMajor), ", minor=", Trc.str(sdkMinor),
        ", revision=", Trc.str(sdkRev), ", release=", Trc.str(sdkRel), CLASS,
        "logVersions:179");

  } // logVersions

  /**
   * Method to validate compatible ORB and SDK levels.
   * 
   * If the check fails an INITIALIZE exception is thrown.
   */
  public static void checkVersions()
  {
    String msgPrefix = "";

    short orbMajor, orbMinor;

    orbMajor = getVersionMajor();
    orbMinor = getVersionMinor();

    try
    {
      String errorMsg = "Cannot use ORB '" + BUILD + "' with JDK '" + sdkVersion
          + "'";

      // An ORB at level 1.4 or above needs a JDK of at least 1.4.0. An older ORB is rejected on
      // any JDK from 1.4.0 upward.
      if (PartnerVersionUtil.isORB14OrGreater(orbMajor, orbMinor))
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
    catch (IllegalStateException isex)
    {
      Trc.ffdc(isex, CLASS, "checkVersions:209");
      // Callers see only a CORBA INITIALIZE with COMPLETED_NO, carrying the message of the
      // IllegalStateException.
      throw new INITIALIZE(isex.toString(),
          1229124869,
          CompletionStatus.COMPLETED_NO);
    }
  } // checkVersions

  //===============================  Main ==================

  /**
   * Command-line mainline. Prints the MAIN version string to standard-out.
   */
  public static void main(String[] args)
  {
    System.out.println(MAIN);
  } // main

} // class Version
