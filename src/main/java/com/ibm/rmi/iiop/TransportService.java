/*
 * Builds transports on the channel framework taken from the ORB's IIOP channel plugin. A client
 * connection comes from a key generator: each key is tried in turn through a virtual connection
 * until one connects, and a failure is raised as a CORBA system exception. On the server side, the
 * first initTransports call sets up the TCP chain group, writes the ORB into the inbound channels'
 * property bags, starts the group and records a server Profile. For an ephemeral port, the
 * listening port is read from a chain-start event. Several ORBForTransports methods are no-ops or
 * return null here, and shutdown nulls the plugin, framework, table and ORB references.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.ConnectionKeyGenerator;
import com.ibm.CORBA.channel.IIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPChannelHelper;
import com.ibm.CORBA.channel.giop.GIOPConnectionKey;
import com.ibm.CORBA.channel.giop.GIOPInboundChannelFactory;
import com.ibm.CORBA.channel.orb.ORBInboundChannelFactory;
import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ORBForTransports;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.Profile;
import com.ibm.rmi.channel.IIOPChannelPluginImpl;
import com.ibm.rmi.channel.giop.GIOPConnectionTable;
import com.ibm.rmi.channel.orb.ORBChannelHelper;
import com.ibm.rmi.channel.orb.ORBServerChannel;
import com.ibm.rmi.corba.ClientSubcontract;
import com.ibm.websphere.channel.framework.ChainData;
import com.ibm.websphere.channel.framework.ChainGroupData;
import com.ibm.websphere.channel.framework.ChannelData;
import com.ibm.wsspi.channel.framework.ChainEventListener;
import com.ibm.wsspi.channel.framework.ChannelFramework;
import com.ibm.wsspi.channel.framework.OutboundVirtualConnection;
import com.ibm.wsspi.channel.framework.VirtualConnectionFactory;
import com.ibm.wsspi.channel.framework.exception.ChainException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;

public class TransportService implements ORBForTransports, TransportInterface {

  private static final String CLASS = TransportService.class.getName();

  private ChannelFramework channelFramework = null;
 /**
  * Static lock, so chain-group setup is serialized across every instance in the JVM.
  */
 private static Object initChainLock = new Object();

  private String chainGroupName = null;

  // The ORB that instantiated us
  private ORB theORB;

  /**
   * Stays null until initTransports records a profile; once it is set, later initTransports calls
   * return without touching the chains.
   */
  private Profile serverProfile = null;

  private IIOPChannelPlugin iiopChannelPlugin = null;

  private GIOPConnectionTable connTable;

  /**
   * Incremented for each ORB inbound channel found by setORBConfigForChainGroup, across all chains
   * of the group.
   */
  private int inboundORBChannelCount = 0;

  /**
   * Read once from the ORB at construction and never refreshed.
   */
  private final boolean commTraceEnabled;

  /**
   * Created only when client callback is enabled; otherwise it stays null.
   */
  private ORBServerChannel fvdServerChannel = null;

  /** 
   * Constructor for TransportService.
   * 
   * @param theORB - the ORB we are to provide an interface to
   */
  public TransportService(ORB theORB, GIOPImpl theGIOPImpl) {
    this.theORB = theORB;
    commTraceEnabled = theORB.CommTraceIsEnabled();
    // The ORB must have a plugin registered under the IIOPChannelPlugin class name, because the
    // next line uses it directly.
    iiopChannelPlugin = (IIOPChannelPlugin) theORB.getPlugin(IIOPChannelPlugin.class.getName());
    channelFramework = iiopChannelPlugin.getChannelFramework();
    connTable = new GIOPConnectionTable(theORB);

    // only when client callback is enabled
    if (theORB.getClientCallback())
      fvdServerChannel = new ORBServerChannel(theORB);
    	
    if (Trc.enabled()) {
      Trc.info(Trc.FINE, "ChannelFramework= ", (channelFramework==null?"null":"not null"), " IIOPChannelPlugin=", iiopChannelPlugin, " fvdChannel=", ((fvdServerChannel==null) ? "null" : fvdServerChannel), CLASS, "<init>:161");
    }
  }

  public ChannelFramework getChannelFramework() {
    return channelFramework;
  }

  // interface TransportInterface methods -----------------------------------------

  /**
   * @see com.ibm.CORBA.iiop.ORBForTransports#getConnectTimeout()
   */
  @Override
  public int getConnectTimeout() {
    return theORB.getConnectTimeout();
  }

  /**
   * 
   * @return true if communications tracing is set on; otherwise, false.
   */
  public boolean isCommTraceEnabled() {
    return commTraceEnabled;
  }

  /* @see ORBForTransports#get(com.ibm.rmi.Profile, com.ibm.rmi.corba.ClientSubcontract, java.lang.String)
   */
  @Override
  public Connection get(Profile iiopProfile, ClientSubcontract subcontract, String forcedAddress) {
    // Returns null; connections from this service are made through getConnection.
    return null;
  }

  public Connection get(Profile iiopProfile, ClientDelegate cd, String forcedAddress) {
    return null;
  }

  /* @see ORBForTransports#getConnection(com.ibm.CORBA.iiop.IOR, com.ibm.CORBA.iiop.ClientDelegate, java.lang.String)
   */
  @Override
  public Connection getConnection(IOR ior, ClientDelegate delegate, String forcedAddress) {
    if (Trc.enabled()) {
      Trc.begin2(Trc.FINEST, ior, delegate, CLASS, "getConnection:220");
    }
    // The generator yields candidate keys built from the IOR, the delegate and the forced address,
    // one per getNextKey call.
    ConnectionKeyGenerator keyGenerator = iiopChannelPlugin.getConnectionKeyGenerator(ior, delegate, forcedAddress);
    if (Trc.enabled()) {
      Trc.info(Trc.FINER, keyGenerator, CLASS, "getConnection:229");
    }
    Connection connection = null;
    // Held outside the loop so that the exception handler can report the host and port of the last
    // key tried.
    GIOPConnectionKey key = keyGenerator.getNextKey();

    try {
      while (connection == null) {
        if (Trc.enabled()) {
          Trc.info(Trc.FINER, key, CLASS, "getConnection:239");
        }
        // Each key carries the factory for its outbound chain; a null factory means the chain was
        // never set up for this key.
        VirtualConnectionFactory vcf = key.getVirtualConnectionFactory();
        if (vcf == null) {
          // the outbound channel chain was not initialized properly
          IOException exc = new IOException("Outbound channel chain may not have been initialized");
          Trc.ffdc(exc, CLASS, "getConnection:248");
          throw exc;
        }
        // Registers the ORB under the factory name before the connection is created, so the GIOP
        // channel can look it up by that name.
        GIOPChannelHelper.setOrb(vcf.getName(), (com.ibm.CORBA.iiop.ORB)theORB);
        OutboundVirtualConnection vconn = (OutboundVirtualConnection) vcf.createConnection();
        Map stateMap = vconn.getStateMap();

        try {
          // After a successful connect, the channel leaves the Connection in the virtual
          // connection's state map under the "Connection" entry.
          vconn.connect(key);
          connection = (Connection) stateMap.get("Connection");
        } catch (Exception e) {
          //Try to get the next connection
          GIOPConnectionKey newKey = keyGenerator.getNextKey();
          // When the keys run out, the last failure is rethrown. For example, with two addresses,
          // a failure on the first moves to the second; a failure on the second then ends the
          // loop.
          if (newKey == null) {
            throw e;
          }
          key = newKey;
        }
      }
    } catch (Exception e) {
      Trc.warn(e, CLASS, "getConnection:290");
      // System exceptions pass through unchanged; any other failure becomes TRANSIENT with
      // COMPLETED_NO, carrying the host and port of the last key and the original cause.
      if (e instanceof SystemException) {
        throw (SystemException) e;
      }
      SystemException se = new TRANSIENT(e.toString() + ":host=" + key.getRemoteHost() + ",port=" + key.getRemotePort(), 0x4942FE02,
          CompletionStatus.COMPLETED_NO);
      se.initCause(e);
      throw se;
    }
    if (Trc.enabled()) {
      Trc.complete(Trc.FINEST, connection, CLASS, "getConnection:308");
    }
    return connection;
  }
  
  /*
   * @see ORBForTransports#initTransports
   */
  @Override
  public void initTransports() {
    if (Trc.enabled()) {
      Trc.begin(Trc.FINEST, CLASS, "initTransports:321");
    }
    // In this mode serverProfile stays null, so getServerIIOPProfile returns null.
    if (theORB.getClientCallback()) {
      // client callback mode: no server listener is started
      if (Trc.enabled()) {
        Trc.complete(Trc.FINEST, "enableClientCallback - server not started", CLASS, "initTransports:326");
      }
      return;
    }

    String host = theORB.getORBServerHost();
    int port = theORB.getListenerPort();

    // TCPChannel Chain must be initialized in ORB before retrieving serverProfile.
    synchronized (initChainLock) {
      // Rechecked under the lock, so only the first caller builds and starts the chains.
      if (serverProfile != null)
        return;
      // Only the plugin implementation class offers TCP chain-group setup; other plugins go
      // straight to reading the group name.
      if (iiopChannelPlugin instanceof IIOPChannelPluginImpl) {
        ((IIOPChannelPluginImpl)iiopChannelPlugin).initTCPChainGroup(host, port);
      }

      chainGroupName = iiopChannelPlugin.getChainGroupName();

      // Without a chain group, the profile uses the configured host and port and no chain is
      // started.
      if (chainGroupName == null) {
        // standalone
        serverProfile = new Profile(theORB, host, port, null);
        if (Trc.enabled()) {
          Trc.info(Trc.FINER, iiopChannelPlugin, ": null chainGroupName", CLASS, "initTransports:362");
        }
        return;
      }

      try {
        ChainGroupData chainGroup = channelFramework.getChainGroup(chainGroupName);
        // The profile is recorded before throwing, so this call fails with INTERNAL but later
        // calls return early with that profile.
        if (chainGroup == null) {
          serverProfile = new Profile(theORB, host, port, null);
          throw new Exception("Chain Group " + chainGroupName + " not found in ChannelFramework");
        }
        ChainData[] chainList = chainGroup.getChains();
        // The ORB must be in the channel property bags before the group starts, so the channel
        // factories can find it.
        setORBConfigForChainGroup(chainList, port);
        // For an ephemeral port, the actual port is read from the first chain once it has started.
        if (port == 0) {
          // ephemeral port: wait for the chain to start to learn the actual listening port
          final ChainEnquirer enquirer = new ChainEnquirer(channelFramework, chainList[0].getName());
          try {
            // Starting the group while holding the enquirer's monitor means a chainStarted call
            // from another thread blocks until getListenerPort has entered wait, so the event
            // cannot be missed. A call on this same thread can re-enter the monitor and clear the
            // wait flag first.
            synchronized (enquirer) {
              channelFramework.startChainGroup(chainGroupName);
              port = enquirer.getListenerPort();
            }
          } finally {
            // The listener is always deregistered, even if starting the group throws.
            enquirer.removeListener();
          }
        } else {
          channelFramework.startChainGroup(chainGroupName);
        }
      } catch (Exception e) {
        Trc.ffdc(e, CLASS, "initTransports:402");
        // Any failure here, including a missing chain group, reaches the caller as INTERNAL with
        // COMPLETED_NO and the original cause.
        INTERNAL se = new INTERNAL(e.toString(), 0x4942F588, CompletionStatus.COMPLETED_NO);
        se.initCause(e);
        throw se;
      }
      // Uses the configured port, or the port learned from the started chain when 0 was
      // configured.
      serverProfile = new Profile(theORB, host, port, null);
    }
    if (Trc.enabled()) {
      Trc.complete(Trc.FINEST, "serverHost=", host, " serverPort=", Trc.str(port), " listeningPort=", Trc.str(port), CLASS, "initTransports:418");
    }
  }

  /**
   * @see com.ibm.CORBA.iiop.ORBForTransports#getServerIIOPProfile()
   */
  @Override
  public Profile getServerIIOPProfile() {
    if (Trc.enabled()) {
      Trc.begin(Trc.FINEST, CLASS, "getServerIIOPProfile:428");
    }
    // Unlocked check; initTransports checks again under initChainLock.
    if (serverProfile == null)
      initTransports();

    if (Trc.enabled()) {
      Trc.complete(Trc.FINEST, CLASS, "getServerIIOPProfile:433");
    }
    return serverProfile;
  }

  /**
   * @see com.ibm.CORBA.transport.Transport#getHostIPAddress(java.lang.String)
   */
  @Override
  public String getHostIPAddress(String hostName) {
    try {
      // An unresolvable name becomes INTERNAL with COMPLETED_MAYBE rather than an
      // UnknownHostException.
      return InetAddress.getByName(hostName).getHostAddress();
    } catch (UnknownHostException e) {
      Trc.warn(e, CLASS, "getHostIPAddress:445");
      INTERNAL se = new INTERNAL(e.toString(), 0x4942F5B6, CompletionStatus.COMPLETED_MAYBE);
      se.initCause(e);
      throw se;
    }
  }

  /**
   * Walks each chain's channels, finds the GIOP inbound and ORB inbound channels by factory type,
   * and puts this ORB into their property bags. An ORB that differs from the one already stored is
   * reported through ffdc and then replaced.
   */
  private void setORBConfigForChainGroup(ChainData[] chains, int listenerPort) {
    // pass ORB to ChannelFramework to give to Channel factories

    Map inboundEventLoopConfig = null;
    // Declared outside the chain loop, so each one keeps the last matching bag found in any
    // earlier chain.
    Map inboundConfig = null;
    if (Trc.enabled()) {
      Trc.begin(Trc.FINEST, CLASS, "setORBConfigForChainGroup:485");
    }
    for (int i = 0; i < chains.length; i++) {
      ChannelData[] channels = chains[i].getChannelList();
      for (int j = 0; j < channels.length; j++) {
        Class factoryClass = channels[j].getFactoryType();
        // isAssignableFrom also matches subclasses of the two factory types.
        if (GIOPInboundChannelFactory.class.isAssignableFrom(factoryClass)) {
          inboundConfig = channels[j].getPropertyBag();
        } else if (ORBInboundChannelFactory.class.isAssignableFrom(factoryClass)) {
          inboundEventLoopConfig = channels[j].getPropertyBag();
          inboundORBChannelCount++;
        }
      }
      if (inboundEventLoopConfig != null) {
        // The ORB inbound channel is keyed by ORBChannelHelper.ORB, while the GIOP channel below
        // uses the literal "ORB" key.
        ORB c = (ORB) inboundEventLoopConfig.get(ORBChannelHelper.ORB);
        if (c == null) {
          inboundEventLoopConfig.put(ORBChannelHelper.ORB, theORB);
        } else if (c != theORB) {
          Trc.ffdc(theORB + " is now set in " + chains[i].getName() + " which already has ORB " + c, CLASS, "setORBConfigForChainGroup:517");
          inboundEventLoopConfig.put(ORBChannelHelper.ORB, theORB);
        }
      }
      if (inboundConfig != null) {
        ORB c = (ORB) inboundConfig.get("ORB");
        if (c == null) {
          inboundConfig.put("ORB", theORB);
        } else if (c != theORB) {
          Trc.ffdc(theORB + " is now set in " + chains[i].getName() + " which already has ORB " + c, CLASS, "setORBConfigForChainGroup:534");
          inboundConfig.put("ORB", theORB);
        }
      }

      // Trace only: logs every channel's properties after the ORB has been set.
      if (Trc.enabled()) {
        for (int j = 0; j < channels.length; j++) {
          Map props = channels[j].getPropertyBag();
          if (Trc.enabled()) {
            Trc.info(Trc.FINER, "Chain=", chains[i].getName(), " Channel=", channels[j].getName(), "[", channels[j].getFactoryType(), "] properties= ", props, CLASS,
                "setORBConfigForChainGroup:547");
          }
        }
      }
    }
    if (Trc.enabled()) {
      Trc.complete(Trc.FINEST, CLASS, "setORBConfigForChainGroup:553");
    }
  }

  public GIOPConnectionTable getConnectionTable() {
    return connTable;
  }

  /**
   * @see com.ibm.CORBA.transport.Transport#shutdown()
   */
  @Override
  public void shutdown() {
    if (Trc.enabled()) {
      Trc.begin(Trc.FINEST, CLASS, "shutdown:575");
    }

    // deregister from inbound and outbound channels
    connTable.shutdown();
    // The connection table and the plugin are shut down before their references are nulled; after
    // this, methods that use theORB, connTable or iiopChannelPlugin find null.
    iiopChannelPlugin.shutdown();
    channelFramework = null;
    connTable = null;
    iiopChannelPlugin = null;
      // Clean up this ORB from the GIOPChannelHelper cache.
    GIOPChannelHelper.cleanUp((com.ibm.CORBA.iiop.ORB)theORB);
    theORB = null;

    if (Trc.enabled()) {
      Trc.complete(Trc.FINEST, CLASS, "shutdown:584");
    }

  }

  /**
   * @see com.ibm.CORBA.iiop.ORBForTransports#getUserSpecifiedLocalHost()
   */
  @Override
  public String getUserSpecifiedLocalHost() {
    return theORB.getUserSpecifiedLocalHost();
  }

  /**
   * @see com.ibm.CORBA.iiop.ORBForTransports#getProperty(java.lang.String)
   */
  @Override
  public String getProperty(String name) {
    return theORB.getProperty(name);
  }

  /**
   * @see com.ibm.CORBA.iiop.ORBForTransports#setTransportData(java.lang.Object)
   */
  @Override
  public void setTransportData(Object o) {
  }

  /**
   * @see com.ibm.CORBA.iiop.ORBForTransports#getTransportData()
   */
  @Override
  public Object getTransportData() {
    return null;
  }

  @Override
  public ORBConnection createORBConnection() {
    return null;
  }

  @Override
  public ORBConnection createORBConnectionForServer() {
    return null;
  }

  /**
   * @see com.ibm.CORBA.iiop.ORBForTransports#createListener(int port)
   */
  @Override
  public void createListener(int arg0) {
    // Only logs a warning; listeners belong to the ORB chain group.
    Trc.warn(new IOException("You should set up the listener in the ORB chain group"), CLASS, "createListener:659");
  }

  /**
   * @see com.ibm.CORBA.iiop.ORBForTransports#destroyListener(int port)
   */
  @Override
  public void destroyListener(int arg0) {
    // Only logs a warning; nothing is destroyed here.
    Trc.warn(new IOException("Listeners must be destroyed while destroying or shuttingdown the ORB chain group"), CLASS, "destroyListener:676");
  }


  /**
   * Waits for one chain to start and then reads its listening port. waitForStart is cleared by a
   * start, a stop or a destroy event, or by a failure to register. getListenerPort must be called
   * while holding this object's monitor because it calls wait.
   */
  private static class ChainEnquirer implements ChainEventListener
  {
    private final ChannelFramework channelFramework;
    private final String chainName;
    /**
     * Read and written under this object's monitor.
     */
    private boolean waitForStart = true;
    private int listeningPort = 0;

    ChainEnquirer (ChannelFramework channelFramework, String chainName)
    {
      if (Trc.enabled()) Trc.begin(Trc.FINEST, CLASS, "ChainStartListener:713");

      this.channelFramework = channelFramework;
      this.chainName = chainName;
      try
      {
        // If registration fails, the wait flag is cleared so getListenerPort returns 0 at once.
        channelFramework.addChainEventListener(this, chainName);
        if (Trc.enabled()) Trc.complete(Trc.FINEST, CLASS, "ChainStartListener:719");
      }
      catch (ChainException e)
      {
        endWaiting();
        if (Trc.enabled()) Trc.fail(e, CLASS, "ChainStartListener:723");
      }
    }

	public void chainStarted (ChainData chainData)
	{
	  if (Trc.enabled()) Trc.begin(Trc.FINEST, CLASS, "chainStarted:737");
      try
      {
        // Deregisters before reading the port; a failure here is ignored, and initTransports also
        // removes the listener in its finally block.
        channelFramework.removeChainEventListener(this, chainName);
      }
      catch (ChainException e)
      {
      }
      synchronized (this)
      {
        // Only the first start event while still waiting records a port.
        if (waitForStart)
        {
          try
          {
            // If the lookup throws, listeningPort stays 0 and the finally block still releases the
            // waiter.
            listeningPort = channelFramework.getListeningPort(chainName);
            if (Trc.enabled()) Trc.complete(Trc.FINEST, Trc.str(listeningPort), CLASS, "chainStarted:750");
          }
          catch (Exception e)
          {
            if (Trc.enabled()) Trc.fail(CLASS, "chainStarted:753");
          }
          finally
          {
            endWaiting();
          }
        }
      }
	}

    int getListenerPort()
    {
      if (Trc.enabled()) Trc.begin(Trc.FINEST, CLASS, "getListenerPort:768");
      // Looping guards against spurious wakeups; interrupts are swallowed and the wait resumes.
      while (waitForStart)
      {
        try
        {
          if (Trc.enabled()) Trc.info(Trc.FINER, "waiting ...", CLASS, "getListenerPort:772");
          this.wait();
        }
        catch (InterruptedException e) { }
      }
      if (Trc.enabled()) Trc.complete(Trc.FINEST, Trc.str(listeningPort), CLASS, "getListenerPort:778");
      return listeningPort;
    }

    private synchronized void endWaiting ()
    {
      waitForStart = false;
	  // Wakes the single caller waiting in getListenerPort.
	  this.notify();
    }

    /**
     * Deregisters this listener; a failure to deregister is ignored.
     */
    private void removeListener ()
    {
      try
      {
        channelFramework.removeChainEventListener(this, chainName);
      }
      catch (ChainException e)
      {
      }
    }

	public void chainInitialized (ChainData chain) { }

	/**
	 * A stop ends the wait with whatever port is recorded, 0 if none.
	 */
	public void chainStopped(ChainData chain) {
        if (Trc.enabled()) Trc.info(Trc.FINER, CLASS, "chainStopped:806");
        endWaiting();
     }

	public void chainUpdated(ChainData chain) { }

    /**
     * A destroy also ends the wait, so initTransports does not block forever.
     */
    public void chainDestroyed(ChainData chain) {
      if (Trc.enabled()) Trc.info(Trc.FINER, CLASS, "chainDestroyed:819");
      endWaiting();
    }

  }

  /**
   * @return the count of inbound ORB channels.
   */
  public int getInboundORBChannelCount() {
    // Set only by setORBConfigForChainGroup.
    return inboundORBChannelCount;
  }

  /**
   * @return the fvdServerChannel
   */
  public ORBServerChannel getFvdServerChannel() {
    return fvdServerChannel;
  }
}
