package com.ibm.rmi.channel.giop;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.TIMEOUT;

/**
 * GIOP header helpers shared by the channel code: the body size of a 12 byte GIOP header, the
 * names of the message types, and the error given when a fragment does not arrive in time.
 */
public class GIOPUtil {

    /** GIOP message type names, indexed by the type number. */
    private static final String[] TYPE_NAMES = { "Request", "Reply", "CancelRequest", "LocateRequest",
            "LocateReply", "CloseConnection", "MessageError", "Fragment" };

    /** Byte 6 of a header: the flags (GIOP 1.1 on) or the byte order (1.0); bit 0 is little-endian. */
    private static final int FLAGS = 6;

    /** Bytes 8 to 11 of a header: the size of the message body. */
    private static final int SIZE = 8;

    protected GIOPUtil() {
    }

    /** The body size in a GIOP header held in the first 12 bytes of the array. */
    public static int msgSize(byte[] header) {
        int b0 = header[SIZE] & 0xFF, b1 = header[SIZE + 1] & 0xFF, b2 = header[SIZE + 2] & 0xFF,
            b3 = header[SIZE + 3] & 0xFF;
        if ((header[FLAGS] & 0x01) != 0)
            return (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
        return (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
    }

    /** The body size in the GIOP header at the buffer's position; the position does not move. */
    public static int msgSize(WsByteBuffer buffer) {
        int p = buffer.position();
        byte[] header = new byte[SIZE + 4];
        for (int i = 0; i < header.length; i++)
            header[i] = buffer.get(p + i);
        return msgSize(header);
    }

    public static String messageTypeName(byte type) {
        return type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : "Unknown(" + type + ")";
    }

    /** The error for a fragment of the request that did not arrive within the fragment timeout. */
    public static TIMEOUT fragmentTimeoutException(int requestId, byte type) {
        return new TIMEOUT("Timed out waiting for the next fragment of " + messageTypeName(type) + " message "
                           + requestId, 1229125085, CompletionStatus.COMPLETED_MAYBE);
    }
}
