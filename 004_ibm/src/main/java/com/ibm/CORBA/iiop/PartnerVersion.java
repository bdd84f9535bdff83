package com.ibm.CORBA.iiop;

/**
 * The version of the ORB at the other end of a connection or stream. UNKNOWN stands for a partner
 * whose version was not told (no partner ORB version context), SPECIAL for this ORB itself.
 */
public interface PartnerVersion extends com.ibm.rmi.util.PartnerVersion {

    public static final PartnerVersion UNKNOWN = new Fixed(NONE, NONE, NONE);

    public static final PartnerVersion SPECIAL = new Fixed(com.ibm.rmi.util.PartnerVersionUtil.ORB_MAJOR,
            com.ibm.rmi.util.PartnerVersionUtil.ORB_MINOR, NONE);

    /** A partner version that does not change. */
    public static final class Fixed implements PartnerVersion {
        private final short major, minor, extended;

        public Fixed(short major, short minor, short extended) {
            this.major = major;
            this.minor = minor;
            this.extended = extended;
        }

        public void setPartnerVersion(short major, short minor) {
            throw new UnsupportedOperationException("fixed partner version");
        }

        public void setPartnerExtended(short extended) {
            throw new UnsupportedOperationException("fixed partner version");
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
