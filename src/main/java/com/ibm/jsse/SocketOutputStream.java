package com.ibm.jsse;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output of an SSL socket: the engine's application data, the handshake done
 * first if it is not yet.
 */
final class SocketOutputStream extends OutputStream {
    private final SSLSocketImpl socket;

    SocketOutputStream(SSLSocketImpl socket) {
        this.socket = socket;
    }

    private OutputStream stream() throws IOException {
        socket.initConnection();
        return socket.delegate.getOutputStream();
    }

    public void write(int b) throws IOException {
        stream().write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        stream().write(b, off, len);
    }

    public void flush() throws IOException {
        stream().flush();
    }

    public void close() throws IOException {
        socket.close();
    }
}
