package com.ibm.CORBA.iiop;

/**
 * What a connection learns about its partner from the profile it was opened for (its code sets
 * and ORB version components).
 */
public interface GIOPConnectionProfile {
    public CodeSetComponentInfo getCodeSetComponentInfo();

    /** The partner ORB version, packed (major in the high 16 bits). */
    public int getPartnerVersion();

    public short getPartnerExtended();
}
