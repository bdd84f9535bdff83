/*
 * Exposes one fixed build identifier, returned by asString or printed when the class is run
 * directly.
 */
package com.ibm.rmi.util;

public class Version {
	// project name 
	public static final String PROJECT_NAME = "IBM Java ORB";

	public static final String BUILD = "cx122-20010308"; // relTag
	public static final String FULL = PROJECT_NAME + " build " + BUILD;

	public static String asString() {
		return FULL;
	}
	
	/**
	 * Ignores its arguments and prints the combined string to standard output.
	 */
	public static void main(String[] dummy) {
		System.out.println(FULL);
	}
	
}
