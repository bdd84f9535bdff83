package com.ibm.jsse;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input of an SSL socket: the engine's application data, the handshake done
 * first if it is not yet.
 */
final class SocketInputStream extends InputStream {
    private final SSLSocketImpl socket;

    SocketInputStream(SSLSocketImpl socket) {
        this.socket = socket;
    }

    private InputStream stream() throws IOException {
        socket.initConnection();
        return socket.delegate.getInputStream();
    }

    public int read() throws IOException {
        return stream().read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return stream().read(b, off, len);
    }

    public int available() throws IOException {
        return stream().available();
    }

    public void close() throws IOException {
        socket.close();
    }
}
