package com.ibm.rmi.channel;

import com.ibm.CORBA.channel.ConnectionKeyGenerator;
import com.ibm.CORBA.channel.IIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPInboundChannelFactory;
import com.ibm.CORBA.channel.giop.GIOPOutboundChannelFactory;
import com.ibm.CORBA.channel.orb.ORBInboundChannelFactory;
import com.ibm.CORBA.channel.orb.ORBOutboundChannelFactory;
import com.ibm.CORBA.channel.orb.ORBWorkQueueUsePolicy;
import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.ras.Trc;
import com.ibm.websphere.channel.framework.ChainData;
import com.ibm.websphere.channel.framework.FlowType;
import com.ibm.ws.tcp.channel.impl.TCPChannelFactory;
import com.ibm.wsspi.channel.framework.ChannelFramework;
import com.ibm.wsspi.channel.framework.ChannelFrameworkFactory;
import com.ibm.wsspi.runtime.ThreadPool;
import com.ibm.wsspi.runtime.ThreadPoolAlreadyKnownException;
import com.ibm.wsspi.runtime.ThreadPoolRepository;
import com.ibm.wsspi.runtime.ThreadPoolRepositoryManager;

import java.util.Map;

/**
 * Builds per-ORB inbound and outbound TCP/GIOP/ORB channel chains in one channel framework, shared
 * by all instances through a static field. Channel, chain and pool names end in the ORB id so
 * several ORBs can coexist in that framework.
 */
public class IIOPChannelPluginImpl implements IIOPChannelPlugin
{
    private static final String CLASS = IIOPChannelPluginImpl.class.getName();

    private ORB orb;

    // cache the connect timeout for every ConnectionKeyGenerator that will
    // need to retain this information (for connects)
    private int connectTimeout;

    // lame singleton for CFW - the CFW becomes a singleton
    private static ChannelFramework channelFramework = null;

    // remember the group name so that we can destroy it when the ORB
    // is shutdown (orb.shutdown() invoked on the plugin)
    private String chainGroupName      = null;

    // cache the out chain name so the outbound chain is only built once
    private String outTCPChainName     = null;

    // cache threadpool names
    private String inChainTPInUse      = null;
    /**
     * Set only when a pool was obtained and attached to the chain. shutdown shuts down only pools
     * named here.
     */
    private String outChainTPInUse      = null;
    // threadpool defaults
    private int    tpMinSize           = 0;
    private int    tpMaxSize           = 50;   // REVISIT as appropriate
    private int    tpQueueSize         = 1024; // REVISIT as appropriate
    private long   tpKeepAliveTime     = 5000; // REVISIT as appropriate
    // cache buffer sizes
    private String bufferSizeValue;

    /**
     * Must run before the other methods, which read orb, connectTimeout and bufferSizeValue. The
     * framework is fetched only while the static field is null, so the first init supplies it for
     * every instance.
     */
    public void init(ORB orb)
    {
        if (Trc.enabled())
          Trc.begin(Trc.FINEST, CLASS, "init:125");

 	// need to cache for createConnectionKeyGenerator later
        this.orb = orb;
        
	// lame singleton for CFW
        if (channelFramework == null)
          channelFramework = ChannelFrameworkFactory.getChannelFramework();
        
      	// cache how long to wait on any connect (for later)
       	connectTimeout = orb.getConnectTimeout();
        
        // cache the default (ephemeral) for all the buffer sizes
        bufferSizeValue = Integer.toString(orb.getReceiveBufferSize());
        
        if (Trc.enabled())
             Trc.complete(Trc.FINEST, CLASS, "init:144");
    }

