/*
 * Stand-in for the application server's buffer manager (com.ibm.wsspi.buffermgmt), a host that
 * cannot be had: helpers over arrays of buffers. A buffer's data is what lies between its position
 * and its limit; none of the helpers moves a buffer's position.
 */
package com.ibm.wsspi.buffermgmt;

public class WsByteBufferUtils {
    private WsByteBufferUtils() {
    }

    /** The remaining bytes of all buffers, in order; null for null. */
    public static byte[] asByteArray(WsByteBuffer[] buffers) {
        if (buffers == null) return null;
        byte[] out = new byte[lengthOf(buffers)];
        int off = 0;
        for (int i = 0; i < buffers.length; i++) {
            if (buffers[i] == null) continue;
            int n = buffers[i].remaining();
            buffers[i].duplicate().get(out, off, n);
            off += n;
        }
        return out;
    }

    /** The bytes from absolute index start (inclusive) to end (exclusive). */
    public static byte[] asByteArray(WsByteBuffer buffer, int start, int end) {
        if (buffer == null) return null;
        byte[] out = new byte[end - start];
        for (int i = start; i < end; i++)
            out[i - start] = buffer.get(i);
        return out;
    }

    public static int lengthOf(WsByteBuffer[] buffers) {
        int len = 0;
        if (buffers != null)
            for (int i = 0; i < buffers.length; i++)
                if (buffers[i] != null) len += buffers[i].remaining();
        return len;
    }

    public static WsByteBuffer[] expandBufferArray(WsByteBuffer[] buffers, WsByteBuffer buffer) {
        return expandBufferArray(buffers, new WsByteBuffer[] { buffer });
    }

    public static WsByteBuffer[] expandBufferArray(WsByteBuffer[] buffers, WsByteBuffer[] more) {
        if (buffers == null) return more;
        if (more == null) return buffers;
        WsByteBuffer[] out = new WsByteBuffer[buffers.length + more.length];
        System.arraycopy(buffers, 0, out, 0, buffers.length);
        System.arraycopy(more, 0, out, buffers.length, more.length);
        return out;
    }

    public static void flip(WsByteBuffer[] buffers) {
        if (buffers != null)
            for (int i = 0; i < buffers.length; i++)
                if (buffers[i] != null) buffers[i].flip();
    }

    public static void releaseBufferArray(WsByteBuffer[] buffers) {
        if (buffers != null)
            for (int i = 0; i < buffers.length; i++)
                if (buffers[i] != null) buffers[i].release();
    }
}
