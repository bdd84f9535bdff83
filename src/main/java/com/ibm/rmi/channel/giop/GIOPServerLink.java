package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.channel.ChannelTransportConnection;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.ORB;
import com.ibm.wsspi.channel.base.InboundProtocolLink;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.tcp.channel.TCPConnectionContext;

public class GIOPServerLink extends InboundProtocolLink {

    // The trace string for this class
    private static final String CLASS = GIOPServerLink.class.getName();
    

    private GIOPChannelConfig giopConfig = null;
    private GIOPChannelPlugin giopPlugin = null;
    
    private GIOPServerChannel giopChannel = null;

    
    
    private Connection conn = null;
    private GIOPConnection giopConn = null;
    
    /**
     * init binds the link to its virtual connection before the configuration and channel are
     * stored.
     */
    public GIOPServerLink(VirtualConnection vc, GIOPChannelConfig config, GIOPServerChannel channel) {
        init(vc);
        giopConfig = config;
        giopChannel = channel;
    }
 
    /**
     * Returns the application interface (see InboundVirtualConnection).
     * 
     * @see com.ibm.wsspi.channel.base.InboundProtocolLink#getChannelAccessor()
     */
    public Object getChannelAccessor() {

        // Null until ready has run.
        return giopConn;
    }
    
    
    /**
     * Order matters here: the Connection and transport are linked to the GIOPConnection before the
     * first read, so incoming messages already have a complete connection to go to.
     */
    public void ready(VirtualConnection inVC) {

        // Get the next link in the channel stack (the TCP link), and get the TCP connection 
        // context which is the device interface of the TCP channel.
        TCPConnectionContext tcc = (TCPConnectionContext)getDeviceLink().getChannelAccessor();

        // Get the name of the thread pool to dispatch threads on.
        String threadPoolName = (String) inVC.getStateMap().get("TCP_THREADPOOL_NAME");

        if (Trc.enabled())
            Trc.info(Trc.FINEST, "local=", tcc.getLocalAddress().getHostName(), ":", Trc.str(tcc.getLocalPort()), 
                ", remote=", tcc.getRemoteAddress().getHostName(), ":", Trc.str(tcc.getRemotePort()),
                CLASS, "ready:136");     

        // Call the GIOP Channel Plugin to get a reference to a Protocol class.
        try {
            // If the plugin lookup fails, the error is logged and setup continues with giopPlugin
            // left as it was, possibly null.
            giopPlugin = giopConfig.getGIOPChannelPlugin();
        } catch (Exception e) {
            Trc.ffdc(e, CLASS, "ready:142");
        }
        
        ORB orb = giopConfig.getOrb();
         
        // Create a connection object which will handle some 
        // GIOP-ish things, such as fragmentation and states for this server connection.
        conn = new Connection(orb, orb.getServerGIOP(), true);
        
        // Create a ChannelTransportConnection object as the interface between the dumb
        // transport on one side and the smart transport on the other side.
        ChannelTransportConnection sTrans = new ChannelTransportConnection(orb);
        
        // Register the connection with the ConnectionTable.
        ServerConnectionKey sc = new ServerConnectionKey(
            tcc.getRemoteAddress().getHostAddress(), tcc.getRemotePort());
            // Connections are keyed by the remote host address and port.
            giopConfig.getConnectionTable().addConnection(sc, conn);
                        
        // Create the (channel) GIOPConnection for the current connection 
        // to implement channel-dependent methods (read and write).  We are an ACCEPTOR.
        giopConn = new GIOPConnection(inVC, this, conn, 
            sTrans, giopConfig, giopPlugin, 
            tcc, threadPoolName);

        // Allow the transport connection to get the GIOP connection.
        sTrans.setConnectionContext(giopConn);
        
        // Give the connection object the GIOP connection.
        conn.setContext(sTrans, giopConn);
        
        // Get the interface that this connection will use for reading and kick off the channel
        // framework's messaging.
        MessageReader readInterface = (MessageReader)giopConn.getReadInterface();

        try {
            readInterface.readFirstMessage();
        } catch (Exception e) {
            Trc.ffdc(e, CLASS, "ready:171");
            // If the first read fails, the GIOP connection is closed with the same exception as
            // the cause.
            giopConn.closeConnection(e);
        } 
    }

    public void destroy(Exception e) {
        // no-op.
    }

    /**
     * Closes the connection once the GIOP connection permits it, then
     * closes the device link.
     */
    public void close(VirtualConnection inVC, Exception e){
        
        // Wait until the GIOP connection permits the close.
        giopConn.waitForPermissionToClose(e);

        // Tell the next channel to close.
        getDeviceLink().close(inVC, e);
    }

    public GIOPServerChannel getChannel() {
    	
    	return giopChannel;
    }

   }
