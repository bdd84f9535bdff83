package com.ibm.rmi.util;

/**
 * A GIOP protocol version and the rules that depend on it. Instances are shared.
 */
public final class GIOPVersion {
    private static final GIOPVersion[] KNOWN = {
        new GIOPVersion(1, 0), new GIOPVersion(1, 1), new GIOPVersion(1, 2), new GIOPVersion(1, 3)
    };

    private final int major;
    private final int minor;

    private GIOPVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public static GIOPVersion getGIOPVersion(int major, int minor) {
        if (major == 1 && minor >= 0 && minor < KNOWN.length)
            return KNOWN[minor];
        return new GIOPVersion(major, minor);
    }

    private boolean isGIOP10() {
        return major == 1 && minor == 0;
    }

    /**
     * GIOP 1.0 has no wchar encoding (OMG issue 3681), so wide characters are sent only from 1.1 on
     * unless the ORB allows them (com.ibm.CORBA.DisableOMG3681).
     */
    public boolean allowSendingWideCharacters(org.omg.CORBA.ORB orb) {
        if (!isGIOP10())
            return true;
        return (orb instanceof com.ibm.rmi.corba.ORB) && ((com.ibm.rmi.corba.ORB) orb).allowSendingGiop10Wchars();
    }

    public boolean allowReceivingWideCharacters(org.omg.CORBA.ORB orb) {
        if (!isGIOP10())
            return true;
        return (orb instanceof com.ibm.rmi.corba.ORB) && ((com.ibm.rmi.corba.ORB) orb).allowReceivingGiop10Wchars();
    }

    /** The RMI custom maximum stream format service context is sent from GIOP 1.2 on. */
    public boolean advertiseCustomMarshalStreamFormatVersion() {
        return major > 1 || (major == 1 && minor >= 2);
    }

    public boolean equals(Object o) {
        return (o instanceof GIOPVersion) && ((GIOPVersion) o).major == major && ((GIOPVersion) o).minor == minor;
    }

    public int hashCode() {
        return (major << 8) | minor;
    }

    public String toString() {
        return major + "." + minor;
    }
}
