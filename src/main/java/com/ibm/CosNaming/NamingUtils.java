/*
 * Sends naming-service trace output to the ORB trace logger: dprint and errprint log a message
 * only while trace logging is on, and printException logs the exception whatever that setting is.
 */
package com.ibm.CosNaming;

import com.ibm.CORBA.ras.ORBRas;

/*******************************************************************
 * Trace helpers for the naming service.
 *
 */

public class NamingUtils {

	private static final String thisClassName = "com.ibm.CosNaming.NamingUtils";

	private NamingUtils() {
	}

	/**
	 * Has no separate debug level; it logs the same way errprint does.
	 */
	public static void dprint(String s) {
		errprint(s);
	}

	public static void errprint(String s) {
		if (ORBRas.isTrcLogging)
			ORBRas.orbTrcLogger.trace(8208L, thisClassName, "errprint:63", s);
	}

	public static void printException(Exception except) {
        ORBRas.orbTrcLogger.exception(4104L, thisClassName, "printException:76", except);
	}
}
