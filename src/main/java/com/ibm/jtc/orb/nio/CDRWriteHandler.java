/*
 * Hands out writable buffers taken from a sink and tracks how many bytes have been written through
 * them. Buffers sit in an array with the current one at index. getNextBuffer and addNextBuffer
 * append a new buffer after the current one, and mark and reset move back within the array. flush
 * passes copies of the written data to the sink, adds their size to flushed and starts again with
 * a fresh buffer. A byte order once set is applied to each buffer added later.
 */
package com.ibm.jtc.orb.nio;

import com.ibm.CORBA.nio.Sink;
import com.ibm.rmi.iiop.Connection;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

import org.omg.CORBA.ORB;

/**
 * The buffers a CDR output handler writes to, taken from a sink one at a time. Every buffer is
 * written from its start; the stream position counts the bytes written, including those already
 * flushed to the sink.
 */
public class CDRWriteHandler implements WriteBufferHandler {
    private static final WsByteBuffer[] NONE = new WsByteBuffer[0];

    private final ORB orb;
    private final Sink sink;
    private final int bufferSize;
    private WsByteBuffer[] buffers = NONE;
    private int index;
    /**
     * Bytes already passed to the sink by flush; added to getSize so stream positions keep
     * counting across flushes, e.g. 4096 flushed plus positions 100 and 20 gives 4216.
     */
    private int flushed;
    private ByteOrder order;

    public CDRWriteHandler(ORB orb, Sink sink, int bufferSize) {
        this.orb = orb;
        this.sink = sink;
        this.bufferSize = bufferSize;
        addNextBuffer(sink.getBuffer(bufferSize));
    }

    public ORB getORB() {
        return orb;
    }

    public Connection getConnection() {
        return null;
    }

    public WsByteBuffer getBuffer() {
        return buffers.length == 0 ? null : buffers[index];
    }

    public WsByteBuffer[] getBuffers() {
        return buffers;
    }

    /** Takes a new buffer of at least len bytes from the sink and writes on in it. */
    public WsByteBuffer getNextBuffer(int len) {
        if (buffers.length > 0 && buffers[index].remaining() >= len)
            return buffers[index];
        // Asks for max(len, bufferSize) so the request fits in one buffer: with bufferSize 1024,
        // len 16 takes 1024 and len 2000 takes 2000.
        addNextBuffer(sink.getBuffer(Math.max(len, bufferSize)));
        return buffers[index];
    }

    public void addNextBuffer(WsByteBuffer buffer) {
        // Keeps the buffers up to and including the current one and releases any after it (left
        // behind by reset); with three buffers and index 1 the result is the first two plus the
        // new one, at index 2.
        int kept = buffers.length == 0 ? 0 : index + 1;
        for (int i = kept; i < buffers.length; i++)
            buffers[i].release();
        WsByteBuffer[] b = new WsByteBuffer[kept + 1];
        System.arraycopy(buffers, 0, b, 0, kept);
        if (order != null)
            buffer.order(order);
        b[b.length - 1] = buffer;
        buffers = b;
        index = b.length - 1;
    }

    public void addNextBuffers(WsByteBuffer[] more) {
        for (int i = 0; more != null && i < more.length; i++)
            addNextBuffer(more[i]);
    }

    public int available() {
        return buffers.length == 0 ? 0 : buffers[index].remaining();
    }

    /** The bytes held (written and not yet flushed). */
    public int getSize() {
        int size = 0;
        for (int i = 0; i < buffers.length; i++)
            size += buffers[i].position();
        return size;
    }

    public int getStreamPosition() {
        return flushed + getSize();
    }

    public void mark(BufferMarker marker) {
        // Records the current buffer, its position and the stream position so reset can return
        // here.
        marker.set(index, buffers[index].position(), getStreamPosition());
    }

    /** Goes back to the marked place; what was written after it is dropped. */
    public void reset(BufferMarker marker) {
        index = marker.getArrayIndex();
        buffers[index].position(marker.getBufferIndex());
        // Later buffers stay in the array but count as empty, since getSize sums positions; the
        // next addNextBuffer releases them.
        for (int i = index + 1; i < buffers.length; i++)
            buffers[i].position(0);
    }

    public void setByteOrder(ByteOrder order) {
        this.order = order;
        for (int i = 0; i < buffers.length; i++)
            buffers[i].order(order);
    }

    /** Copies of the buffers over what was written, ready to be read. */
    public WsByteBuffer[] getFlippedBuffers() {
        WsByteBuffer[] out = new WsByteBuffer[buffers.length];
        for (int i = 0; i < buffers.length; i++)
            out[i] = buffers[i].duplicate().flip();
        return out;
    }

    public WsByteBuffer[] getFlippedReadOnlyBuffers() {
        WsByteBuffer[] out = getFlippedBuffers();
        for (int i = 0; i < out.length; i++)
            out[i] = out[i].asReadOnlyBuffer();
        return out;
    }

    public void flushTo(OutputStream out) throws IOException {
        byte[] bytes = WsByteBufferUtils.asByteArray(getFlippedBuffers());
        out.write(bytes, 0, bytes.length);
    }

    public void flushTo(org.omg.CORBA.portable.OutputStream out) {
        byte[] bytes = WsByteBufferUtils.asByteArray(getFlippedBuffers());
        out.write_octet_array(bytes, 0, bytes.length);
    }

    public void flush() throws IOException {
        // The copies are taken and the size is added to flushed before the array is cleared, since
        // both read the current buffers.
        WsByteBuffer[] written = getFlippedBuffers();
        flushed += getSize();
        buffers = NONE;
        index = 0;
        sink.flush(written);
        // A flush always leaves a fresh current buffer, so writing can go on at once.
        addNextBuffer(sink.getBuffer(bufferSize));
    }

    public void releaseBuffer() {
        WsByteBufferUtils.releaseBufferArray(buffers);
        // Afterwards getBuffer returns null and available returns 0 until a buffer is added.
        buffers = NONE;
        index = 0;
    }

    public String toString() {
        return getClass().getName() + "[" + getStreamPosition() + " bytes in " + buffers.length + " buffers]";
    }
}
