package com.ibm.tools.rmic.iiop;

/*
 * This is a simple Class which identifies this build
 * of IBM's RMI compiler for IIOP.
 */


public class Version {

public static final String PROJECT_NAME =   "IBM Compiler for RMI over IIOP";
public static final String BUILD =          "cxppc321411-20040301";
public static final String FULL =           PROJECT_NAME + " build " + BUILD;

	private static String runtimeBuildLevel;
	private static short runtimeVersionMajor   = 0x0000;
	private static short inlineVersionMajor    = 0x1410;

	static {
		try {
			// If this class is absent, the build level stays null and runtimeIsLoadable() returns
			// false.
			Class.forName("com.ibm.rmi.util.Version");
			try {
				// A runtime lacking this method still counts as loadable, with level "unknown".
				runtimeBuildLevel = com.ibm.rmi.util.Version.getBuildLevel();
			} catch (java.lang.NoSuchMethodError nsme) {
				// no getBuildLevel() on runtime, so use an unknown level
				runtimeBuildLevel = "unknown";
			}
			// A runtime without getVersionMajor() leaves the major at zero, which never matches
			// the inline major, so they are reported incompatible.
			try {
				runtimeVersionMajor = com.ibm.rmi.util.Version.getVersionMajor();
			} catch (java.lang.NoSuchMethodError nsme) {
				// no getVersionMajor() on runtime, so use 0000
			}
		} catch (java.lang.ClassNotFoundException cnfe) {
			// com.ibm.rmi.util.Version doesn't exist, so
			// use a null build level
			runtimeBuildLevel = null;
		}
	}

	public static String asString() {
		return FULL;
	}
	
	public static String getBuildLevel() { 
		return BUILD;
	}

	public static String getRuntimeBuildLevel() {
		return runtimeBuildLevel;
	}

	public static boolean runtimeIsLoadable() {
		return (runtimeBuildLevel != null);
	}

	public static boolean runtimeAndToolsAreCompatible() {
		return (runtimeVersionMajor == inlineVersionMajor);
	}
	
	public static short getVersionMajor() {
		return inlineVersionMajor;
	}
	
	public static short getRuntimeVersionMajor() {
		return runtimeVersionMajor;
	}
	
	public static void main(String args[]) {
		System.out.println(FULL);
	}

}
