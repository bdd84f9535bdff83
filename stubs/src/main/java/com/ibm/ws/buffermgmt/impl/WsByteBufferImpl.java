/*
 * Stand-in for the application server's buffer manager implementation (com.ibm.ws.buffermgmt.impl),
 * a host that cannot be had: a WsByteBuffer over a java.nio.ByteBuffer.
 */
package com.ibm.ws.buffermgmt.impl;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WsByteBufferImpl implements WsByteBuffer {
    private final ByteBuffer buf;
    private boolean released;

    public WsByteBufferImpl(ByteBuffer buf) {
        this.buf = buf;
    }

    public byte get() {
        return buf.get();
    }

    public byte get(int index) {
        return buf.get(index);
    }

    public WsByteBuffer get(byte[] dst) {
        buf.get(dst);
        return this;
    }

    public WsByteBuffer get(byte[] dst, int offset, int length) {
        buf.get(dst, offset, length);
        return this;
    }

    public short getShort() {
        return buf.getShort();
    }

    public short getShort(int index) {
        return buf.getShort(index);
    }

    public int getInt() {
        return buf.getInt();
    }

    public int getInt(int index) {
        return buf.getInt(index);
    }

    public long getLong() {
        return buf.getLong();
    }

    public long getLong(int index) {
        return buf.getLong(index);
    }

    public float getFloat() {
        return buf.getFloat();
    }

    public double getDouble() {
        return buf.getDouble();
    }

    public char getChar() {
        return buf.getChar();
    }

    public WsByteBuffer put(byte b) {
        buf.put(b);
        return this;
    }

    public WsByteBuffer put(int index, byte b) {
        buf.put(index, b);
        return this;
    }

    public WsByteBuffer put(byte[] src, int offset, int length) {
        buf.put(src, offset, length);
        return this;
    }

    public WsByteBuffer putShort(short s) {
        buf.putShort(s);
        return this;
    }

    public WsByteBuffer putInt(int i) {
        buf.putInt(i);
        return this;
    }

    public WsByteBuffer putInt(int index, int i) {
        buf.putInt(index, i);
        return this;
    }

    public WsByteBuffer putLong(long l) {
        buf.putLong(l);
        return this;
    }

    public int position() {
        return buf.position();
    }

    public WsByteBuffer position(int p) {
        buf.position(p);
        return this;
    }

    public int limit() {
        return buf.limit();
    }

    public WsByteBuffer limit(int l) {
        buf.limit(l);
        return this;
    }

    public int capacity() {
        return buf.capacity();
    }

    public int remaining() {
        return buf.remaining();
    }

    public boolean hasRemaining() {
        return buf.hasRemaining();
    }

    public WsByteBuffer flip() {
        buf.flip();
        return this;
    }

    public WsByteBuffer rewind() {
        buf.rewind();
        return this;
    }

    public WsByteBuffer reset() {
        buf.reset();
        return this;
    }

    public ByteOrder order() {
        return buf.order();
    }

    public WsByteBuffer order(ByteOrder bo) {
        buf.order(bo);
        return this;
    }

    public WsByteBuffer duplicate() {
        return new WsByteBufferImpl(buf.duplicate().order(buf.order()));
    }

    public WsByteBuffer slice() {
        return new WsByteBufferImpl(buf.slice().order(buf.order()));
    }

    public WsByteBuffer asReadOnlyBuffer() {
        return new WsByteBufferImpl(buf.asReadOnlyBuffer().order(buf.order()));
    }

    public boolean isReadOnly() {
        return buf.isReadOnly();
    }

    public boolean isDirect() {
        return buf.isDirect();
    }

    public boolean hasArray() {
        return buf.hasArray();
    }

    public byte[] array() {
        return buf.array();
    }

    public int arrayOffset() {
        return buf.arrayOffset();
    }

    public ByteBuffer getWrappedByteBuffer() {
        return buf;
    }

    /**
     * In this stub release only sets the flag that toString shows, and the wrapped ByteBuffer
     * stays readable and writable; the server's buffer manager instead gives a released buffer
     * back to its pool.
     */
    public void release() {
        released = true;
    }

    public String toString() {
        return "WsByteBuffer[" + buf + (released ? ", released]" : "]");
    }
}
