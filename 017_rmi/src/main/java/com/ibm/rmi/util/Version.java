package com.ibm.rmi.util;

import com.ibm.CORBA.ras.ORBRas;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

/**
 * Provides constants and utility methods indicating the current
 * version.
 **/

public class Version
{

/**
 * The product name of this ORB.
 **/
    public static final String PROJECT_NAME = "IBM Java ORB";

/**
 * BUILD is the build id for this version of the ORB.
 **/
    public static final String BUILD = "cxia321411ifx-20050209(1411SR1B+82430)";

/**
 * Full name of this version.
 **/
    public static final String FULL = PROJECT_NAME + " build " + BUILD;

/**
 * ORB version number string.
 **/
    public final static String PARTNER_VERSION =
        Integer.toHexString(getVersionMajor())
        + ":"
        + getVersionMinor();

    /**
     * PARTNER_VERSION shows the major number in hex and the minor in decimal, so major 18 with
     * minor 3 gives "12:3".
     */
    public final static String MAIN = FULL + " version " + PARTNER_VERSION;

    /**
     * Returns the full name of this release as a string.
     **/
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
    * Retrieve the base version from the java.version property,
    * truncated at the second "." char.
    **/
    private static String getBaseversion()
    {
        String baseversion = 
            (String)AccessController.doPrivileged( new PrivilegedAction() {
                public Object run() {
                    return System.getProperty("java.version");                
                }
            }
        );
        // Keeps only the major and minor parts, so "1.4.2" becomes "1.4". A value with one dot or
        // none is kept whole. When there is no dot, the second search starts at index 0 and also
        // finds nothing.
        int firstDot = baseversion.indexOf('.');
        int secondDot = baseversion.indexOf('.', firstDot+1);

        if (firstDot >= 0 && secondDot >= 0) {
            baseversion = baseversion.substring( 0, secondDot ); 
        }

        return baseversion;
    }

    private static String fullversion = null;

  /**
   * Retrieve the fullversion from the java.fullversion property. 
   */
   private static String getFullversion()
   {   
       return (String)AccessController.doPrivileged( new PrivilegedAction() {
               public Object run() {
                   return System.getProperty("java.fullversion");                
               }
           }
       );
   }

  
   /** 
    * Logs the version strings for both the java.fullversion and 
    * build. 
    */
   public static void logVersions() {
       if (ORBRas.isTrcLogging) {
           // this is on the slow trace path so we won't grab the fullversion
           // on the fast/critical path. 
           if (fullversion == null ) {
               // The value is read once and cached. If the property is unset, this stays null and
               // is read again on the next call.
               fullversion = Version.getFullversion();
           }
           ORBRas.orbTrcLogger.trace(8208,"com.ibm.rmi.util.Version","logVersions:%C%",Version.FULL); 
           ORBRas.orbTrcLogger.trace(8208,"com.ibm.rmi.util.Version","logVersions:%C%",fullversion);           
       }
   }

   private static final String thisClassName = "com.ibm.rmi.util.Version";


   // Checks that the ORB version matches the class library version
   public static void checkVersions()
   {  
       String vendor = "";
       String baseversion = getBaseversion();

       short major = Version.getVersionMajor();
       short minor = Version.getVersionMinor();

       double lvl = 0.0;

       // This parse is outside the try, so text that is not a number, such as "1.4_x", throws
       // NumberFormatException rather than INITIALIZE.
       lvl = Double.valueOf(baseversion).doubleValue();

       
       try {
           
           // Both mismatch branches throw inside the try, so each one is reported to the caller
           // only as the INITIALIZE below.
           if ( !PartnerVersionUtil.isORB14OrGreater(major, minor) && (lvl >= 1.4)) {
               // 1.3.x ORB with a 1.4.x class library
               String msg = new String("Cannot use a 1.3.x ORB with a 1.4.x JDK");

               System.err.println(msg);            
               throw new Exception(msg);
           } else if (PartnerVersionUtil.isORB14OrGreater(major, minor) && (lvl < 1.4)) {
               // 1.4.x ORB with a 1.3.x class library
               String msg = new String("Cannot use a 1.4.x ORB with a 1.3.x JDK");
          
               System.err.println(msg);
               throw new Exception(msg);
           }

       } catch (Exception e) {
           ORBRas.orbTrcLogger.exception(4104L,thisClassName,"checkVersions:%C%",e);
          // Any failure in the check ends up here and surfaces as INITIALIZE marked COMPLETED_NO.
          throw new INITIALIZE(e.toString(), 0x4942F505, CompletionStatus.COMPLETED_NO);
       }

   }
   public static void main(String[] args) {
       System.out.println(Version.MAIN);
   }

}
