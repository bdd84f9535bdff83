package com.ibm.jtc.orb.nio;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import java.io.IOException;
import java.io.OutputStream;

/** The buffers a channel-framework output stream writes to. */
public interface WriteBufferHandler extends BufferHandler {
    void addNextBuffer(WsByteBuffer buffer);

    /** The bytes that fit in the current buffer. */
    int available();

    /** Hands the written buffers on to the sink and starts on new ones. */
    void flush() throws IOException;

    void flushTo(OutputStream out) throws IOException;

    /** Writes the bytes written as octets to a CORBA output stream. */
    void flushTo(org.omg.CORBA.portable.OutputStream out);

    WsByteBuffer[] getFlippedReadOnlyBuffers();
}
