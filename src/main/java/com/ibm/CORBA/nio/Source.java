package com.ibm.CORBA.nio;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;

/** Where a channel-framework input stream gets the buffers it reads. */
public interface Source {
    /** The next buffers of the stream, or null when there are no more. */
    WsByteBuffer[] getNextBuffers();
}
