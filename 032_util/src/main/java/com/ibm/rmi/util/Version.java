package com.ibm.rmi.util;

public class Version
{
    /**
     * Name of Project
     * (String) value of the current project
     **/
    public static final java.lang.String PROJECT_NAME = "IBM Java ORB";

    /**
     * Build Identifier (version, release and service pack level to go here)
     * (String) value of the current build
     **/
    public static final java.lang.String BUILD = "c390_x122-20010316";
   
    /**
     * Full name of version 
     * (String) name of the build including the project name and build thereof
     **/
    public static final java.lang.String FULL = PROJECT_NAME + " build " + BUILD;

    /**
     * Full name of version
     * (String) name of the build including the project name and build thereof
     **/
    public static String asString() {
        // FULL is a compile-time constant, so other classes that read it directly keep the old
        // text until recompiled; calling this method always returns the current value.
        return FULL;
    }

    /**
     * Main entry point; prints the full version name.
     * @param args ignored
     **/
    public static void main(String[] args) {
        // Prints only the version name and a line separator.
        System.out.println(Version.asString());
    }
}
