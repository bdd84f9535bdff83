package com.ibm.net.ssl.www.protocol.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A response body. Made with a progress record, it is metered: it counts
 * what is read and ends after the record's total (the content length), so
 * that the connection can carry the next response. Made for a connection,
 * it has the connection's authentication checked when the body ends.
 */
public class ResponseInputStream extends FilterInputStream {
    protected ContentTypeInfo info;
    protected int length = -1;
    protected int count;
    protected boolean closed;
    private SslHttpConnection connection;

    public ResponseInputStream(InputStream in, ContentTypeInfo info) {
        super(in);
        this.info = info;
        this.length = info.totalBytes;
    }

    public ResponseInputStream(SslHttpConnection connection, InputStream in) {
        super(in);
        this.connection = connection;
    }

    private int left() {
        return length < 0 ? Integer.MAX_VALUE : length - count;
    }

    private int counted(int n) throws IOException {
        if (n > 0) {
            count += n;
            if (info != null) {
                info.setProgress(count, length);
            }
        } else if (n < 0) {
            ended();
        }
        return n;
    }

    // the body is over: the connection's authentication gets its last check
    private void ended() throws IOException {
        SslHttpConnection c = connection;
        connection = null;
        if (c != null) {
            SslHttpConnection.handleAuthCacheOf(c, true);
        }
    }

    public int read() throws IOException {
        if (left() <= 0) {
            return -1;
        }
        int b = in.read();
        counted(b < 0 ? -1 : 1);
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (left() <= 0) {
            return -1;
        }
        return counted(in.read(b, off, Math.min(len, left())));
    }

    public long skip(long n) throws IOException {
        byte[] buf = new byte[(int) Math.min(n, 4096)];
        long skipped = 0;
        while (skipped < n) {
            int r = read(buf, 0, (int) Math.min(buf.length, n - skipped));
            if (r < 0) {
                break;
            }
            skipped += r;
        }
        return skipped;
    }

    public int available() throws IOException {
        return Math.min(in.available(), left());
    }

    public boolean markSupported() {
        return false;
    }

    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            ended();
        } finally {
            if (info != null) {
                ConnectionPool.DEFAULT.release(info);
            }
            in.close();
        }
    }
}
