/*
 * Stand-in for the application server's buffer manager (com.ibm.wsspi.buffermgmt), a host that
 * cannot be had: a pooled byte buffer. Only the members the ORB calls.
 */
package com.ibm.wsspi.buffermgmt;

public interface WsByteBuffer {
    byte get(int index);

    int limit();

    int position();
}
