/*
 * Reports and checks the ORB's build and version identity. The constants combine a fixed build
 * label with major and minor numbers from PartnerVersionUtil, read once at class initialization.
 * logVersions traces these strings when trace logging is on. checkVersions compares the ORB level
 * with the running JDK's major.minor and raises INITIALIZE when exactly one of them is 1.4 or
 * later.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.ras.ORBRas;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

public class Version {

	public static final String PROJECT_NAME = "IBM Java ORB";

	public static final String BUILD = "cx3901411sr2b-20040520";

	public static final String FULL = PROJECT_NAME + " build " + BUILD;

	/**
	 * Major is shown in hex and minor in decimal, so major 10 with minor 3 gives "a:3". It must be
	 * declared before MAIN, which reads it during static initialization.
	 */
	public static final String PARTNER_VERSION = Integer.toHexString(getVersionMajor())
			+ ":" + getVersionMinor();

	public static final String MAIN = FULL
			+ " version " + PARTNER_VERSION;

	private static final String thisClassName =
		com.ibm.rmi.util.Version.class.getName();

   /**
	* Convenience method to get the build level string as a single string.
	*/
  public static String asString()
  {
    return FULL;
  }

	/**
	 * Returns build level.
	 */
	public static String getBuildLevel() {
		return BUILD;
	}

	/**
	 * Returns the Version Major identifier for this ORB implementation
	 */
	public static short getVersionMajor() {
		return PartnerVersionUtil.getORB_MAJOR();
	}

	/**
	 * Returns the Version Minor identifier for this ORB implementation
	 */
	public static short getVersionMinor() {
		return PartnerVersionUtil.getORB_MINOR();
	}

	/**
	 * Reads java.version as a privileged action so it works under a security manager, then keeps
	 * the text before the second dot: "1.4.2" has dots at 1 and 3, giving "1.4".
	 */
	private static String getBaseversion() {
		String version =
			(String) AccessController.doPrivileged(
				new PrivilegedAction() {
				public Object run() {
					return System.getProperty("java.version");
				}
			});
		int firstDot = version.indexOf('.');
		int secondDot = version.indexOf('.', firstDot + 1);
		return version.substring(0, secondDot);
	}

	/**
	 * Filled by logVersions on its first traced call and reused afterwards.
	 */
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
	 * This method issues messages which specify the release and build levels
	 * of the Java ORB.
	 */
	public static void logVersions () {
		if (ORBRas.isTrcLogging) {
			if (fullversion == null) {
				fullversion = getFullversion();
			}

			ORBRas.orbTrcLogger.trace(8208L,
					thisClassName, "logVersions:110", FULL);

			ORBRas.orbTrcLogger.trace(8208L,
					thisClassName, "logVersions:114", fullversion);
		}
	}

	/**
	 * Check for version mismatches.
	 */
	public static void checkVersions()
	{
		String vLevel = "";
		String baseversion = getBaseversion();
		short orbMajor = getVersionMajor();
		short orbMinor = getVersionMinor();

		// Parsing "1.4" as a double lets the JDK level be compared numerically against 1.4.
		Double d = Double.valueOf(baseversion);
		// Both mismatch branches throw into the catch below. It logs the cause and rethrows it as
		// INITIALIZE with COMPLETED_NO, so callers see only the CORBA system exception.
		try {
			if (PartnerVersionUtil.isORB14OrGreater(orbMajor, orbMinor) == false &&
				d.doubleValue() >= 1.4) {
				vLevel="Cannot use a 1.3.x ORB with a 1.4.x JDK";
                  System.err.println(vLevel);
				throw new Exception(vLevel);

			} else if (PartnerVersionUtil.isORB14OrGreater(orbMajor, orbMinor) &&
				d.doubleValue() < 1.4) {
				vLevel="Cannot use a 1.4.x ORB with a 1.3.x JDK";
				System.err.println(vLevel);
				throw new Exception(vLevel);
			}
		} catch (Exception e) {
			ORBRas.orbTrcLogger.exception(4104L,
                thisClassName, "checkVersions:149", e);
			INITIALIZE ex = new INITIALIZE(e.toString(),
					1229124869,
					CompletionStatus.COMPLETED_NO);
			throw ex;

		}
	}

	/**
	 * Prints the combined build and partner-version string.
	 */
	public static void main(String[] argv) {
	    System.out.println(Version.MAIN);
    }


}
