package com.ibm.CORBA.iiop;

/**
 * The ORB's CDR output stream (com.ibm.rmi.iiop.EncoderOutputStream): the portable stream plus
 * the ORB's own operations on it.
 */
public abstract class CDROutputStream extends org.omg.CORBA_2_3.portable.OutputStream {
    /** Writes the byte order flag that starts an encapsulation. */
    public abstract void putEndian();

    /** The bytes written so far. */
    public abstract byte[] toByteArray();

    /** Gives the stream's buffers back to their pool; the stream is not used afterwards. */
    public abstract void releaseBuffer();

    /** Writes the bytes of this stream as an octet sequence (length, then bytes) to stream. */
    public abstract void writeOctetSequenceTo(org.omg.CORBA.portable.OutputStream stream);
}
