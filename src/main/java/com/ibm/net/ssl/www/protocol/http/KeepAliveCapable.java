package com.ibm.net.ssl.www.protocol.http;

/**
 * A response stream that can read the rest of its response into memory, so
 * that its connection is free for the next request.
 */
public interface KeepAliveCapable {
    boolean bufferRemaining();
}