    // the entire construction activity for any outbound channels needs to
    // be synchronized on the group context
    public synchronized void initTCPOutChain()
    {
        if (Trc.enabled())
          Trc.begin(Trc.FINEST, CLASS, "initTCPOutChain:161");

        // Makes the method idempotent. outTCPChainName is set only after addChain succeeds, so an
        // early return below leaves it null and the next getConnectionKeyGenerator call enters
        // here again.
        if (outTCPChainName != null)
        {
          if (Trc.enabled())
              Trc.complete(Trc.FINEST, outTCPChainName+" already initialized",
                            CLASS, "initTCPOutChain:168");
          return;
        }

	// build channel factories in channel fw and create channel
	// (for GIOP) and chain
        String orbId = orb.getORBId();
        // For ORB id "orb1" this gives tcpOut-orb1, giopOut-orb1, orbOut-orb1 and chain
        // ORB-GIOP-TCP(Out)-orb1.
        String tcpOutName   = "tcpOut-" +orbId;
        String giopOutName  = "giopOut-"+orbId;
        String orbOutName   = "orbOut-" +orbId;
        String chainName    = "ORB-GIOP-TCP(Out)-"+orbId;
        int added = 0;
        
        try 
	{
  	  channelFramework.addChannel(tcpOutName,  TCPChannelFactory.class, null); 
	  added++;
	  channelFramework.addChannel(giopOutName, GIOPOutboundChannelFactory.class, null);
	  added++;
	  channelFramework.addChannel(orbOutName,  ORBOutboundChannelFactory.class, null);
	}
	catch (Exception e)
        {
	  Trc.ffdc(e, CLASS, "initTCPOutChain:185");
	  removeChannels(new String[] { tcpOutName, giopOutName, orbOutName }, added);
	  return;
        }
	
        // The "receiveBufferSize" property on TCPChannelFactory
        // controls how much GIOP will (attempt to) gulp
        // out of the socket at any given time.
        Map p = channelFramework.getChannel(tcpOutName).getPropertyBag();
        
        // Create and use a threadpool on the outbound chain
        String outChainTP = "TP-Out-"+orbId;
        // A null pool leaves threadPoolName unset, so the chain uses the framework's default pool.
        ThreadPool tp = createThreadPool(outChainTP);
        if (tp==null)
        {
          if (Trc.enabled())
            Trc.info(Trc.FINEST, "Default ThreadPool used", CLASS, "initTCPOutChain:200");
        }
        else
        {
          p.put   ("threadPoolName", outChainTP);
          outChainTPInUse = outChainTP;
        }
        
        // REVISIT - should expose these buffer sizes via property lookup
        p.put   ("receiveBufferSize", bufferSizeValue);
        // Both sizes take the ORB receive buffer size captured in init, as a decimal string.
        p.put   ("sendBufferSize", bufferSizeValue);
        try
	{
          // Outbound chains list channels from the ORB side down to TCP. The inbound chain lists
          // them in reverse order.
          channelFramework.addChain(chainName, 
		FlowType.OUTBOUND, 
		new String[] { orbOutName, giopOutName, tcpOutName });
	  outTCPChainName = chainName;
	}
	catch (Exception e)
	{
	  Trc.ffdc(e, CLASS, "initTCPOutChain:220");
	  removeChannels(new String[] { tcpOutName, giopOutName, orbOutName }, 3);
	  return;
	}

        if (Trc.enabled())
          Trc.complete(Trc.FINEST, channelFramework.getChain(outTCPChainName).getName(), 
                       CLASS, "initTCPOutChain:225");
    }

    public ConnectionKeyGenerator 
    getConnectionKeyGenerator(IOR ior, 
                              ClientDelegate csc, 
                              String effectiveTarget)
    {
	// This check is unsynchronized; initTCPOutChain is synchronized and checks again. If building
	// fails, the generator receives a null chain name.
	if (outTCPChainName == null)
	  initTCPOutChain();
	return
	  new ConnectionKeyGeneratorImpl(ior,
                                         csc,
					 effectiveTarget,
					 outTCPChainName,
                                         null,
                                         connectTimeout);
    }
    
    public ChannelFramework getChannelFramework()
    {
        return channelFramework;
    }
    
