package com.ibm.jsse;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Input of an SSL socket whose raw socket stream is a file stream: a
 * FileInputStream on the socket's descriptor that reads the engine's
 * application data.
 */
final class FastFileInputStream extends FileInputStream {
    private final SocketInputStream in;

    FastFileInputStream(SSLSocketImpl socket) throws IOException {
        super(((FileInputStream) socket.socket.getInputStream()).getFD());
        in = new SocketInputStream(socket);
    }

    public int read() throws IOException {
        return in.read();
    }

    public int read(byte[] b) throws IOException {
        return in.read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    public long skip(long n) throws IOException {
        return in.skip(n);
    }

    public int available() throws IOException {
        return in.available();
    }

    public void close() throws IOException {
        in.close();
    }
}
