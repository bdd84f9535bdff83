package com.ibm.CORBA.iiop;

/**
 * A plug-in that manages a set of ORB properties: the ORB reads the names it claims at start
 * (ORB.readProperties) and sends getProperty/setProperty for them to it.
 */
public interface PropertyManager extends Plugin {
    public String getProperty(String name);

    public boolean setProperty(String name, String value);

    /** The names of the properties this manager claims. */
    public String[] getPropertyNames();

    /** The names of the properties whose values are URLs relative to an applet's code base. */
    public String[] getAppletURLPropertyNames();

    /** Another manager claims name: throws BAD_PARAM unless this one lets it go. */
    public void override(String name, PropertyManager propertyManager);
}