    public String getChainGroupName()
    {
        return chainGroupName;
    }

    public Object getServerConnectionData(GIOPConnectionContext gcc)
    {
        return null;
    }
    
    /**
     * The name is the repository key. If a pool with that name already exists, it is looked up and
     * reused, and the clash is recorded through ffdc.
     */
    public ThreadPool createThreadPool(String poolName)
    {
        ThreadPoolRepository tpRepo = ThreadPoolRepositoryManager.getThreadPoolRepository();
        ThreadPool tp = null;
        try {
          tp = tpRepo.createThreadPool(poolName, tpMinSize, tpMaxSize,
                                       tpKeepAliveTime, tpQueueSize);
        } catch (ThreadPoolAlreadyKnownException e) {
          Trc.ffdc("Unexpected exception creating ThreadPool '" +poolName+ "': " + e, 
                   CLASS, "initTCPChainGroup:314");
          tp = tpRepo.getThreadPool(poolName);
        }
        return tp;
    }


    // builds the inbound chain and the chain group listening on the given port
    public void initTCPChainGroup(String portName, int port)
    {
        if (Trc.enabled())
          Trc.begin2(Trc.FINEST, portName, Trc.str(port), CLASS, "initTCPChainGroup:333");

        // The port goes into the property bag as a decimal string, so 9100 becomes "9100".
        String portNumber = port+"";

	// build channel factories in channel fw and create channel
	// (for GIOP) and chain
        String orbId = orb.getORBId();
        String tcpInName = "tcpIn-"+orbId;
        String giopInName = "giopIn-"+orbId;
        String orbInName = "orbIn-"+orbId;
        String chainName = "ORB-GIOP-TCP(In)-"+orbId;

        // Tentative name for the next new chaingroup
        this.chainGroupName = "ORBInbound-"+orbId;
        
        try
	{
  	  channelFramework.addChannel(tcpInName, TCPChannelFactory.class, null); 
	  channelFramework.addChannel(giopInName, GIOPInboundChannelFactory.class, null);
	  channelFramework.addChannel(orbInName, ORBInboundChannelFactory.class, null);
	}
	catch (Exception e)
        {
	  Trc.ffdc(e, CLASS, "initTCPChainGroup:351 "+this.chainGroupName);
	  return;
        }
	
        // The "receiveBufferSize" property on TCPChannelFactory controls how
        // much GIOP will (attempt to) gulp out of the socket at any given
        // time.
        Map p = channelFramework.getChannel(tcpInName).getPropertyBag();
        
        // Create and use a threadpool on the inbound chain
        String inChainTP = "TP-In-"+orbId;
        ThreadPool tp = createThreadPool(inChainTP);
        if (tp==null)
        {
          if (Trc.enabled())
            Trc.info(Trc.FINEST, "Default ThreadPool used", CLASS, "initTCPChainGroup:370");
        }
        else
        {
          p.put   ("threadPoolName", inChainTP);
          inChainTPInUse = inChainTP;
        }
        
        // REVISIT - should expose these buffer sizes via property lookup
        p.put   ("newConnectionBufferSize", bufferSizeValue);
        p.put   ("receiveBufferSize", bufferSizeValue);
        p.put   ("sendBufferSize", bufferSizeValue);
        // A value of 0 leaves listenBacklog unset, keeping the framework default.
        if (orb.getSocketQueueDepth() != 0) // 0 leaves the default backlog
          p.put ("listenBacklog", orb.getSocketQueueDepth());
        p.put   ("port", portNumber);
        try
	{
          channelFramework.addChain
                    (chainName, 
		     FlowType.INBOUND, 
		     new String[] { tcpInName, giopInName, orbInName });
          // The group holds only this ORB's inbound chain and is initialized right after being
          // added.
          channelFramework.addChainGroup(this.chainGroupName, new String[] { chainName });
          channelFramework.initChainGroup(this.chainGroupName);
	}
	catch (Exception e)
	{
	  Trc.ffdc(e, CLASS, "initTCPChainGroup:406");
	  return;
	}

        if (Trc.enabled())
          Trc.complete(Trc.FINEST, channelFramework.getChainGroup(this.chainGroupName).getName(), 
                       CLASS, "initTCPChainGroup:411");
    }

