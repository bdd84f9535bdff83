package com.ibm.jtc.orb.nio;

/**
 * A remembered place in the buffers of a buffer handler: which buffer, where in it, and where in
 * the whole stream. Filled by <code>BufferHandler.mark</code>.
 */
public class BufferMarker {
    private int arrayIndex;
    private int bufferIndex;
    private int streamPosition;

    public int getArrayIndex() {
        return arrayIndex;
    }

    public int getBufferIndex() {
        return bufferIndex;
    }

    public int getStreamPosition() {
        return streamPosition;
    }

    public void set(int arrayIndex, int bufferIndex, int streamPosition) {
        this.arrayIndex = arrayIndex;
        this.bufferIndex = bufferIndex;
        this.streamPosition = streamPosition;
    }
}
