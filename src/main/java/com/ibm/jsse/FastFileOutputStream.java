package com.ibm.jsse;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Output of an SSL socket whose raw socket stream is a file stream: a
 * FileOutputStream on the socket's descriptor that writes the engine's
 * application data.
 */
final class FastFileOutputStream extends FileOutputStream {
    private final SocketOutputStream out;

    FastFileOutputStream(SSLSocketImpl socket) throws IOException {
        super(((FileOutputStream) socket.socket.getOutputStream()).getFD());
        out = new SocketOutputStream(socket);
    }

    public void write(int b) throws IOException {
        out.write(b);
    }

    public void write(byte[] b) throws IOException {
        out.write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void close() throws IOException {
        out.close();
    }
}
