package com.ibm.jtc.orb.nio;

import com.ibm.CORBA.nio.Source;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import org.omg.CORBA.ORB;

/**
 * Reads the buffers a source hands out: the first ones at construction, the next ones whenever
 * those read so far are used up.
 */
public class CDRReadHandler extends SimpleBufferHandler {
    private final Source source;

    public CDRReadHandler(ORB orb, Source source) {
        super(orb, null, source.getNextBuffers());
        this.source = source;
    }

    public WsByteBuffer getNextBuffer(int len) {
        WsByteBuffer b = super.getNextBuffer(len);
        while (b == null) {
            WsByteBuffer[] more = source.getNextBuffers();
            if (more == null)
                return null;
            addNextBuffers(more);
            b = super.getNextBuffer(len);
        }
        return b;
    }
}
