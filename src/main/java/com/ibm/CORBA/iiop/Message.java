/*
 * Describes a GIOP message: its type, request id, size, fragment flag, byte order and protocol
 * version, with reading and writing through CORBA portable streams.
 */
package com.ibm.CORBA.iiop;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public interface Message
{
    /**
     * Fixed length in bytes of the GIOP message header that starts every message.
     */
    public static final int GIOPMessageHeaderLength = 12;
    /**
     * Message type codes, zero through seven, as carried in the message type field of the GIOP
     * header.
     */
    public static final int GIOPRequest = 0x00000000;
    public static final int GIOPReply = 0x00000001;
    public static final int GIOPCancelRequest = 0x00000002;
    public static final int GIOPLocateRequest = 0x00000003;
    public static final int GIOPLocateReply = 0x00000004;
    public static final int GIOPCloseConnection = 0x00000005;
    public static final int GIOPMessageError = 0x00000006;
    public static final int GIOPFragment = 0x00000007;

    public abstract boolean preGIOP12();

    public abstract int getRequestId();

    public abstract void setRequestId(int id);

    public abstract int getType();

    public abstract void setType(int type, byte[] buffer);

    public abstract int getSize();

    public abstract boolean isFragmentToFollow();

    public abstract void setFragmentToFollow(byte[] buffer, boolean fragmentToFollow);

    public abstract boolean isLittleEndian();

    public abstract byte getGIOPMajor();

    public abstract byte getGIOPMinor();

    public abstract void setSize(byte[] buffer, int size);

    public abstract void write(OutputStream out) throws SystemException;

    public abstract void read(InputStream in) throws SystemException;
}
