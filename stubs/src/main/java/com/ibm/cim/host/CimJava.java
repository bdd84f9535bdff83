// Stand-in for the CIM configuration server's host services (com.ibm.cim.host.CimJava): the user ID
// the server runs under is the JVM's user.
package com.ibm.cim.host;

public class CimJava {
    public static String getUserId() {
        return System.getProperty("user.name");
    }
}
