/*
 * Stand-in for the application server's channel framework (com.ibm.ws.channel.framework.impl), a
 * host that cannot be had: keeps channels, chains and chain groups with their property bags and
 * states, tells listeners of chain events, and hands out thread pools and outbound connections.
 * A chain's channels are made by the factories they were added with (ChannelFactory) when the
 * chain first starts or connects. Starting an inbound chain whose first channel is a TCP channel
 * makes it listen and hand accepted connections to the channel above it; an outbound connection
 * is a virtual connection with one link per channel of its chain, the top one connected first.
 */
package com.ibm.ws.channel.framework.impl;

import com.ibm.websphere.channel.framework.ChainData;
import com.ibm.websphere.channel.framework.ChainGroupData;
import com.ibm.websphere.channel.framework.ChannelData;
import com.ibm.websphere.channel.framework.FlowType;
import com.ibm.ws.runtime.impl.ThreadPoolRepositoryImpl;
import com.ibm.ws.tcp.channel.impl.TCPChannel;
import com.ibm.wsspi.channel.Channel;
import com.ibm.wsspi.channel.ConnectionLink;
import com.ibm.wsspi.channel.framework.ChannelFactory;
import com.ibm.wsspi.channel.framework.ChainEventListener;
import com.ibm.wsspi.channel.framework.ChannelFramework;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.channel.framework.VirtualConnectionFactory;
import com.ibm.wsspi.channel.framework.exception.ChainException;
import com.ibm.wsspi.channel.framework.exception.ChannelException;
import com.ibm.wsspi.runtime.ThreadPool;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChannelFrameworkImpl implements ChannelFramework {
    private final Map channels = new LinkedHashMap();
    private final Map chains = new LinkedHashMap();
    private final Map groups = new LinkedHashMap();
    private final Set running = new HashSet();
    private final Map listeners = new HashMap();
    private final Map factories = new HashMap();
    private final Map instances = new HashMap();
    private ThreadPool defaultPool;

    static class ChannelConfig implements com.ibm.wsspi.channel.framework.ChannelData {
        final String name;
        final Class factory;
        final Map bag;

        ChannelConfig(String name, Class factory, Map bag) {
            this.name = name;
            this.factory = factory;
            this.bag = bag;
        }

        public String getName() {
            return name;
        }

        public String getExternalName() {
            return name;
        }

        public Class getFactoryType() {
            return factory;
        }

        public Map getPropertyBag() {
            return bag;
        }

        public int getDiscriminatorWeight() {
            Object w = bag.get("discWeight");
            return w == null ? 1 : Integer.parseInt(w.toString());
        }
    }

    static class Chain implements ChainData {
        final String name;
        final FlowType type;
        final ChannelData[] list;

        Chain(String name, FlowType type, ChannelData[] list) {
            this.name = name;
            this.type = type;
            this.list = list;
        }

        public String getName() {
            return name;
        }

        public FlowType getType() {
            return type;
        }

        public ChannelData[] getChannelList() {
            return list;
        }
    }

    static class Group implements ChainGroupData {
        final String name;
        final ChainData[] chains;

        Group(String name, ChainData[] chains) {
            this.name = name;
            this.chains = chains;
        }

        public String getName() {
            return name;
        }

        public ChainData[] getChains() {
            return chains;
        }
    }

    public synchronized ChannelData addChannel(String name, Class factoryType, Map properties)
            throws ChannelException {
        if (channels.containsKey(name))
            throw new ChannelException("channel " + name + " exists already");
        ChannelConfig c = new ChannelConfig(name, factoryType, new HashMap(properties == null ? new HashMap() : properties));
        channels.put(name, c);
        return c;
    }

    public synchronized ChannelData removeChannel(String name) throws ChannelException {
        ChannelData c = (ChannelData) channels.remove(name);
        if (c == null)
            throw new ChannelException("no channel " + name);
        return c;
    }

    public synchronized ChainData addChain(String name, FlowType type, String[] names)
            throws ChannelException, ChainException {
        if (chains.containsKey(name))
            throw new ChainException("chain " + name + " exists already");
        ChannelData[] list = new ChannelData[names.length];
        for (int i = 0; i < names.length; i++) {
            list[i] = (ChannelData) channels.get(names[i]);
            if (list[i] == null)
                throw new ChannelException("no channel " + names[i]);
        }
        Chain c = new Chain(name, type, list);
        chains.put(name, c);
        return c;
    }

    public synchronized ChainGroupData addChainGroup(String name, String[] names) throws ChainException {
        ChainData[] list = new ChainData[names.length];
        for (int i = 0; i < names.length; i++) {
            list[i] = (ChainData) chains.get(names[i]);
            if (list[i] == null)
                throw new ChainException("no chain " + names[i]);
        }
        Group g = new Group(name, list);
        groups.put(name, g);
        return g;
    }

    private ChainData[] group(String name) throws ChainException {
        Group g;
        synchronized (this) {
            g = (Group) groups.get(name);
        }
        if (g == null)
            throw new ChainException("no chain group " + name);
        return g.chains;
    }

    private void tell(ChainData chain, int event) {
        List l;
        synchronized (this) {
            l = (List) listeners.get(chain.getName());
            l = l == null ? new ArrayList() : new ArrayList(l);
        }
        for (Iterator i = l.iterator(); i.hasNext();) {
            ChainEventListener cel = (ChainEventListener) i.next();
            switch (event) {
            case 0: cel.chainInitialized(chain); break;
            case 1: cel.chainStarted(chain); break;
            case 2: cel.chainStopped(chain); break;
            default: cel.chainDestroyed(chain);
            }
        }
    }

    /**
     * In this stub initChainGroup only tells each chain's listeners. It makes and initializes no
     * channel; channelsOf does that when a chain first starts or connects. The framework itself
     * initializes the chain's channels here.
     */
    public void initChainGroup(String name) throws ChannelException, ChainException {
        ChainData[] c = group(name);
        for (int i = 0; i < c.length; i++)
            tell(c[i], 0);
    }

    /** The channels of the chain, made and started the first time. */
    private synchronized Channel[] channelsOf(ChainData chain) throws ChannelException {
        ChannelData[] list = chain.getChannelList();
        Channel[] out = new Channel[list.length];
        for (int i = 0; i < list.length; i++) {
            out[i] = (Channel) instances.get(list[i].getName());
            if (out[i] != null)
                continue;
            ChannelFactory f = (ChannelFactory) factories.get(list[i].getFactoryType());
            if (f == null) {
                try {
                    f = (ChannelFactory) list[i].getFactoryType().getDeclaredConstructor().newInstance();
                } catch (Exception e) {
                    throw new ChannelException("no channel factory " + list[i].getFactoryType() + ": " + e);
                }
                factories.put(list[i].getFactoryType(), f);
            }
            out[i] = f.findOrCreateChannel((com.ibm.wsspi.channel.framework.ChannelData) list[i]);
            out[i].init();
            out[i].start();
            instances.put(list[i].getName(), out[i]);
        }
        return out;
    }

    public void startChainGroup(String name) throws ChannelException, ChainException {
        ChainData[] c = group(name);
        for (int i = 0; i < c.length; i++) {
            Channel[] ch = channelsOf(c[i]);
            if (c[i].getType() == FlowType.INBOUND && ch.length > 1 && ch[0] instanceof TCPChannel)
                ((TCPChannel) ch[0]).startListening(ch[1]);
            synchronized (this) {
                running.add(c[i].getName());
            }
            tell(c[i], 1);
        }
    }

    public void stopChainGroup(String name, long millisec) throws ChannelException, ChainException {
        ChainData[] c = group(name);
        for (int i = 0; i < c.length; i++) {
            boolean was;
            synchronized (this) {
                was = running.remove(c[i].getName());
            }
            Channel ch;
            synchronized (this) {
                ch = c[i].getChannelList().length == 0 ? null
                        : (Channel) instances.get(c[i].getChannelList()[0].getName());
            }
            // Only the chain's first channel (for an inbound TCP chain, the listener) is stopped
            // in this stub, and a chain that has never started still has that channel looked up.
            // The framework stops every channel of the chain.
            if (ch != null)
                ch.stop(millisec);
            if (was) tell(c[i], 2);
        }
    }

    /**
     * In this stub destroyChainGroup only tells the listeners. The channels stay in instances, and
     * a later start reuses them, until destroy() runs; the framework destroys a chain's channels
     * when the chain is destroyed.
     */
    public void destroyChainGroup(String name) throws ChannelException, ChainException {
        ChainData[] c = group(name);
        for (int i = 0; i < c.length; i++)
            tell(c[i], 3);
    }

    public synchronized ChainGroupData removeChainGroup(String name) throws ChainException {
        ChainGroupData g = (ChainGroupData) groups.remove(name);
        if (g == null)
            throw new ChainException("no chain group " + name);
        return g;
    }

    public synchronized ChannelData getChannel(String name) {
        return (ChannelData) channels.get(name);
    }

    public synchronized ChainData getChain(String name) {
        return (ChainData) chains.get(name);
    }

    public synchronized ChainGroupData getChainGroup(String name) {
        return (ChainGroupData) groups.get(name);
    }

    private synchronized ChainData[] runningWith(Class factoryType, String channelName) {
        List out = new ArrayList();
        for (Iterator i = chains.values().iterator(); i.hasNext();) {
            Chain c = (Chain) i.next();
            if (!running.contains(c.name)) continue;
            for (int j = 0; j < c.list.length; j++) {
                if (factoryType != null && factoryType.isAssignableFrom(c.list[j].getFactoryType())
                        || channelName != null && channelName.equals(c.list[j].getName())) {
                    out.add(c);
                    break;
                }
            }
        }
        return (ChainData[]) out.toArray(new ChainData[out.size()]);
    }

    public ChainData[] getRunningChains(Class factoryType) {
        return runningWith(factoryType, null);
    }

    public ChainData[] getInternalRunningChains(String channelName) {
        return runningWith(null, channelName);
    }

    public int getListeningPort(String chainName) throws ChainException {
        Chain c = (Chain) getChain(chainName);
        if (c == null || c.type != FlowType.INBOUND || c.list.length == 0)
            throw new ChainException("no inbound chain " + chainName);
        Object tcp;
        synchronized (this) {
            tcp = instances.get(c.list[0].getName());
        }
        if (tcp instanceof TCPChannel && ((TCPChannel) tcp).getListeningPort() >= 0)
            return ((TCPChannel) tcp).getListeningPort();
        Object port = c.list[0].getPropertyBag().get("port");
        return port == null ? 0 : Integer.parseInt(port.toString());
    }

    public synchronized ThreadPool getDefaultThreadPool() {
        if (defaultPool == null)
            defaultPool = new ThreadPoolRepositoryImpl.Pool("Default", 0, 20, 5000, 1024);
        return defaultPool;
    }

    public VirtualConnectionFactory getOutboundVCFactory(final String chainName) throws ChannelException,
            ChainException {
        final Chain c = (Chain) getChain(chainName);
        if (c == null || c.type != FlowType.OUTBOUND)
            throw new ChainException("no outbound chain " + chainName);
        return new VirtualConnectionFactory() {
            public String getName() {
                return chainName;
            }

            /** A connection with one link per channel of the chain, each linked to the one below. */
            public VirtualConnection createConnection() throws ChannelException, ChainException {
                Channel[] ch = channelsOf(c);
                synchronized (ChannelFrameworkImpl.this) {
                    if (!running.contains(chainName))
                        running.add(chainName);
                }
                VirtualConnectionImpl vc = new VirtualConnectionImpl();
                ConnectionLink above = null;
                for (int i = 0; i < ch.length; i++) {
                    ConnectionLink link = ch[i].getConnectionLink(vc);
                    if (above == null)
                        vc.setApplicationLink(link);
                    else {
                        above.setDeviceLink(link);
                        link.setApplicationCallback(above);
                    }
                    above = link;
                }
                return vc;
            }
        };
    }

    public synchronized void addChainEventListener(ChainEventListener listener, String chainName)
            throws ChainException {
        List l = (List) listeners.get(chainName);
        if (l == null)
            listeners.put(chainName, l = new ArrayList());
        l.add(listener);
    }

    public synchronized void removeChainEventListener(ChainEventListener listener, String chainName)
            throws ChainException {
        List l = (List) listeners.get(chainName);
        if (l == null || !l.remove(listener))
            throw new ChainException("listener not registered on " + chainName);
    }

    public synchronized void destroy() throws ChannelException, ChainException {
        for (Iterator i = instances.values().iterator(); i.hasNext();)
            ((Channel) i.next()).destroy();
        instances.clear();
        factories.clear();
        running.clear();
        groups.clear();
        chains.clear();
        channels.clear();
        listeners.clear();
        if (defaultPool != null)
            defaultPool.shutdown();
        defaultPool = null;
    }
}
