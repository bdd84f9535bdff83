package com.ibm.jtc.orb.nio;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;

/** Helpers over buffer handlers. */
public final class BufferHandlerHelper {
    private BufferHandlerHelper() {
    }

    /** Moves the handler's position on by n bytes, across buffers as needed. */
    public static void skip(BufferHandler handler, int n) {
        while (n > 0) {
            WsByteBuffer b = handler.getBuffer();
            int left = b.remaining();
            if (left == 0) {
                b = handler.getNextBuffer(1);
                left = b.remaining();
                if (left == 0)
                    throw new org.omg.CORBA.MARSHAL("no data left to skip " + n + " bytes");
            }
            int step = Math.min(left, n);
            b.position(b.position() + step);
            n -= step;
        }
    }
}
