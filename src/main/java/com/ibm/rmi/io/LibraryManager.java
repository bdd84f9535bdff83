/*
 * Loads the native "orb" library at most once and reports whether the native code can be used. The
 * first call to load makes the only attempt and caches the result in two static flags, so later
 * calls just return that result. After a load succeeds, it compares the version the native library
 * reports with the expected version. A different major version turns the result to false, while a
 * different minor version only prints a warning. The method is synchronized, so threads that call
 * at the same time still share a single attempt.
 */
package com.ibm.rmi.io;

import com.ibm.CORBA.ras.ORBRas;

import java.security.AccessController;
import java.security.PrivilegedAction;

public class LibraryManager {

   private static final String thisClassName = "com.ibm.rmi.io.LibraryManager" ;

   /**
    * These two flags hold the result of the first call; a failed first load is never tried again.
    */
   private static boolean attempted = false;
   private static boolean isLoaded = false;

   private static int majorVersion = 2;
   private static int minorVersion = 1;

   /**
    * These can only be called once the library is loaded, which is why they are used only inside
    * the isLoaded branch.
    */
   private static native int getMajorVersion();
   private static native int getMinorVersion();

   public static synchronized boolean load() {
      if (attempted)
         return isLoaded;

      // Set before trying, so a load that throws still counts as the one attempt.
      attempted = true;

      try {
         // The load runs inside doPrivileged, so it uses this class's permissions rather than
         // those of whatever code called load.
         AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
               System.loadLibrary("orb");
               return null;
            }
         });
         isLoaded = true;
      } catch( UnsatisfiedLinkError e) {
         if( ORBRas.isTrcLogging ) {
            ORBRas.orbTrcLogger.trace( 0x00001010L,
                                       thisClassName,
                                       "load:91",
                                       e.toString() );
         }
      } catch( Exception ex ) {
         if( ORBRas.isTrcLogging ) {
            ORBRas.orbTrcLogger.trace( 0x00001010L,
                                       thisClassName,
                                       "load:101",
                                       ex.toString() );
         }
      }

      if (isLoaded) {
         // initial handshake for version number
         int ver_major = getMajorVersion();
         int ver_minor = getMinorVersion();

         if( ORBRas.isTrcLogging ) {
            ORBRas.orbTrcLogger.trace( 0x00002010L,
                                       thisClassName,
                                       "load:114",
                               "orb library: expected " + majorVersion + "." + minorVersion
                               + " loaded " + ver_major + "." + ver_minor );
         }
         // Example: a library reporting 2.3 prints the warning but stays in use; one reporting 3.1
         // prints it and load returns false.
         if ((ver_major != majorVersion) || (ver_minor != minorVersion)) {
            System.err.println("WARNING : The orb library is not the correct version.");
            System.err.println("          Expected v" + majorVersion + "." + minorVersion + " but loaded v" + ver_major + "." + ver_minor  + "\n");
            System.err.println("          *** YOU ARE ADVISED TO USE EXPECTED VERSION ***");        
            if (ver_major != majorVersion)
                  isLoaded = false;
         }
      }
      if( ORBRas.isTrcLogging ) {
         ORBRas.orbTrcLogger.trace( 0x00002010L,
                                    thisClassName,
                                    "load:143",
                                    (isLoaded)
                                    ? "Using native orb library"
                                    : "Not using native orb library. Performance may be degraded" );
      }
      return isLoaded;
   }
}
