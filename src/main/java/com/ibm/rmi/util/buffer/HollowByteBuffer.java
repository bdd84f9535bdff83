/*
 * Discards every byte written while reporting unlimited space and no content, so a writer whose
 * sending failed can go on writing without checks. It holds no state: nothing is stored, and every
 * position it hands out points at offset zero.
 */
package com.ibm.rmi.util.buffer;

import java.io.OutputStream;

/**
 * A buffer that takes any amount of data and keeps none of it. A stream whose sending has failed
 * writes the rest of its data here.
 */
public final class HollowByteBuffer extends ByteBuffer {
    /**
     * Shared instance; the private constructor keeps it the only one.
     */
    public static final HollowByteBuffer INSTANCE = new HollowByteBuffer();

    private HollowByteBuffer() {
    }

    public int getAvailableSpace() {
        return Integer.MAX_VALUE;
    }

    public Position getWritePosition() {
        // A fresh position at offset 0 that is never registered, so nothing invalidates it; writes
        // through it are ignored anyway.
        return new Position(this, 0, false);
    }

    public int getWriteOffset() {
        return 0;
    }

    public int getSize() {
        return 0;
    }

    public void reset() {
    }

    public int read() {
        return -1;
    }

    public int read(byte[] b, int off, int len) {
        // The arguments are still checked, so bad offsets fail as they would on a storing buffer;
        // the result is 0, not -1.
        checkParams(b, off, len);
        return 0;
    }

    public void write(byte b) {
    }

    public void write(byte[] b, int off, int len) {
        checkParams(b, off, len);
    }

    public void write(byte b, Position posn, int where) {
    }

    public void write(byte[] b, int off, int len, Position posn, int where) {
        checkParams(b, off, len);
    }

    public void flushTo(OutputStream out) {
    }

    public void flushTo(org.omg.CORBA.portable.OutputStream out) {
        // A zero length, that is an empty octet sequence, in the same length-then-octets form
        // SimpleByteBuffer writes.
        if (out != null)
            out.write_long(0);
    }

    public byte[] toByteArray() {
        return ZERO_BYTE_ARRAY;
    }

    public byte[] toByteArrayFrom(Position posn) {
        return ZERO_BYTE_ARRAY;
    }
}
