package com.ibm.rmi.util;

/**
 * Interface defining common methods related to partner versions.
 */
public interface PartnerVersion
{
    /**
     * The older releases use small values. From ORB13S on, the release sits in the high byte, so
     * all of these compare numerically in release order: 0x000B < 0x000D < 0x1301 < 0x1400.
     */
    public static final short ORB11   = 0x000B;
    public static final short ORB12   = 0x000C;
    public static final short ORB13   = 0x000D;
    public static final short ORB13S  = 0x1301;
    public static final short ORB131  = 0x1310;
    public static final short ORB14   = 0x1400;
    public static final short ORB50   = 0x1500;
    public static final short NONE    = 0x0000;
    
    // Default for the current version 
    public static final short ORB_MAJOR = 0x1400;
    /**
     * ORB_MAJOR equals ORB14. Version prints the pair as "1400:5" and checks the JDK against the
     * major value.
     */
    public static final short ORB_MINOR = 0x0005;

    /**
     * Set the version of the partner.
     * @param major The major version.
     * @param minor The minor version.
     * @see setPartnerExtended
     */
    void setPartnerVersion(short major, short minor);
    
    /**
     * Set the extended version of the partner.
     * @param extended The extended version.
     * @see setPartnerVersion
     */
    void setPartnerExtended(short extended);
    
    /**
     * Get the major version of the partner.
     * @return The major version.
     */
    short getPartnerMajor();
    
    /**
     * Get the minor version of the partner.
     * @return The minor version.
     */
    short getPartnerMinor();

    /**
     * Get the extended version of the partner.
     * @return The extended version.
     */
    short getPartnerExtended();
}
