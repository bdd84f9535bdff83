package com.ibm.jtc.orb.nio;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;

/** Helpers over buffer handlers. */
public final class BufferHandlerHelper {
    private BufferHandlerHelper() {
    }

    /**
     * Moves the handler's position on by up to n bytes, across buffers as needed, and returns the
     * bytes skipped: fewer than n when the handler's buffers run out.
     */
    public static int skip(BufferHandler handler, int n) {
        int skipped = 0;
        WsByteBuffer b = handler.getBuffer();
        while (skipped < n && b != null) {
            if (b.remaining() == 0) {
                b = handler.getNextBuffer(n - skipped);
                continue;
            }
            int step = Math.min(b.remaining(), n - skipped);
            b.position(b.position() + step);
            skipped += step;
        }
        return skipped;
    }
}
