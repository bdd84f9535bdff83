/*
 * Decodes a chunked response body read from the connection's input. Each read first makes sure a
 * chunk has bytes left, reading its hex size line when needed, and never reads past that chunk. At
 * the zero-size chunk the trailer is parsed into the shared header list and the connection is
 * released for reuse. Closing earlier closes its socket instead, since the rest of the body stays
 * unread.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.io.InputStream;

import com.ibm.net.ssl.www.protocol.https.HeaderList;

/**
 * A body in chunked transfer coding. After the last chunk the trailer
 * headers join the response headers and the connection is released for the
 * next request; closed before that, the connection is closed.
 */
public class ChunkedInputStream extends InputStream {
    private final InputStream in;
    private FallbackHttpConnection connection;
    private final HeaderList headers;
    private int chunkLeft;
    private boolean done;

    public ChunkedInputStream(InputStream in, FallbackHttpConnection connection, HeaderList headers) {
        this.in = in;
        this.connection = connection;
        this.headers = headers;
    }

    /**
     * Reads one line up to LF, dropping every CR, and fails if the stream ends first.
     */
    private String readLine() throws IOException {
        StringBuffer line = new StringBuffer();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                throw new IOException("chunked body ends early");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    // moves to data, or to the end: false at the end of the body
    private boolean nextChunk() throws IOException {
        if (done) {
            return false;
        }
        if (chunkLeft > 0) {
            return true;
        }
        String size = readLine();
        if (size.length() == 0) {
            // An empty line is the CRLF left after the previous chunk's data, so the size is on
            // the next line.
            size = readLine(); // the line end after the previous chunk's data
        }
        int ext = size.indexOf(';');
        try {
            // Extensions after ';' are ignored and the size is hex: 1a;x=y gives 26 bytes.
            chunkLeft = Integer.parseInt((ext < 0 ? size : size.substring(0, ext)).trim(), 16);
        } catch (NumberFormatException e) {
            throw new IOException("bad chunk size: " + size);
        }
        if (chunkLeft == 0) {
            headers.parse(in);
            done = true;
            // The field is cleared before release, so a later close leaves the released connection
            // alone.
            FallbackHttpConnection c = connection;
            connection = null;
            c.releaseConnection();
            return false;
        }
        return true;
    }

    public int read() throws IOException {
        if (!nextChunk()) {
            return -1;
        }
        int b = in.read();
        if (b < 0) {
            throw new IOException("chunked body ends early");
        }
        chunkLeft--;
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!nextChunk()) {
            return -1;
        }
        // Asking for at most chunkLeft bytes keeps the read inside the chunk, off the next size
        // line.
        int n = in.read(b, off, Math.min(len, chunkLeft));
        if (n < 0) {
            throw new IOException("chunked body ends early");
        }
        chunkLeft -= n;
        return n;
    }

    public int available() throws IOException {
        return done ? 0 : Math.min(in.available(), chunkLeft);
    }

    public void close() throws IOException {
        if (connection != null) {
            connection.closeSocket();
            connection = null;
        }
        done = true;
    }
}
