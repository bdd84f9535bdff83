package com.ibm.jtc.orb.nio;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import java.io.IOException;
import java.io.OutputStream;

/** The buffers a channel-framework output stream writes to. */
public interface WriteBufferHandler extends BufferHandler {
    void addNextBuffer(WsByteBuffer buffer);

    /** The bytes that fit in the current buffer. */
    int available();

    /** Hands the full buffers on to the sink. */
    void flush();

    void flushTo(OutputStream out) throws IOException;

    WsByteBuffer[] getFlippedReadOnlyBuffers();
}
