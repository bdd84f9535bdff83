/*
 * Encodes and decodes a GIOP CancelRequest message: write emits the common header through the
 * superclass and then the cancelled request id, while read takes only the id, not the header.
 */
package com.ibm.rmi.iiop;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;

/** The GIOP CancelRequest message: the header, then the id of the request cancelled. */
public class CancelRequestMessage extends Message {
    private static final long serialVersionUID = 1L;

    public CancelRequestMessage() {
    }

    public CancelRequestMessage(byte major, byte minor) {
        super(major, minor);
        // Fixes the message type so the header written by the superclass names this message as a
        // CancelRequest.
        setType(GIOPCancelRequest);
    }

    public CancelRequestMessage(byte major, byte minor, int requestId) {
        this(major, minor);
        this.requestId = requestId;
    }

    public void write(EncoderOutputStream out) throws SystemException {
        super.write(out);
        // The id follows the header as a four-byte CORBA long.
        out.write_long(requestId);
        setHeaderWritten(true);
    }

    public void read(InputStream in) throws SystemException {
        requestId = in.read_long();
    }
}
