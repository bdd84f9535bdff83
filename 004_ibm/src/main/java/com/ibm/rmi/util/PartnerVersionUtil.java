package com.ibm.rmi.util;

/**
 * This ORB's version and the tests on a partner's version that the ORB classes share.
 * Versions compare numerically in release order (see PartnerVersion).
 */
public final class PartnerVersionUtil {
    /** This ORB: level 7.2.7. */
    public static final short ORB_MAJOR = 0x1727;
    public static final short ORB_MINOR = 0x0000;

    private PartnerVersionUtil() {
    }

    public static short getORB_MAJOR() {
        return ORB_MAJOR;
    }

    public static short getORB_MINOR() {
        return ORB_MINOR;
    }

    public static boolean isORB14OrGreater(short major, short minor) {
        return major >= PartnerVersion.ORB14;
    }
}
