package com.ibm.CORBA.channel.giop;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.tcp.channel.TCPReadCompletedCallback;
import com.ibm.wsspi.tcp.channel.TCPReadRequestContext;

import java.io.InputStream;

/**
 * The read side of a GIOP connection. It is handed to the ORB connection as its input stream and
 * to the TCP channel as its read callback; the reads themselves are driven by the subclass, which
 * gathers whole GIOP messages and passes them on. Reading bytes or buffers from it directly is not
 * supported, as writing directly to the write side is not.
 */
public abstract class GIOPReadContext extends InputStream implements TCPReadRequestContext, TCPReadCompletedCallback {

    public int read() {
        throw new UnsupportedOperationException("read should not be called directly");
    }

    public long read(long numBytes, int timeout) {
        throw new UnsupportedOperationException("read should not be called directly");
    }

    public WsByteBuffer[] read(long numBytes, TCPReadCompletedCallback callback, boolean forceQueue, int timeout) {
        throw new UnsupportedOperationException("read should not be called directly");
    }

    public WsByteBuffer[] getBuffers() {
        throw new UnsupportedOperationException("getBuffers should not be called directly");
    }

    public void setBuffers(WsByteBuffer[] buffers) {
        throw new UnsupportedOperationException("setBuffers should not be called directly");
    }

    public WsByteBuffer getBuffer() {
        throw new UnsupportedOperationException("getBuffer should not be called directly");
    }

    public void setJITAllocateSize(int size) {
        throw new UnsupportedOperationException("setJITAllocateSize should not be called directly");
    }
}
