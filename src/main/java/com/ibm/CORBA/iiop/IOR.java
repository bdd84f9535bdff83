package com.ibm.CORBA.iiop;

/**
 * An interoperable object reference (com.ibm.rmi.IOR): a repository id and tagged profiles, of
 * which the ORB uses an IIOP profile.
 */
public interface IOR {
    public String getTypeId();

    /** The IIOP profile in use, or null. */
    public Profile getProfile();

    /** The index-th IIOP profile, or null. */
    public Profile getProfile(int index);

    /** The codebase URL the reference carries, or null. */
    public String getCodebase();

    public CodeSetComponentInfo getCodeSetComponentInfo();

    public short getPartnerExtended();

    public boolean is_nil();

    /** Whether the reference names the initial-references service of an ORB. */
    public boolean isBootstrap();

    public boolean isEquivalent(IOR other);

    /** Reads the reference from a stream of the ORB's (a CDRInputStream). */
    public void read(org.omg.CORBA.portable.InputStream in);

    /** Writes the reference to a stream of the ORB's (a CDROutputStream). */
    public void write(org.omg.CORBA.portable.OutputStream out);

    /** The "IOR:" string form. */
    public String stringify();
}
