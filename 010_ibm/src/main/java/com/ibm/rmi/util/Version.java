/*
 * Builds the ORB's version strings from fixed constants and the partner major/minor numbers, and
 * reports them through trace logging or standard output. It also checks that the ORB matches the
 * running JDK. checkVersions reads java.version with privileges and keeps its first two
 * dot-separated parts as a number. It then compares that number with whether the partner version
 * counts as 1.4 or later, and any mismatch becomes a CORBA INITIALIZE error.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.io.LibraryManager;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

public class Version
{
    private static final String thisClassName = "com.ibm.rmi.util.Version";

    public static final String PROJECT_NAME = "IBM Java ORB";
    public static final String BUILD        = "cx390131-20060605";
    public static final String FULL         = PROJECT_NAME + " build " + BUILD + " (SR10) " ;
    /**
     * Gives the major number in hex, then a colon, then the minor number in decimal; for example,
     * major 20 and minor 3 give "14:3". It is computed during class initialization.
     */
    public static final String PARTNER_VERSION = Integer.toHexString(getVersionMajor()) + ":" + getVersionMinor();
    public static final String MAIN         = FULL + " version " + PARTNER_VERSION;

    public static String asString()
    {
        // The suffix depends only on whether LibraryManager.load() reports success.
        if(LibraryManager.load())
            return FULL + " using native library";
        else
            return FULL + " native library unavailable";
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

    /***********************************************************************
     * Version checking code.
     ***********************************************************************/

    private static String getBaseversion() {
	String v =
		(String) AccessController.doPrivileged(new PrivilegedAction() {
		    public Object run() {
			return System.getProperty("java.version");
		    }
		});
	// Cuts the version at its second dot; for example, "1.4.2_10" has dots at index 1 and 3,
	// giving "1.4".
	return v.substring(0, v.indexOf('.',v.indexOf('.') + 1));
    }

    /**
     * Stored on first call.
     **/
    private static String fullversion = null;

    private static String getFullversion() {
	return (String) AccessController.doPrivileged(
	     new PrivilegedAction() {
		 public Object run() {
		     return System.getProperty("java.fullversion");
		 }
	});
    }

    /**
     * Issues traces of the ORB version and the JDK full version.
     **/
    public static void logVersions() {
        if (ORBRas.isTrcLogging) {
            // The full version is read only when tracing is on, and only on the first such call;
            // later calls reuse the stored value.
            if (fullversion==null) fullversion = getFullversion();
    	    ORBRas.orbTrcLogger.trace(8208L, 
			    "com.ibm.rmi.util.Version", "logVersions:120",
        		    Version.FULL);
    	    ORBRas.orbTrcLogger.trace(8208L, 
            		    "com.ibm.rmi.util.Version", "logVersions:127",
		            fullversion);
        }
    }

    /**
     * Checks that the ORB version matches the running JDK version.
     * @throws INITIALIZE if the versions are incompatible
     **/
    public static void checkVersions() {
        String forErr = "";
        String baseversion = getBaseversion();
        short versionMajor = getVersionMajor();
        short versionMinor = getVersionMinor();
        // For example, "1.3" parses to 1.3, which is below 1.4, so the JDK counts as pre-1.4.
        double version = Double.valueOf(baseversion).doubleValue();
        try {
            // An older ORB on a 1.4+ JDK and a 1.4+ ORB on an older JDK both fail; every other
            // pairing returns normally.
            if (!PartnerVersionUtil.isORB14OrGreater(versionMajor, versionMinor) && version >= 1.4) {
                forErr = "Cannot use a 1.3.x ORB with a 1.4.x JDK";
                System.err.println(forErr);
                throw new Exception(forErr);
            } else if (PartnerVersionUtil.isORB14OrGreater(versionMajor, versionMinor) && version < 1.4) {
                forErr = "Cannot use a 1.4.x ORB with a 1.3.x JDK";
                System.err.println(forErr);
                throw new Exception(forErr);
            }
        } catch (Exception e) {
    	    ORBRas.orbTrcLogger.exception(4104L, 
			    "com.ibm.rmi.util.Version", "checkVersions:163", e);
	        // The error message is the caught exception's toString(), so it carries the class name
	        // ahead of the text.
	        throw new INITIALIZE(e.toString(),
        	    1229124869,
	            CompletionStatus.COMPLETED_NO);
        }
    }
    /***********************************************************************/

    /**
     * Prints the Version string.
     **/
    public static void main(String args[]) {
        System.out.println( MAIN );
    }
}
