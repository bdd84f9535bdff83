package com.ibm.sslite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.SSLSocket;

/**
 * The record layer of one connection: the raw socket's streams, and the
 * platform's TLS socket over them that frames, protects and reads the records.
 * With passThrough set, writes go to the raw stream unprotected.
 */
final class SSLConnection {
    final InputStream inputStream;
    final OutputStream outputStream;
    boolean passThrough;
    private final SSLSocket tls;

    SSLConnection(InputStream inputStream, OutputStream outputStream, SSLSocket tls) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.tls = tls;
    }

    int readApplicationData(byte[] b, int off, int len) throws IOException {
        return tls.getInputStream().read(b, off, len);
    }

    int available() throws IOException {
        return tls.getInputStream().available();
    }

    /** Sends application data (content type 23, the only one the TLS layer takes from a caller); flag 1 pushes it out at once. */
    void writeRecord(int contentType, byte[] b, int off, int len, int flags) throws IOException {
        OutputStream out = passThrough ? outputStream : tls.getOutputStream();
        out.write(b, off, len);
        if ((flags & 1) != 0) {
            out.flush();
        }
    }

    void closeConnection() throws IOException {
        tls.close();
    }
}
