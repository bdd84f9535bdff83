package com.ibm.jtc.orb.nio;

import com.ibm.ws.buffermgmt.impl.WsByteBufferPoolManagerImpl;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

/** Helpers over WsByteBuffers. */
public final class ByteBufferUtils {
    private ByteBufferUtils() {
    }

    /**
     * Wraps <code>length</code> bytes of the array from <code>offset</code> without copying; with
     * <code>slice</code> the buffer starts (position 0) at the offset.
     */
    public static WsByteBuffer fastWrap(byte[] data, int offset, int length, boolean slice) {
        WsByteBuffer b = WsByteBufferPoolManagerImpl.getRef().wrap(data, offset, length);
        return slice ? b.slice() : b;
    }

    /**
     * Copies the buffers: each copy has its own position and limit (duplicate); with
     * <code>deep</code> the bytes are copied as well.
     */
    public static WsByteBuffer[] clone(WsByteBuffer[] buffers, boolean deep) {
        if (buffers == null)
            return null;
        WsByteBuffer[] out = new WsByteBuffer[buffers.length];
        for (int i = 0; i < buffers.length; i++) {
            if (buffers[i] == null)
                continue;
            if (deep) {
                WsByteBuffer src = buffers[i].duplicate();
                src.rewind();
                byte[] b = new byte[src.limit()];
                src.get(b, 0, b.length);
                out[i] = WsByteBufferPoolManagerImpl.getRef().wrap(b);
                out[i].position(buffers[i].position());
                out[i].limit(buffers[i].limit());
            } else {
                out[i] = buffers[i].duplicate();
            }
        }
        return out;
    }

    /** The remaining bytes of the buffers in hex. */
    public static String bytesToHexString(WsByteBuffer[] buffers) {
        byte[] b = com.ibm.wsspi.buffermgmt.WsByteBufferUtils.asByteArray(buffers);
        if (b == null)
            return "null";
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            sb.append(Character.forDigit((b[i] >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b[i] & 0xF, 16));
        }
        return sb.toString();
    }
}
