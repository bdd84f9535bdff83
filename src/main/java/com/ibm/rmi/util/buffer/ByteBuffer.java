package com.ibm.rmi.util.buffer;

import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.IIOPOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * A growable buffer of bytes that the CDR writer fills: bytes are written at the tail, read or
 * flushed from the head, and earlier places can be rewritten through a <code>Position</code>
 * taken when they were written. Offsets count from the start of the data ever written since the
 * last reset.
 */
public abstract class ByteBuffer {
    public static final byte[] ZERO_BYTE_ARRAY = new byte[0];

    /** The positions handed out and still valid, oldest first. */
    private final ArrayList positions = new ArrayList();

    /** A place in a buffer's data, valid until the data before it is consumed or reset. */
    public static class Position {
        private ByteBuffer buffer;
        private final int offset;
        private boolean invalid;

        protected Position(ByteBuffer buffer, int offset, boolean invalid) {
            this.buffer = buffer;
            this.offset = offset;
            this.invalid = invalid;
        }

        public int getOffset() {
            return offset;
        }

        public boolean isValid(ByteBuffer b) {
            return !invalid && buffer == b;
        }

        /** True when this is a valid position of the buffer at the offset. */
        public boolean equals(ByteBuffer b, int off) {
            return isValid(b) && offset == off;
        }

        protected void checkValidity() {
            if (invalid)
                throw new IllegalStateException("position " + offset + " is no longer valid");
        }

        void invalidate() {
            invalid = true;
            buffer = null;
        }
    }

    // ---------------------------------------------------------------- the buffer's operations

    /** Bytes that can still be written without growing (Integer.MAX_VALUE if it grows). */
    public abstract int getAvailableSpace();

    public abstract Position getWritePosition();

    /** The offset the next byte will be written at. */
    public abstract int getWriteOffset();

    /** The bytes held (written and not yet read or flushed). */
    public abstract int getSize();

    public abstract void reset();

    public abstract int read();

    public abstract int read(byte[] b, int off, int len);

    public abstract void write(byte b);

    public abstract void write(byte[] b, int off, int len);

    /** Rewrites a byte at <code>where</code> bytes after the position. */
    public abstract void write(byte b, Position posn, int where);

    public abstract void write(byte[] b, int off, int len, Position posn, int where);

    /** Writes the bytes held to the stream and empties the buffer. */
    public abstract void flushTo(OutputStream out) throws IOException;

    /** Writes the bytes held as an octet sequence and empties the buffer. */
    public abstract void flushTo(org.omg.CORBA.portable.OutputStream out);

    public abstract byte[] toByteArray();

    public abstract byte[] toByteArrayFrom(Position posn);

    /**
     * Flushes to a connection's socket while the socket-write watchdog watches the connection: a
     * write still blocked when the watchdog has looked twice fails with
     * <code>SocketWriteTimeOutException</code>.
     */
    public void flushTo(OutputStream out, Connection conn) throws IOException {
        conn.stuckInWriteBlock = false;
        conn.inWriteBlock = true;
        try {
            flushTo(out);
        } catch (IOException e) {
            if (conn.writeTimeoutOccured) {
                IOException t = new IIOPOutputStream.SocketWriteTimeOutException("socket write timed out: " + e);
                t.initCause(e);
                throw t;
            }
            throw e;
        } finally {
            conn.inWriteBlock = false;
            conn.stuckInWriteBlock = false;
        }
        if (conn.writeTimeoutOccured)
            throw new IIOPOutputStream.SocketWriteTimeOutException("socket write timed out");
    }

    // ---------------------------------------------------------------- helpers of the subclasses

    protected byte[] allocByteArray(int size) {
        return size == 0 ? ZERO_BYTE_ARRAY : new byte[size];
    }

    protected void releaseByteArray(byte[] b) {
        // arrays are left to the garbage collector
    }

    protected static void checkParams(byte[] b, int off, int len) {
        if (b == null)
            throw new NullPointerException();
        if (off < 0 || len < 0 || off + len > b.length)
            throw new IndexOutOfBoundsException("off=" + off + " len=" + len + " length=" + b.length);
    }

    /** Checks that a byte rewritten at the offset lies in the data written so far. */
    protected static void checkUpdateByteParams(int offset, int tailOffset) {
        if (offset < 0 || offset >= tailOffset)
            throw new IndexOutOfBoundsException("rewrite at " + offset + ", data ends at " + tailOffset);
    }

    protected static void checkUpdateParams(byte[] b, int off, int len, int offset, int tailOffset) {
        checkParams(b, off, len);
        if (offset < 0 || offset + len > tailOffset)
            throw new IndexOutOfBoundsException("rewrite of " + len + " at " + offset + ", data ends at "
                                                + tailOffset);
    }

    protected synchronized void addPosition(Position p) {
        positions.add(p);
    }

    protected synchronized Position getLastPosition() {
        return positions.isEmpty() ? null : (Position) positions.get(positions.size() - 1);
    }

    /** Invalidates the positions before the offset (their data was consumed). */
    protected synchronized void invalidatePositions(int offset) {
        for (int i = positions.size() - 1; i >= 0; i--) {
            Position p = (Position) positions.get(i);
            if (p.getOffset() < offset) {
                p.invalidate();
                positions.remove(i);
            }
        }
    }

    protected synchronized void invalidateAllPositions() {
        for (int i = 0; i < positions.size(); i++)
            ((Position) positions.get(i)).invalidate();
        positions.clear();
    }

    /** Prints the bytes as hex pairs, then spaces for the padding bytes missing from a row. */
    protected static void writeHexString(PrintWriter pw, byte[] data, int off, int len, int padding) {
        for (int i = 0; i < len; i++) {
            int v = data[off + i] & 0xFF;
            pw.print(Character.forDigit(v >> 4, 16));
            pw.print(Character.forDigit(v & 0xF, 16));
            if (i % 4 == 3)
                pw.print(' ');
        }
        for (int i = 0; i < padding; i++) {
            pw.print("  ");
            if ((len + i) % 4 == 3)
                pw.print(' ');
        }
        pw.print("    ");
    }
}
