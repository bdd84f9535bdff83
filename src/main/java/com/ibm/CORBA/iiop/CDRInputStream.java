package com.ibm.CORBA.iiop;

/**
 * The ORB's CDR input stream (com.ibm.rmi.iiop.EncoderInputStream): the portable stream plus the
 * ORB's own operations on it.
 */
public abstract class CDRInputStream extends org.omg.CORBA_2_3.portable.InputStream {
    /** Reads the byte order flag that starts an encapsulation and reads on in that order. */
    public abstract void consumeEndian();

    /** A stream that reads the same data from the current position on, independently. */
    public abstract CDRInputStream dup();

    /** The read position in the stream. */
    public abstract int get_offset();

    /** Whether all the data was read. */
    public abstract boolean isAtEnd();

    public abstract int getCharCodeSet();

    public abstract int getWCharCodeSet();

    /** Sets the code sets of char and wchar data (negotiated for the connection). */
    public abstract void setCodeSets(int charCodeSet, int wcharCodeSet);

    public abstract void setGIOPVersions(byte giopMajor, byte giopMinor, short partnerMajor, short partnerMinor, short partnerExtended);

    public abstract byte getGIOPMajor();

    public abstract byte getGIOPMinor();

    /** The codebase (SendingContext RunTime) reference of the partner the data came from. */
    public abstract void setCodeBaseRef(IOR ior);

    /** The partner's codebase reference as the bytes of its service context. */
    public abstract void setCodeBaseRefBytes(com.ibm.wsspi.buffermgmt.WsByteBuffer[] ior);

    /** Reads a system exception (its id, minor code and completion status). */
    public abstract org.omg.CORBA.SystemException readSystemException();

    /** Moves the read position to the offset. */
    public abstract void setOffset(int byteOffset);
}
