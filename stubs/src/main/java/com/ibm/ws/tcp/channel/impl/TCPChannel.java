/*
 * Stand-in for the application server's TCP channel (com.ibm.ws.tcp.channel.impl), a host that cannot be had:
 * plain java.nio sockets. An inbound chain's TCP channel listens on the port of its property bag ("port",
 * "listenBacklog") and hands each accepted connection to the channel above it; an outbound chain's TCP channel
 * gives each virtual connection a link that opens its socket on connect. "receiveBufferSize" sizes reads.
 */
package com.ibm.ws.tcp.channel.impl;

import com.ibm.ws.channel.framework.impl.VirtualConnectionImpl;
import com.ibm.wsspi.channel.Channel;
import com.ibm.wsspi.channel.ConnectionLink;
import com.ibm.wsspi.channel.framework.ChannelData;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.channel.framework.exception.ChannelException;
import com.ibm.wsspi.tcp.channel.TCPConnectionContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Map;

public class TCPChannel implements Channel {
    private ChannelData config;
    private ServerSocketChannel server;
    private Thread acceptor;

    public TCPChannel(ChannelData config) {
        this.config = config;
    }

    public String getName() {
        return config.getName();
    }

    private int intProperty(String key, int dflt) {
        Object v = config.getPropertyBag().get(key);
        return v == null ? dflt : Integer.parseInt(v.toString());
    }

    int getReceiveBufferSize() {
        return intProperty("receiveBufferSize", 8192);
    }

    /** An outbound link; its socket is opened when the chain connects. */
    public ConnectionLink getConnectionLink(VirtualConnection vc) {
        return new TCPConnLink(vc, this, null);
    }

    /** The port listened on, once listening. */
    public synchronized int getListeningPort() {
        return server == null ? -1 : server.socket().getLocalPort();
    }

    /**
     * Listens on the configured port and gives every accepted connection a virtual connection with
     * a TCP link under the link of the channel above, which is told it is ready.
     */
    public synchronized void startListening(final Channel above) throws ChannelException {
        if (server != null)
            return;
        try {
            server = ServerSocketChannel.open();
            server.socket().setReuseAddress(true);
            server.socket().bind(new InetSocketAddress(intProperty("port", 0)), intProperty("listenBacklog", 50));
        } catch (IOException e) {
            server = null;
            throw new ChannelException("cannot listen for " + getName() + ": " + e);
        }
        final ServerSocketChannel ss = server;
        final Map bag = config.getPropertyBag();
        acceptor = new Thread("Acceptor " + getName() + ":" + ss.socket().getLocalPort()) {
            public void run() {
                while (ss.isOpen()) {
                    SocketChannel socket;
                    try {
                        socket = ss.accept();
                    } catch (IOException e) {
                        return;
                    }
                    VirtualConnectionImpl vc = new VirtualConnectionImpl();
                    if (bag.get("threadPoolName") != null)
                        vc.getStateMap().put("TCP_THREADPOOL_NAME", bag.get("threadPoolName"));
                    TCPConnLink tcp = new TCPConnLink(vc, TCPChannel.this, socket);
                    ConnectionLink app = above.getConnectionLink(vc);
                    app.setDeviceLink(tcp);
                    tcp.setApplicationCallback(app);
                    app.ready(vc);
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void init() {
    }

    public void start() {
    }

    /** Stops listening; connections already accepted stay open. */
    public synchronized void stop(long millisec) {
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                // the listener is gone either way
            }
            server = null;
        }
    }

    public void destroy() {
        stop(0);
    }

    public Class getApplicationInterface() {
        return TCPConnectionContext.class;
    }

    public Class getDeviceInterface() {
        return null;
    }

    public void update(ChannelData config) {
        this.config = config;
    }
}
