package com.ibm.rmi.io;

import com.ibm.CORBA.ras.ORBRas;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * ORB Implementation package internal use: loads the native ORB library once
 * and reports whether it can be used.
 */
public class LibraryManager {
    /**
	 * For tracing. 
	 */
    private static final String thisClassName = "com.ibm.rmi.io.LibraryManager";

    /*************************************/
    /*** ORB'S Native Library Manager ****/
    /*************************************/

    private static boolean attempted = false; // Have we made load attempt ?
    private static boolean isLoaded = false; // Can we use native ORB code ?

    /** Library version major number & version minor number */
    private static int majorVersion = 2;
    private static int minorVersion = 1;

    private native static int getMajorVersion();

    private native static int getMinorVersion();

    /**
     * Loads the ORB library. First checks if an attempt was previously made to
     * load the library. If so, returns the earlier result of that attempt.
     * 
     * @return true if load was successful, false otherwise
     */
    public static synchronized boolean load() {
        if (attempted) //control can come here multiple times
            return isLoaded;
        attempted = true; //set before the load attempt & comparisions
        // so that they run only once

        // Attempt to load the ORB library :
        try {
            AccessController.doPrivileged(new PrivilegedAction() {
                @Override
                public Object run() {
                    System.loadLibrary("orb");
                    return null; // nothing to return
                }
            });
            isLoaded = true;
        } catch (UnsatisfiedLinkError ule) {
            ORBRas.orbTrcLogger.trace(4104L, thisClassName, "load:77", ule.toString(), ule);

        } catch (Exception ex) {

            ORBRas.orbTrcLogger.exception(4104L, thisClassName, "load:88", ex);

        }
        // Compare the version of the loaded native library with the expected one.
        if (isLoaded) {
            int expectedMajor = majorVersion, expectedMinor = minorVersion;
            int loadedMajor = getMajorVersion(), loadedMinor = getMinorVersion();

            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, thisClassName, "load:102",
                        new StringBuffer().append("orb library: expected ").append(expectedMajor).append(".").append(expectedMinor)
                                .append(" loaded ").append(loadedMajor).append(".").append(loadedMinor).toString());

            if (!(loadedMajor == expectedMajor && loadedMinor == expectedMinor)) {
                System.err.println("WARNING : The orb library is not the correct version.");
                System.err.println(new StringBuffer().append("          Expected v").append(expectedMajor).append(".").append(expectedMinor)
                        .append(" but loaded v").append(loadedMajor).append(".").append(loadedMinor).append("\n").toString());
                System.err.println("          *** YOU ARE ADVISED TO USE EXPECTED VERSION ***");
                if (loadedMajor != expectedMajor) {
                    // A different major version is not usable.
                    isLoaded = false;
                }
            }
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L, thisClassName, "load:132",
                    isLoaded ? "Using native orb library" : "Not using native orb library. Performance may be degraded");
        return isLoaded;
    } // load
} // LibraryManager
