package com.ibm.rmi.util;

import com.ibm.CORBA.ras.Trc;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;

public class Version {
	private final static String CLASS = Version.class.getName();

	/**
	 * IBM Java ORB project name
	 */
	public static final String PROJECT_NAME = "IBM Java ORB";

	/**
	 * Internal build level.
	 */
	public static final String BUILD = getBuildId();

	private static String getBuildId() {

		// Private builds leave this string alone
		String id = "orb626-20120718.00";
		if (!id.startsWith("orbdev-userlvl")) {

			// Keeps only the last 11 characters of the id, so the id must be at least that long or
			// substring throws.
			if (PartnerVersionUtil.ORB_MAJOR == 0x1700) {
				// Wasdev builds: date/time at end of string tells us the
				// minor build number
				id = "orb70-" + id.substring(id.length() - 11, id.length());
			}
		}
		return id;
	}

	/**
	 * IBM CFW build level. Read directly from class.
	 */
	public static final String CFW_VERSION = "IBM CFW level "
			+ com.ibm.ws.channel.framework.Version.versionString;

	/**
	 * JDK version string. Read directly from Java system properties.
	 */
	private static final String sdkFullVersion = (String) AccessController
			.doPrivileged(new PrivilegedAction() {
				public Object run() {
					String fullVersion = System.getProperty("java.fullversion");
					// Turns embedded line breaks into Utility.LINE_SEP. A missing property stays
					// null.
					if (fullVersion != null) {
						fullVersion = fullVersion.replaceAll("\r?\n",
								Utility.LINE_SEP);
					}
					return fullVersion;
				}
			});

	private static final String sdkVersion = (String) AccessController
			.doPrivileged(new PrivilegedAction() {
				public Object run() {
					return System.getProperty("java.version");
				}
			});

	private static final int sdkMajor;
	private static final int sdkMinor;
	private static final int sdkRev;
	private static final int sdkRel;
	static {
		Pattern p = Pattern
				.compile("(\\d+)(?:\\D+(\\d+)(?:\\D+(\\d+)(?:\\D+(\\d+))?)?)?"
						+ ".*");
		Matcher m = p.matcher(sdkVersion);
		// A version not starting with a digit fails class initialization. A null property fails in
		// matcher(), and a digit run too long for an int fails in parseInt.
		if (m.matches() == false) 
    	{			
        	throw new IllegalStateException(
        		"Unable to parse java.version: '" + sdkVersion + "'"
        		+ " - expected format: '"
        		+ "major[.minor[.revision[.release]]]'");
    	}
		sdkMajor = Integer.parseInt(m.group(1));
		sdkMinor = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
		sdkRev = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
		sdkRel = m.group(4) == null ? 0 : Integer.parseInt(m.group(4));
	}

	/**
	 * ORB partner version: major in hex, then minor.
	 */
	public static final String PARTNER_VERSION = Integer
			.toHexString(getVersionMajor()) + "." + getVersionMinor();

	/**
	 * Full ORB version for logging and -version.
	 */
	public static final String FULL = PROJECT_NAME + " build " + BUILD;

	/**
	 * Full ORB version with partner version for -version.
	 */
	public static final String MAIN = FULL + " version " + PARTNER_VERSION;

	/**
	 * @return the ORB version as a String.
	 */
	public static String asString() {
		return FULL;
	}

	/**
	 * @return the ORB build level.
	 */
	public static String getBuildLevel() {
		return BUILD;
	}

	/**
	 * @return the ORB version major.
	 */
	public static short getVersionMajor() {
		return PartnerVersionUtil.getORB_MAJOR();
	}

	/**
	 * @return the ORB version minor.
	 */
	public static short getVersionMinor() {
		return PartnerVersionUtil.getORB_MINOR();
	}

	/**
	 * @return true if the SDK version is strictly lower than the given
	 *         version.
	 */
	public static boolean sdkVersionLowerThan(int major, int minor, int rev) {
		// The release part is ignored, and equal versions give false here and in
		// sdkVersionHigherThan. For example, 1.4.2 against (1,5,0) is lower.
		return (sdkMajor < major || (sdkMajor == major && (sdkMinor < minor || (sdkMinor == minor && sdkRev < rev))));
	}

	/**
	 * @return true if the SDK version is strictly greater than the given
	 *         version.
	 */
	public static boolean sdkVersionHigherThan(int major, int minor, int rev) {
		return (sdkMajor > major || (sdkMajor == major && (sdkMinor > minor || (sdkMinor == minor && sdkRev > rev))));
	}

	/**
	 * Log this build and the current JDK.
	 */
	public static void logVersions() {
		Trc.info(FULL, CLASS, "logVersions:177");
		Trc.info(CFW_VERSION, CLASS, "logVersions:179");
		Trc.info(sdkFullVersion, CLASS, "logVersions:181");
		Trc.info("SDK major=", Trc.str(sdkMajor), ", minor=",
				Trc.str(sdkMinor), ", revision=", Trc.str(sdkRev),
				", release=", Trc.str(sdkRel), CLASS, "logVersions:185");
	}

	/**
	 * Definitively block combinations of ORB and JDK versions that are known to
	 * be incompatible. This is determined using the ORB and JDK versions.
	 * Throws INITIALIZE on error.
	 */
	public static void checkVersions() {
		String msg = "";	
		
		short major = getVersionMajor();
		short minor = getVersionMinor();
		try
		{
			msg = "Cannot use ORB '"+BUILD+"' with JDK '"+sdkVersion+"'";
			// ORBs that pass isORB14OrGreater need JDK 1.4.0 or later. Older ORBs need a JDK below
			// 1.4.0.
			if (PartnerVersionUtil.isORB14OrGreater(major, minor)) 
			{
				if (sdkVersionLowerThan(1,4,0)) 
				{
					System.err.println(msg);
					throw new IllegalStateException(msg);
				}
			} else {
				if (!sdkVersionLowerThan(1,4,0)) 
				{
					System.err.println(msg);
					throw new IllegalStateException(msg);
				}
			}
		}
		catch(IllegalStateException e)
		{
			// Every mismatch is rethrown as INITIALIZE with COMPLETED_NO, so callers see only that
			// CORBA exception.
			Trc.ffdc(e, CLASS, "checkVersions:215");
			
			final String errMsg = e.toString();
			// vendor minor code for an ORB/JDK version mismatch
			throw new INITIALIZE(errMsg, 0x4942F505,
					CompletionStatus.COMPLETED_NO);
		}	
	}

	/**
	 * Print the main version that this build represents.
	 */
	public static void main(String[] args) {
		System.out.println(MAIN);
	}
}
