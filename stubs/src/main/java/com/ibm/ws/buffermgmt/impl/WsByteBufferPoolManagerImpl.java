/*
 * Stand-in for the application server's buffer manager implementation (com.ibm.ws.buffermgmt.impl),
 * a host that cannot be had: hands out buffers over java.nio.ByteBuffer without pooling.
 */
package com.ibm.ws.buffermgmt.impl;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferPoolManager;
import java.nio.ByteBuffer;

public class WsByteBufferPoolManagerImpl implements WsByteBufferPoolManager {
    private static final WsByteBufferPoolManagerImpl ref = new WsByteBufferPoolManagerImpl();

    public static WsByteBufferPoolManager getRef() {
        return ref;
    }

    public WsByteBuffer allocate(int size) {
        return new WsByteBufferImpl(ByteBuffer.allocate(size));
    }

    public WsByteBuffer allocateDirect(int size) {
        return new WsByteBufferImpl(ByteBuffer.allocateDirect(size));
    }

    public WsByteBuffer wrap(byte[] data) {
        return new WsByteBufferImpl(ByteBuffer.wrap(data));
    }

    public WsByteBuffer wrap(byte[] data, int offset, int length) {
        return new WsByteBufferImpl(ByteBuffer.wrap(data, offset, length));
    }
}
