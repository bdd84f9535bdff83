/*
 * Keeps written bytes in one array between head and tail. Reads and flushes advance head; writes
 * advance tail and throw once the array is full, since it never grows. Offsets handed out add
 * base, so they keep counting after the array restarts at index 0. Consuming data invalidates the
 * positions before the new head, and emptying the buffer invalidates them all.
 */
package com.ibm.rmi.util.buffer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A byte buffer of one fixed-size array, used when a stream is sent in fragments: once it is
 * full, the writer completes the fragment and flushes it.
 */
public final class SimpleByteBuffer extends ByteBuffer {
    private final byte[] data;
    /**
     * Index of the next byte to read; 0 <= head <= tail <= data.length.
     */
    private int head;
    private int tail;
    /** The offset of data[0] in the data written since the last reset. */
    private int base;

    public SimpleByteBuffer(int size) {
        // A requested size below 16, such as 4, still gives a 16-byte array.
        data = new byte[Math.max(size, 16)];
    }

    private final class SimplePosition extends Position {
        SimplePosition(int offset) {
            super(SimpleByteBuffer.this, offset, false);
            // Registering the position lets invalidatePositions and invalidateAllPositions reach
            // it later.
            addPosition(this);
        }
    }

    private void compactIfEmpty() {
        if (head == tail) {
            // Once every byte is consumed the array restarts at index 0, and base grows by the old
            // tail: base 0 with tail 40 fully read gives base 40 and head = tail = 0. No position
            // has data left, so all are invalidated.
            base += tail;
            head = tail = 0;
            invalidateAllPositions();
        }
    }

    public synchronized int getAvailableSpace() {
        return data.length - tail;
    }

    public synchronized Position getWritePosition() {
        // The newest position is reused when it already marks the write offset, so repeated calls
        // with no write in between return one object.
        Position p = getLastPosition();
        if (p != null && p.equals(this, base + tail))
            return p;
        return new SimplePosition(base + tail);
    }

    public synchronized int getWriteOffset() {
        return base + tail;
    }

    public synchronized int getSize() {
        return tail - head;
    }

    public synchronized void reset() {
        base = 0;
        head = tail = 0;
        invalidateAllPositions();
    }

    public synchronized int read() {
        if (head == tail)
            return -1;
        int c = data[head++] & 0xFF;
        // Positions before the new read point have lost their data.
        invalidatePositions(base + head);
        compactIfEmpty();
        return c;
    }

    public synchronized int read(byte[] b, int off, int len) {
        checkParams(b, off, len);
        // At most the bytes held are copied: with 3 held and len 10, 3 are returned. An empty
        // buffer gives 0, not -1.
        len = Math.min(len, tail - head);
        System.arraycopy(data, head, b, off, len);
        head += len;
        invalidatePositions(base + head);
        compactIfEmpty();
        return len;
    }

    public synchronized void write(byte b) {
        if (tail == data.length)
            throw new IndexOutOfBoundsException("buffer of " + data.length + " bytes is full");
        data[tail++] = b;
    }

    public synchronized void write(byte[] b, int off, int len) {
        checkParams(b, off, len);
        // A write that does not fit whole throws and copies nothing.
        if (len > data.length - tail)
            throw new IndexOutOfBoundsException("buffer of " + data.length + " bytes is full");
        System.arraycopy(b, off, data, tail, len);
        tail += len;
    }

    public synchronized void write(byte b, Position posn, int where) {
        // A null position means a plain append at the tail.
        if (posn == null) {
            write(b);
            return;
        }
        posn.checkValidity();
        // at is an absolute offset, and subtracting base gives the array index: base 40, position
        // 42 and where 3 give at 45 and index 5. It must lie before base + tail, so only written
        // bytes are rewritten.
        int at = posn.getOffset() + where;
        checkUpdateByteParams(at, base + tail);
        data[at - base] = b;
    }

    public synchronized void write(byte[] b, int off, int len, Position posn, int where) {
        if (posn == null) {
            write(b, off, len);
            return;
        }
        posn.checkValidity();
        int at = posn.getOffset() + where;
        checkUpdateParams(b, off, len, at, base + tail);
        System.arraycopy(b, off, data, at - base, len);
    }

    public synchronized void flushTo(OutputStream out) throws IOException {
        if (out == null || head == tail)
            return;
        // Locking the stream keeps other writers that also lock it from interleaving their bytes
        // with these.
        synchronized (out) {
            while (head < tail) {
                try {
                    out.write(data, head, tail - head);
                    head = tail;
                } catch (InterruptedIOException e) {
                    // After an interrupted write, head moves past the bytes already sent and the
                    // loop retries only the rest, so no byte is sent twice.
                    head += e.bytesTransferred;
                }
            }
        }
        invalidatePositions(base + head);
        compactIfEmpty();
    }

    public synchronized void flushTo(org.omg.CORBA.portable.OutputStream out) {
        if (out == null)
            return;
        int n = tail - head;
        // The count goes first as a CDR long, then the bytes as octets.
        out.write_long(n);
        out.write_octet_array(data, head, n);
        head = tail;
        invalidatePositions(base + head);
        compactIfEmpty();
    }

    public synchronized byte[] toByteArray() {
        int n = tail - head;
        if (n == 0)
            return ZERO_BYTE_ARRAY;
        byte[] b = allocByteArray(n);
        System.arraycopy(data, head, b, 0, n);
        return b;
    }

    public synchronized byte[] toByteArrayFrom(Position posn) {
        if (posn == null || !posn.isValid(this))
            return ZERO_BYTE_ARRAY;
        int from = posn.getOffset() - base;
        // from is an array index; from >= tail means nothing was written after the position.
        if (from >= tail)
            return ZERO_BYTE_ARRAY;
        byte[] b = allocByteArray(tail - from);
        System.arraycopy(data, from, b, 0, b.length);
        return b;
    }

    public synchronized String toString() {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // Each row shows up to 16 bytes in hex and then as text. A short last row is padded so its
        // text lines up: 20 bytes give a row of 16, then a row of 4 with 12 padding.
        for (int off = head; off < tail; off += 16) {
            int len = Math.min(16, tail - off);
            writeHexString(pw, data, off, len, 16 - len);
            pw.println(new String(data, off, len));
        }
        pw.flush();
        return sw.toString();
    }
}
