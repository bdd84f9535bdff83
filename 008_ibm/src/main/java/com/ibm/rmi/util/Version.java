package com.ibm.rmi.util;

import com.ibm.CORBA.ras.ORBRas;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Identifies the version and build level of this component.
 * <p>
 *
 **/
public class Version
{
  // Version Properties

  public static final String PROJECT_NAME                             = "IBM Java ORB";


  public static final String BUILD                                     = "cn131-20020710";

  public static final String FULL                                      = "IBM Java ORB build cn131-20020710";

  /**
   * Evaluates to "1310:3", because 4880 is 0x1310.
   */
  public static final String PARTNER_VERSION                           =
    Integer.toHexString(4880) + ":"+3;

  /**
   * For example, "IBM Java ORB build cn131-20020710 version 1310:3".
   */
  public static final String MAIN =                                        FULL + " version " +
                                                                    PARTNER_VERSION;

  private static final String thisClassName = "com.ibm.rmi.util.Version";


  /**
   * Returns "IBM Java ORB build cn131-20020710".
   **/
  public static String asString()
  {
    return FULL;
  }


  /**
   * Returns "cn131-20020710".
   **/
  public static String getBuildLevel()
  {
    return BUILD;
  }

  
  /**
   * Returns the major release bytes as a short
   * @return Major release (as a short) of this build
   */
  public static short getVersionMajor() {
      // Takes the first four hex digits of PARTNER_VERSION, "1310", which parse back to 4880. This
      // relies on the hex part being exactly four digits long.
      String hexRep = PARTNER_VERSION.substring(0,4);
      return Integer.valueOf(hexRep, 16).shortValue();
  }


  // Cached value of the java.fullversion system property.
  private static String fullversion = null;


  private static String getFullversion() {
    return (String)
      AccessController.doPrivileged( new PrivilegedAction() {
        public Object run() {
          // Read inside a privileged block so the property lookup uses this class's permissions
          // rather than the caller's.
          return System.getProperty( "java.fullversion");
        }
      } );
  }


  /**
   * Print all version information to the trace file.
   * <P>
   **/
  public static void logVersions() {

    if ( ORBRas.isTrcLogging ) {

      // The property is read only when tracing is on, and only until a non-null value is cached.
      if ( fullversion == null )
        fullversion = getFullversion();

      ORBRas.orbTrcLogger.trace( 8208L, thisClassName,
                                 "logVersions:73",
                                 Version.asString() );


      ORBRas.orbTrcLogger.trace( 8208L, thisClassName,
                                 "logVersions:80",
                                 fullversion );

    }
  }

  /**
   * main method to print version information to <code>System.out</code>.
   */
  public static void main(String[] args) {
      System.out.println(Version.MAIN);
  }
}
