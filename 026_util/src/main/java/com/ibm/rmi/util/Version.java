/*
 * Supplies the ORB's build strings and partner version numbers, writes them to the trace log, and
 * checks at startup that the ORB level matches the running Java level. Major and minor numbers
 * come from PartnerVersionUtil, and Java version properties are read inside doPrivileged.
 * checkVersions turns the major.minor of java.version into a double and refuses to start a pre-1.4
 * ORB on a 1.4+ JDK, or a 1.4+ ORB on an older JDK.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.ras.ORBRas;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

public class Version
{
    public static final String  PROJECT_NAME        = "IBM Java ORB";
    public static final String  BUILD               = "ca1411sr2b-20040520";
    public static final String  FULL                = PROJECT_NAME+" build "+BUILD;
    /**
     * Major is printed in hexadecimal and minor in decimal, joined by a colon.
     */
    public static final String  PARTNER_VERSION     = Integer.toHexString(getVersionMajor()) + ":"+getVersionMinor();
    public static final String  MAIN                = FULL+" version "+PARTNER_VERSION;
    private static final String thisClassName       = "com.ibm.rmi.util.Version";
    
    public static String asString()
    {
        return "IBM Java ORB build ca1411sr2b-20040520" ;
    }

    public static String getBuildLevel()
    {
        return "ca1411sr2b-20040520" ;
    }
    
    public static short getVersionMajor()
    {
        return PartnerVersionUtil.getORB_MAJOR() ;
    }
    
    public static short getVersionMinor()
    {
        return PartnerVersionUtil.getORB_MINOR() ;
    }
    
    /*
     * Returns the "major.minor" part of the java.version property.
     */
    private static String getBaseversion()
    {
        String java_version = (String) AccessController.doPrivileged(new PrivilegedAction() 
        {
            public Object run() 
            {
                return System.getProperty("java.version") ;
            }
        });
        
        // Cuts at the second dot, so "1.4.2_05" gives "1.4". The property must contain at least
        // two dots.
        return java_version.substring(0, java_version.indexOf('.', java_version.indexOf('.')+1));
    }
    
    /**
     * Filled lazily by logVersions, and only when trace logging is on.
     */
    private static String fullversion = null;
    
    private static String getFullversion()
    {
        String version = (String) AccessController.doPrivileged(new PrivilegedAction() 
        {
            public Object run() 
            {
                return System.getProperty("java.fullversion") ;
            }
        });
      
        return version;
    }
    
    public static void logVersions()
    {
        if (ORBRas.isTrcLogging) {
            // The property is read once, and later calls reuse the cached value.
            if (fullversion == null) fullversion = getFullversion();
            ORBRas.orbTrcLogger.trace(8208L,thisClassName,"logVersions:110","IBM Java ORB build ca1411sr2b-20040520");
            ORBRas.orbTrcLogger.trace(8208L,thisClassName,"logVersions:114",fullversion);
        }
    }
    
    public static void checkVersions() {
        String vtoken;
        
        vtoken = getBaseversion();
        short orbmajor = PartnerVersionUtil.getORB_MAJOR();
        short orbminor = PartnerVersionUtil.getORB_MINOR();
        
        // "1.4" parses to 1.4, so that level counts as a 1.4 JDK in both tests below.
        Double d= Double.valueOf(vtoken);
        try {
            if (!PartnerVersionUtil.isORB14OrGreater(orbmajor,orbminor) && d.doubleValue() >= 1.4) {
                String message = "Cannot use a 1.3.x ORB with a 1.4.x JDK" ;
                System.err.println(message) ;
                throw new Exception(message) ;
            } else if (PartnerVersionUtil.isORB14OrGreater(orbmajor,orbminor) && d.doubleValue() < 1.4) {
                String message = "Cannot use a 1.4.x ORB with a 1.3.x JDK" ;
                System.err.println(message) ;
                throw new Exception(message) ;
            }
        } catch (Exception ex) {
            // Both mismatch exceptions are traced here and then rethrown as INITIALIZE with
            // COMPLETED_NO.
            ORBRas.orbTrcLogger.exception(4104L,thisClassName,"checkVersions:149",ex);
            throw new INITIALIZE(ex.toString(), 0x4942F505, CompletionStatus.COMPLETED_NO);
        }     
    }
    
    public static void main(String args[]) {
        // Prints the product name, build and partner version.
        System.out.println(MAIN) ;
    }
}
