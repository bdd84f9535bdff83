package com.ibm.CORBA.channel;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.orb.ORBWorkQueueUsePolicy;
import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.Plugin;
import com.ibm.wsspi.channel.framework.ChannelFramework;

/**
 * The IIOP plug-in of the channel-framework transport: builds the ORB's inbound and outbound
 * chains and makes the keys that outbound connections are opened with.
 */
public interface IIOPChannelPlugin extends Plugin {
    ConnectionKeyGenerator getConnectionKeyGenerator(IOR ior, ClientDelegate delegate, String forcedAddress);

    ChannelFramework getChannelFramework();

    String getChainGroupName();

    Object getServerConnectionData(GIOPConnectionContext ctx);

    int nextRequestId(GIOPConnectionContext ctx);

    ORBWorkQueueUsePolicy getOrbWorkQueueUsePolicy();

    void shutdown();
}
