package com.ibm.CORBA.nio;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;

/** Where a channel-framework output stream gets its buffers and hands full ones. */
public interface Sink {
    WsByteBuffer getBuffer(int size);

    void flush(WsByteBuffer[] buffers);
}
