package com.ibm.CORBA.iiop;

/**
 * The version of the ORB at the other end of a connection or stream (see
 * com.ibm.rmi.util.PartnerVersion for the values). UNKNOWN stands for a partner whose version was
 * not told, SPECIAL for this ORB itself.
 */
public interface PartnerVersion {

    public static final PartnerVersion UNKNOWN = new Fixed(com.ibm.rmi.util.PartnerVersion.NONE,
            com.ibm.rmi.util.PartnerVersion.NONE, com.ibm.rmi.util.PartnerVersion.NONE);

    public static final PartnerVersion SPECIAL = new Fixed(com.ibm.rmi.util.PartnerVersionUtil.ORB_MAJOR,
            com.ibm.rmi.util.PartnerVersionUtil.ORB_MINOR, com.ibm.rmi.util.PartnerVersion.NONE);

    public short getPartnerMajor();

    public short getPartnerMinor();

    public short getPartnerExtended();

    /** A partner version that does not change. */
    public static final class Fixed implements PartnerVersion {
        private final short major, minor, extended;

        public Fixed(short major, short minor, short extended) {
            this.major = major;
            this.minor = minor;
            this.extended = extended;
        }

        public short getPartnerMajor() {
            return major;
        }

        public short getPartnerMinor() {
            return minor;
        }

        public short getPartnerExtended() {
            return extended;
        }
    }
}
