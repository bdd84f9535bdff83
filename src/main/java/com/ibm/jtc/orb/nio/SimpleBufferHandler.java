package com.ibm.jtc.orb.nio;

import com.ibm.rmi.iiop.Connection;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.nio.ByteOrder;

import org.omg.CORBA.ORB;

/**
 * Reads through a fixed array of buffers, one after the other. A buffer's data starts at the
 * position it had when it was handed in (its origin); the stream position counts the bytes read
 * from the origins of all buffers before the current one and of the current one.
 */
public class SimpleBufferHandler implements BufferHandler {
    private static final WsByteBuffer[] NONE = new WsByteBuffer[0];

    private final ORB orb;
    private final Connection connection;
    private WsByteBuffer[] buffers = NONE;
    private int[] origins = new int[0];
    private int index;
    private ByteOrder order;

    public SimpleBufferHandler(ORB orb, Connection connection) {
        this(orb, connection, null);
    }

    public SimpleBufferHandler(ORB orb, Connection connection, WsByteBuffer[] buffers) {
        this.orb = orb;
        this.connection = connection;
        setBuffers(buffers);
    }

    public ORB getORB() {
        return orb;
    }

    public Connection getConnection() {
        return connection;
    }

    /** Starts reading the buffers from their present positions. */
    public void setBuffers(WsByteBuffer[] newBuffers) {
        buffers = NONE;
        origins = new int[0];
        index = 0;
        addNextBuffers(newBuffers);
    }

    public WsByteBuffer getBuffer() {
        return buffers.length == 0 ? null : buffers[index];
    }

    public WsByteBuffer[] getBuffers() {
        return buffers;
    }

    /** Copies of the buffers over their data, from their origins. */
    public WsByteBuffer[] getFlippedBuffers() {
        WsByteBuffer[] out = new WsByteBuffer[buffers.length];
        for (int i = 0; i < buffers.length; i++) {
            out[i] = buffers[i].duplicate();
            out[i].position(origins[i]);
        }
        return out;
    }

    public WsByteBuffer getNextBuffer(int len) {
        if (buffers.length == 0)
            return null;
        if (buffers[index].hasRemaining())
            return buffers[index];
        for (int i = index + 1; i < buffers.length; i++) {
            index = i;
            if (buffers[i].hasRemaining())
                return buffers[i];
        }
        return null;
    }

    /** Adds buffers after the present ones; reading goes on in them once the current one is read. */
    public void addNextBuffers(WsByteBuffer[] more) {
        if (more == null || more.length == 0)
            return;
        int first = buffers.length;
        WsByteBuffer[] b = new WsByteBuffer[first + more.length];
        int[] o = new int[b.length];
        System.arraycopy(buffers, 0, b, 0, first);
        System.arraycopy(origins, 0, o, 0, first);
        for (int i = 0; i < more.length; i++) {
            b[first + i] = more[i];
            o[first + i] = more[i].position();
            if (order != null)
                more[i].order(order);
        }
        buffers = b;
        origins = o;
        if (first == 0 || !buffers[index].hasRemaining())
            getNextBuffer(1);
    }

    public int getSize() {
        int size = 0;
        for (int i = 0; i < buffers.length; i++)
            size += buffers[i].limit() - origins[i];
        return size;
    }

    public int getStreamPosition() {
        int pos = 0;
        for (int i = 0; i < index; i++)
            pos += buffers[i].limit() - origins[i];
        if (buffers.length > 0)
            pos += buffers[index].position() - origins[index];
        return pos;
    }

    public void mark(BufferMarker marker) {
        marker.set(index, buffers.length == 0 ? 0 : buffers[index].position(), getStreamPosition());
    }

    /** Goes back to the marked place; the buffers after it are to be read again from their origins. */
    public void reset(BufferMarker marker) {
        index = marker.getArrayIndex();
        if (buffers.length == 0)
            return;
        buffers[index].position(marker.getBufferIndex());
        for (int i = index + 1; i < buffers.length; i++)
            buffers[i].position(origins[i]);
    }

    public void setByteOrder(ByteOrder order) {
        this.order = order;
        for (int i = 0; i < buffers.length; i++)
            buffers[i].order(order);
    }

    public void releaseBuffer() {
        WsByteBufferUtils.releaseBufferArray(buffers);
        buffers = NONE;
        origins = new int[0];
        index = 0;
    }

    public String toString() {
        return getClass().getName() + "[" + getStreamPosition() + " of " + getSize() + " in " + buffers.length
               + " buffers]";
    }
}
