/*
 * Stand-in for the application server's channel framework (com.ibm.wsspi.channel.framework), a host that cannot be had.
 * The registry of channels, chains and chain groups. Only the members the ORB calls.
 */
package com.ibm.wsspi.channel.framework;

import com.ibm.websphere.channel.framework.ChainData;
import com.ibm.websphere.channel.framework.ChainGroupData;
import com.ibm.websphere.channel.framework.ChannelData;
import com.ibm.websphere.channel.framework.FlowType;
import com.ibm.wsspi.channel.framework.exception.ChainException;
import com.ibm.wsspi.channel.framework.exception.ChannelException;
import com.ibm.wsspi.runtime.ThreadPool;
import java.util.Map;

public interface ChannelFramework {
    ChannelData addChannel(String name, Class factoryType, Map properties) throws ChannelException;

    ChannelData removeChannel(String name) throws ChannelException;

    ChainData addChain(String name, FlowType type, String[] channels) throws ChannelException, ChainException;

    ChainGroupData addChainGroup(String name, String[] chains) throws ChainException;

    void initChainGroup(String name) throws ChannelException, ChainException;

    void startChainGroup(String name) throws ChannelException, ChainException;

    void stopChainGroup(String name, long millisec) throws ChannelException, ChainException;

    void destroyChainGroup(String name) throws ChannelException, ChainException;

    ChainGroupData removeChainGroup(String name) throws ChainException;

    ChannelData getChannel(String name);

    ChainData getChain(String name);

    ChainGroupData getChainGroup(String name);

    ChainData[] getRunningChains(Class factoryType);

    ChainData[] getInternalRunningChains(String channelName);

    int getListeningPort(String chainName) throws ChainException;

    ThreadPool getDefaultThreadPool();

    VirtualConnectionFactory getOutboundVCFactory(String chainName) throws ChannelException, ChainException;

    void addChainEventListener(ChainEventListener listener, String chainName) throws ChainException;

    void removeChainEventListener(ChainEventListener listener, String chainName) throws ChainException;

    void destroy() throws ChannelException, ChainException;
}
