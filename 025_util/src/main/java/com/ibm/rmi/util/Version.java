/*
 * Holds build and version strings for the ORB and checks its major version against the running
 * JDK. checkVersions reads java.version through a privileged action, trims it to major.minor,
 * parses that as a double and compares it with the 1.4 boundary, and main prints the combined
 * version line.
 */
package com.ibm.rmi.util;

public class Version
{

    public static final String PROJECT_NAME  = "IBM Java ORB";
    public static final String BUILD         = "cx390131w-20051021";     
    public static final String FULL          = PROJECT_NAME + " build "+BUILD;
    
    /**
     * Evaluates to "13(0xd):5", since Integer.toHexString(13) is "d".
     */
    public static final String PARTNER_VERSION =
        "13(0x"+Integer.toHexString(13)+"):"+
        5;
    public static final String MAIN          = FULL + " version " +
                                               PARTNER_VERSION;

    public static String asString()
    {
        return  FULL;
    }

    public static String getBuildLevel()
    {
        return  BUILD;
    }

    public static short getVersionMajor()
    {
        return 13;
    }

    /**
     * Returns the "major.minor" part of the running JDK's java.version property.
     */
    private static String getBaseversion() {
        String version = (String) java.security.AccessController.doPrivileged(
                new java.security.PrivilegedAction( ) {
                    public Object run() {
                        return System.getProperty("java.version");
                    }
                });

        // Cuts at the second dot: for "1.4.2" the searches give 1 and 3, so substring(0,3) is
        // "1.4"; a value with one dot makes the inner search return -1 and substring throws.
        return version.substring(0, version.indexOf('.', version.indexOf('.')+1));
    }

    public static void checkVersions()
    {
        String baseversion;
        short  version;

        baseversion = getBaseversion();
        version     = getVersionMajor();

        double jdkversion = Double.valueOf(baseversion).doubleValue();

        try {
            // With getVersionMajor returning 13, far below 0x1400, this branch fires for any JDK
            // at 1.4 or above and the next cannot.
            if (version < 0x1400 && jdkversion >= (double) 1.4) {
                String info = "Cannot use a 1.3.x ORB with a 1.4.x JDK";
                System.err.println(info);
                throw new Exception(info);
            }

            if (version >= 0x1400 && jdkversion < (double) 1.4) {
                String info = "Cannot use a 1.4.x ORB with a 1.3.x JDK";
                System.err.println(info);
                throw new Exception(info);
            }
        } catch (Exception ex) {
            // Either mismatch is rethrown as INITIALIZE with minor code 1 and COMPLETED_NO, after
            // its message has gone to standard error.
            throw new org.omg.CORBA.INITIALIZE(
                ex.toString(), 1, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        }
    }

    public static void main(String argv[])
    {
        System.out.println( MAIN );
    }

}
