/*
 * Holds the ORB's name, build and version strings, and checks that the ORB version matches the
 * running JDK. checkVersions takes the major.minor JDK version from getBaseversion, compares it
 * with getVersionMajor, and raises CORBA INITIALIZE on a mismatch.
 */
package com.ibm.rmi.util;

public class Version {

    public final static String  PROJECT_NAME  = "IBM Java ORB";

    public final static String  BUILD         = "cxia32131wifx-20060314b";
    public final static String  FULL          = PROJECT_NAME +" build "+BUILD;

    private static String getBaseversion ()
    {
	// Read inside doPrivileged so the property lookup runs with this class's own permissions.
	String jdkVersion = (String)java.security.AccessController.doPrivileged( 
									new java.security.PrivilegedAction() { 
	    public Object run() {  
       		return System.getProperty("java.version");} }); 
		
	int i;
	String tmp;
	
	// e.g. the version value could be 1.2.2 or 1.3.1, so need two stages
	int j = jdkVersion.indexOf('.');
	// For "1.3.1", j is 1 and i is 3, giving "1.3"; a version with no second dot gives i of -1,
	// and substring throws.
	i = jdkVersion.indexOf('.',j+1);
	tmp = jdkVersion.substring(0,i);

	return tmp;
    }
    
    /**
     * Evaluates to "13(0xd):5".
     */
    public final static String  PARTNER_VERSION  = (""+13+
						   "(0x"+Integer.toHexString(13)+
						   "):"+5);
    public final static String  MAIN          = FULL+" version "+PARTNER_VERSION;

    public static String asString() {
        return(FULL);
    }

    public static String getBuildLevel() {
	return(BUILD);
    }

    public static short getVersionMajor()
    {
      return 13;
    }

    public static void checkVersions ()
    {
	String tmp = getBaseversion();

	short localVersion = getVersionMajor();	

	double jdkVersion = Double.valueOf(tmp).doubleValue();
   
        try {
	    // getVersionMajor returns 13, below 0x1400, so this branch fires for any JDK at 1.4 or
	    // later.
	    if ((localVersion < 0x1400) && (jdkVersion >= 1.4))
	    {
		String err = "Cannot use a 1.3.x ORB with a 1.4.x JDK";
		System.err.println( err );
	        throw new Exception(err);
	    }

 	    if ((localVersion >= 0x1400) && (jdkVersion < 1.4))
	    {		    
        	String err = "Cannot use a 1.4.x ORB with a 1.3.x JDK";
		System.err.println( err );
	        throw new Exception(err);
	    }
	} 
	catch (Exception ex)
        {
		// Report the version mismatch as an INITIALIZE error
		throw new org.omg.CORBA.INITIALIZE (ex.toString(), 1, 
                                    org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        }
    }

    public static void main(String[] args) {
        System.out.println(MAIN);
    }
}