    // called when the ORB is shutting down - essentially oblivious to
    // any other dependent ORBs
    public void shutdown() 
    {
        if (Trc.enabled())
          Trc.begin1(Trc.FINEST, chainGroupName, CLASS, "shutdown:424 ");
        
        try 
        {
          // destroy the inbound side
          // if were never registered, don't destroy
          if (chainGroupName!=null && channelFramework.getChainGroup(chainGroupName)!=null)
          {
            // The group is stopped with a 0L timeout, then destroyed, then removed, in that order.
            channelFramework.stopChainGroup(chainGroupName, 0L);
            channelFramework.destroyChainGroup(chainGroupName);
            channelFramework.removeChainGroup(chainGroupName);
            if (Trc.enabled())
              Trc.info(Trc.FINEST, "removed ", chainGroupName, CLASS, "shutdown:433");
          }

          // inbound chain data for TCP chain
          ChainData[] runningInChains  = channelFramework.getRunningChains(GIOPInboundChannelFactory.class);
          // outbound chain data for TCP outbound chain
          ChainData[] runningOutChains = channelFramework.getRunningChains(GIOPOutboundChannelFactory.class);
          // The framework is shared by every ORB, so it is destroyed only when no inbound or
          // outbound GIOP chain of any ORB is still running.
          if (runningInChains.length == 0 && runningOutChains.length == 0)
          {
              channelFramework.destroy();
            if (Trc.enabled())
              Trc.info(Trc.FINEST, "Destroyed CFW", CLASS, "shutdown:450");
          }
          
          // shutdown the threadpools
          if (inChainTPInUse!=null)
          {
            // The pool is looked up by the name recorded when it was attached to the inbound
            // chain.
            ThreadPoolRepository tpRepo = ThreadPoolRepositoryManager.getThreadPoolRepository();
            ThreadPool tp = tpRepo.getThreadPool(inChainTPInUse);
            tp.shutdown();
            if (Trc.enabled())
              Trc.info(Trc.FINEST, "Shutdown In-Chain ThreadPool ",inChainTPInUse, CLASS, "shutdown:463");
          }
          if (outChainTPInUse!=null)
          {
            ThreadPoolRepository tpRepo = ThreadPoolRepositoryManager.getThreadPoolRepository();
            ThreadPool tp = tpRepo.getThreadPool(outChainTPInUse);
            tp.shutdown();
            if (Trc.enabled())
              Trc.info(Trc.FINEST, "Shutdown Out-Chain ThreadPool ",outChainTPInUse, CLASS, "shutdown:472");
          }
          
        } 
        catch (Exception e)
        {
          // Any exception skips the remaining steps. For example, a failure stopping the group
          // leaves both pools running.
          Trc.ffdc(e, CLASS, "shutdown:477");
          return;
        }
        if (Trc.enabled())
          Trc.complete(Trc.FINEST, CLASS, "shutdown:481");
    }

    // removes the first count of the named channels, the ones this attempt added
    private void removeChannels(String[] names, int count)
    {
        for (int i = 0; i < count; i++)
        {
            try
            {
                channelFramework.removeChannel(names[i]);
            }
            catch (Exception e)
            {
                Trc.ffdc(e, CLASS, "removeChannels");
            }
        }
    }

    public int nextRequestId(GIOPConnectionContext giopCC) {
        return 0;
    }

    public ORBWorkQueueUsePolicy getOrbWorkQueueUsePolicy() 
    {
        return ORBWorkQueueUsePolicy.ALWAYS;
    }
}
