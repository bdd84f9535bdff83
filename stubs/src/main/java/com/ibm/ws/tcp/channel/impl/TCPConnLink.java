/*
 * Stand-in for the application server's TCP channel (com.ibm.ws.tcp.channel.impl), a host that cannot be had:
 * one TCP connection over a blocking java.nio SocketChannel. It is the connection's TCP context and its read
 * request context; its write request context is a part of it. Reads are always done on a thread of their own and reported to the callback
 * (read(...) returns null); writes are done at once.
 */
package com.ibm.ws.tcp.channel.impl;

import com.ibm.ws.buffermgmt.impl.WsByteBufferPoolManagerImpl;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.channel.base.OutboundProtocolLink;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.tcp.channel.SSLConnectionContext;
import com.ibm.wsspi.tcp.channel.TCPConnectRequestContext;
import com.ibm.wsspi.tcp.channel.TCPConnectionContext;
import com.ibm.wsspi.tcp.channel.TCPReadCompletedCallback;
import com.ibm.wsspi.tcp.channel.TCPReadRequestContext;
import com.ibm.wsspi.tcp.channel.TCPWriteCompletedCallback;
import com.ibm.wsspi.tcp.channel.TCPWriteRequestContext;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TCPConnLink extends OutboundProtocolLink implements TCPConnectionContext, TCPReadRequestContext {

    private static final ExecutorService readers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "TCPChannel reader");
        t.setDaemon(true);
        return t;
    });

    private final TCPChannel channel;
    private volatile SocketChannel socket;
    private WsByteBuffer[] readBuffers;
    private WsByteBuffer[] writeBuffers;
    private int jitSize;

    TCPConnLink(VirtualConnection vc, TCPChannel channel, SocketChannel socket) {
        init(vc);
        this.channel = channel;
        this.socket = socket;
        this.jitSize = channel.getReceiveBufferSize();
    }

    /** Opens the socket to the address of the connect request, within its connect timeout. */
    public void connect(Object address) throws Exception {
        TCPConnectRequestContext req = (TCPConnectRequestContext) address;
        SocketChannel s = SocketChannel.open();
        try {
            if (req.getLocalAddress() != null)
                s.socket().bind(req.getLocalAddress());
            s.socket().connect(req.getRemoteAddress(), Math.max(0, req.getConnectTimeout()));
        } catch (IOException e) {
            s.close();
            throw e;
        }
        socket = s;
    }

    /** The bottom of the chain: there is no link below to finish connecting. */
    protected void postConnectProcessing(VirtualConnection vc) {
    }

    public Object getChannelAccessor() {
        return this;
    }

    public void ready(VirtualConnection vc) {
        if (getApplicationCallback() != null)
            getApplicationCallback().ready(vc);
    }

    public void close(VirtualConnection vc, Exception e) {
        SocketChannel s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ioe) {
                // closed either way
            }
        }
    }

    // ------------------------------------------------------------ TCPConnectionContext

    public TCPReadRequestContext getReadInterface() {
        return this;
    }

    public TCPWriteRequestContext getWriteInterface() {
        return writer;
    }

    private Socket sock() {
        return socket.socket();
    }

    public InetAddress getRemoteAddress() {
        return sock().getInetAddress();
    }

    public int getRemotePort() {
        return sock().getPort();
    }

    public InetAddress getLocalAddress() {
        return sock().getLocalAddress();
    }

    public int getLocalPort() {
        return sock().getLocalPort();
    }

    public SSLConnectionContext getSSLContext() {
        return null;
    }

    public TCPConnectionContext getInterface() {
        return this;
    }

    // ------------------------------------------------------------ reading

    /** Reads at least numBytes into a new buffer (left unflipped: its position is the count read). */
    public long read(long numBytes, int timeout) throws IOException {
        WsByteBuffer b = WsByteBufferPoolManagerImpl.getRef().allocate((int) Math.max(numBytes, jitSize));
        ByteBuffer nb = b.getWrappedByteBuffer();
        while (nb.position() < numBytes) {
            if (socket.read(nb) < 0)
                throw new EOFException("connection closed by " + getRemoteAddress() + ":" + getRemotePort());
        }
        readBuffers = new WsByteBuffer[] { b };
        return nb.position();
    }

    /** Reads on a thread of its own and tells the callback; returns null (the data comes later). */
    public WsByteBuffer[] read(final long numBytes, final TCPReadCompletedCallback callback, boolean forceQueue,
            final int timeout) {
        final VirtualConnection vc = getVirtualConnection();
        readers.execute(() -> {
            try {
                read(numBytes, timeout);
            } catch (IOException e) {
                callback.error(vc, TCPConnLink.this, e);
                return;
            }
            callback.complete(vc, TCPConnLink.this);
        });
        return null;
    }

    public WsByteBuffer[] getBuffers() {
        return readBuffers;
    }

    public void setBuffers(WsByteBuffer[] buffers) {
        readBuffers = buffers;
    }

    public WsByteBuffer getBuffer() {
        return readBuffers == null || readBuffers.length == 0 ? null : readBuffers[0];
    }

    public void setJITAllocateSize(int size) {
        jitSize = size;
    }

    // ------------------------------------------------------------ writing
    // The write context shares the link; its buffers are kept apart from the read buffers.

    private final TCPWriteRequestContext writer = new TCPWriteRequestContext() {
        public long write(long numBytes, int timeout) throws IOException {
            long n = 0;
            WsByteBuffer[] bufs = writeBuffers;
            for (int i = 0; bufs != null && i < bufs.length; i++) {
                ByteBuffer nb = bufs[i].getWrappedByteBuffer();
                while (nb.hasRemaining())
                    n += socket.write(nb);
            }
            return n;
        }

        /** Writes at once; the non-null result says the write is done. */
        public VirtualConnection write(long numBytes, TCPWriteCompletedCallback callback, boolean forceQueue,
                int timeout) {
            try {
                write(numBytes, timeout);
            } catch (final IOException e) {
                // told after this call returns, when the caller waits for the callback
                readers.execute(() -> callback.error(getVirtualConnection(), this, e));
                return null;
            }
            return getVirtualConnection();
        }

        public void clearBuffers() {
            writeBuffers = null;
        }

        public WsByteBuffer[] getBuffers() {
            return writeBuffers;
        }

        public void setBuffers(WsByteBuffer[] buffers) {
            writeBuffers = buffers;
        }

        public WsByteBuffer getBuffer() {
            return writeBuffers == null || writeBuffers.length == 0 ? null : writeBuffers[0];
        }

        public void setBuffer(WsByteBuffer buffer) {
            writeBuffers = buffer == null ? null : new WsByteBuffer[] { buffer };
        }

        public TCPConnectionContext getInterface() {
            return TCPConnLink.this;
        }
    };
}
