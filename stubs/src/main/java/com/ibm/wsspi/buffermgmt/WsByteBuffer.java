/*
 * Stand-in for the application server's buffer manager (com.ibm.wsspi.buffermgmt), a host that
 * cannot be had: a pooled byte buffer with the operations of java.nio.ByteBuffer. Only the members
 * the ORB calls.
 */
package com.ibm.wsspi.buffermgmt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public interface WsByteBuffer {
    byte get();
    byte get(int index);
    WsByteBuffer get(byte[] dst);
    WsByteBuffer get(byte[] dst, int offset, int length);
    short getShort();
    short getShort(int index);
    int getInt();
    int getInt(int index);
    long getLong();
    long getLong(int index);
    float getFloat();
    double getDouble();
    char getChar();

    WsByteBuffer put(byte b);
    WsByteBuffer put(int index, byte b);
    WsByteBuffer put(byte[] src, int offset, int length);
    WsByteBuffer putShort(short s);
    WsByteBuffer putInt(int i);
    WsByteBuffer putInt(int index, int i);
    WsByteBuffer putLong(long l);

    int position();
    WsByteBuffer position(int p);
    int limit();
    WsByteBuffer limit(int l);
    int capacity();
    int remaining();
    boolean hasRemaining();
    WsByteBuffer flip();
    WsByteBuffer rewind();
    WsByteBuffer reset();
    ByteOrder order();
    WsByteBuffer order(ByteOrder bo);
    WsByteBuffer duplicate();
    WsByteBuffer slice();
    WsByteBuffer asReadOnlyBuffer();
    boolean isReadOnly();
    boolean isDirect();
    boolean hasArray();
    byte[] array();
    int arrayOffset();
    ByteBuffer getWrappedByteBuffer();
    void release();
}
