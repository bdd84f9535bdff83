/*
 * Stand-in for the application server's buffer manager (com.ibm.wsspi.buffermgmt), a host that
 * cannot be had: the factory of pooled buffers. Only the members the ORB calls.
 */
package com.ibm.wsspi.buffermgmt;

public interface WsByteBufferPoolManager {
    WsByteBuffer allocate(int size);

    WsByteBuffer allocateDirect(int size);

    WsByteBuffer wrap(byte[] data);

    WsByteBuffer wrap(byte[] data, int offset, int length);
}
