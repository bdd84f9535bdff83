package com.ibm.rmi.channel;

import com.ibm.CORBA.channel.ConnectionKeyGenerator;
import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPConnectionKey;
import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.GIOPConnectionProfile;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.ras.Trc;
import com.ibm.wsspi.channel.framework.ChannelFrameworkFactory;
import com.ibm.wsspi.channel.framework.VirtualConnectionFactory;
import com.ibm.wsspi.tcp.channel.TCPConnectRequestContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * Makes the keys for reaching an object over the ORB's outbound chain: one per IIOP profile of its
 * reference, in the order the reference lists them. Each key names the host and port of its
 * profile and the chain's virtual connection factory, and is what the chain connects with. As on
 * the socket transport, the connections are bound to the local host the ORB was given
 * (com.ibm.CORBA.LocalHost), if any, else to any local address. The target (the operation the
 * connection is wanted for) is kept for tracing; the connection data adds nothing to where the
 * connections go.
 */
public class ConnectionKeyGeneratorImpl implements ConnectionKeyGenerator {
    private static final String CLASS = ConnectionKeyGeneratorImpl.class.getName();

    private final IOR ior;
    private final String target;
    private final String outChainName;
    private final int connectTimeout;
    private final InetSocketAddress localAddress;
    private VirtualConnectionFactory vcf;
    private int next = 0;

    public ConnectionKeyGeneratorImpl(IOR ior, ClientDelegate delegate, String target, String outChainName,
                                      Object connectionData, int connectTimeout) {
        this.ior = ior;
        this.target = target;
        this.outChainName = outChainName;
        this.connectTimeout = connectTimeout;
        this.localAddress = localAddress(delegate);
    }

    /** The user's local host of the delegate's ORB, with any port; null when none was given. */
    private static InetSocketAddress localAddress(ClientDelegate delegate) {
        String host = delegate == null ? null
                      : ((com.ibm.rmi.corba.ORB) delegate.orb(null)).getUserSpecifiedLocalHost();
        if (host == null || host.length() == 0)
            return null;
        try {
            return new InetSocketAddress(InetAddress.getByName(host), 0);
        } catch (UnknownHostException e) {
            Trc.ffdc(e, CLASS, "localAddress:57");
            return null;
        }
    }

    /** The key for the next profile of the reference, or null when none is left. */
    public synchronized GIOPConnectionKey getNextKey() {
        Profile profile = ior.getProfile(next);
        if (profile == null)
            return null;
        next++;
        return new Key(getVirtualConnectionFactory(), profile, profile.getHost(), profile.getPort());
    }

    /** The outbound chain's factory; null when the chain was not built. */
    private VirtualConnectionFactory getVirtualConnectionFactory() {
        if (vcf == null && outChainName != null) {
            try {
                vcf = ChannelFrameworkFactory.getChannelFramework().getOutboundVCFactory(outChainName);
            } catch (Exception e) {
                Trc.ffdc(e, CLASS, "getVirtualConnectionFactory:62");
            }
        }
        return vcf;
    }

    public String toString() {
        return CLASS + "[chain=" + outChainName + ", target=" + target + ", profile " + next + " next]";
    }

    /** Where one outbound connection goes. Keys for the same place over the same chain are equal. */
    private final class Key implements GIOPConnectionKey, TCPConnectRequestContext {
        private final VirtualConnectionFactory factory;
        private final GIOPConnectionProfile profile;
        private final String host;
        private final int port;
        private GIOPConnectionContext connection;

        Key(VirtualConnectionFactory factory, GIOPConnectionProfile profile, String host, int port) {
            this.factory = factory;
            this.profile = profile;
            this.host = host;
            this.port = port;
        }

        public VirtualConnectionFactory getVirtualConnectionFactory() {
            return factory;
        }

        public GIOPConnectionProfile getGIOPConnectionProfile() {
            return profile;
        }

        public String getRemoteHost() {
            return host;
        }

        public int getRemotePort() {
            return port;
        }

        public synchronized void addConnection(GIOPConnectionContext ctx) {
            connection = ctx;
        }

        public InetSocketAddress getRemoteAddress() {
            return new InetSocketAddress(host, port);
        }

        public InetSocketAddress getLocalAddress() {
            return localAddress;
        }

        public int getConnectTimeout() {
            return connectTimeout;
        }

        public boolean equals(Object o) {
            if (!(o instanceof Key))
                return false;
            Key k = (Key) o;
            return port == k.port && host.equals(k.host)
                   && (factory == null ? k.factory == null
                                       : k.factory != null && factory.getName().equals(k.factory.getName()));
        }

        public int hashCode() {
            return host.hashCode() * 31 + port;
        }

        public synchronized String toString() {
            return "GIOPConnectionKey[" + host + ":" + port + " over " + (factory == null ? null : factory.getName())
                   + (connection == null ? "" : ", " + connection) + "]";
        }
    }
}
