package com.ibm.rmi.util;

import com.ibm.CORBA.ras.ORBRas;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

/**
 * This is an utility class to encode an ORB Version in a
 * single 16-bit integer, composed of the 8 Most Significant
 * Bits as a major and the 8 Least Significant Bits as a minor.
 */

public class Version {

	/**
	* Short loosely descriptive product name
	*/
	public static final String PROJECT_NAME = "IBM Java ORB";
	
	/**
	* Short loosely descriptive product build level
	*/
	public static final String BUILD = "orbsol141-20030618";
	
	/**
	* Prefix of the version message/product name
	*/
	public static final String FULL = PROJECT_NAME + " build " + BUILD;
	
	/**
	* Detailed release version in the following format: "fala:b" where "fala"
	* are 4 hex digits and b is a single hex digit.
	*
	* fa and la are the first and last two hex digits (8 bits) of the major release
	* level.
	*/
	public static final String PARTNER_VERSION = Integer.toHexString(0x1410) + ":"+1;

	/**
	* Main public point of reference for customer coding
	*
	* This String is composed of as follows: product name, build level and full
	* version level, for example:
	*
	* "IBM Java ORB build orb130-20000224 version 5120:0"
	*/
	public static final String MAIN = FULL + " version " + PARTNER_VERSION;

	/**
	* ORB specific Trace ID
	*/
	private final static String thisClassName="com.ibm.rmi.util.Version";

	public static String asString(){
		  return FULL;
	}

	public static String getBuildLevel(){
		return BUILD;
	}

	public static short getVersionMajor(){
		return (short)0x1410;
	}

	// Get baseversion from the x.y.zzz.v format
	private static String getBaseversion(){
	     // Runs privileged so the property can be read under a security manager.
	     String baseversion = (String)AccessController.doPrivileged(new PrivilegedAction(){
	            public Object run(){
	                 return System.getProperty("java.version");
	         }
	      });

	     // cut-off at the second decimal point and ignore the rest.
	     int end = baseversion.indexOf('.', baseversion.indexOf('.') + 1);
	     // With no second dot, end is -1 and the whole string is kept. For example, "1.4.1_02"
	     // becomes "1.4".
	     if (end >= 0) {
	          baseversion = baseversion.substring(0,end);
	     }

	     return baseversion;
	}

	private static String fullversion = null;
	// Get the full JVM version string
		private static String getFullversion(){
				return (String)AccessController.doPrivileged(new PrivilegedAction(){
					  public Object run(){
						  return System.getProperty("java.fullversion");
					}
			 });
		}

		public static void logVersions() {
			if (ORBRas.isTrcLogging) {
					// Read once, on the first traced call, and never fetched while tracing is off.
					if (fullversion == null) {
							fullversion = getFullversion();
					}
			ORBRas.orbTrcLogger.trace(8208L,
						thisClassName,"logVersions:103",FULL);
			ORBRas.orbTrcLogger.trace(8208L,
						thisClassName,"logVersions:107",fullversion);

		}
	  }

	public static void checkVersions(){

	     String emsg = "";

	     // Get ORB version info
	     String baseversion = getBaseversion();

	     short version = getVersionMajor();

	     // Parses the cut-off "x.y" text, so "1.4" gives 1.4. Text that is not a number throws
	     // NumberFormatException here, before the try, so it is not turned into INITIALIZE.
	     double bv = Double.valueOf(baseversion).doubleValue();

			try {
				 // 1.3.X with 1.4.X
					 if ((version < 0x1400) && (bv >= 1.4)) {
						emsg = "Cannot use a 1.3.x ORB with a 1.4.x JDK";
							System.err.println(emsg);
							// Thrown only so the catch below can log it and rethrow it as
							// INITIALIZE.
							throw new java.lang.Exception(emsg);
					}
					// 0x1410 is at least 0x1400, so this ORB counts as 1.4.x and needs a JDK of
					// 1.4 or later.
					if ((version >= 0x1400) && (bv < 1.4)) {
							emsg = "Cannot use a 1.4.x ORB with a 1.3.x JDK";
							System.err.println(emsg);
							throw new java.lang.Exception(emsg);
					}
			} catch (java.lang.Exception e) {
				ORBRas.orbTrcLogger.exception(4104L,
											  thisClassName,"checkVersions:137",e);
				// Callers get a CORBA system exception with COMPLETED_NO, since nothing was done.
				throw new INITIALIZE(e.toString(), 0x4942F505, CompletionStatus.COMPLETED_NO);
			}
	}

	/*
	* This is the main used to provide a test capability.
	*/
	public static void main(String[] args) {
		System.out.println(MAIN);
	}
}
