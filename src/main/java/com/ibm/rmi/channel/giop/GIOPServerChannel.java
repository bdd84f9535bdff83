package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.GIOPVersionException;
import com.ibm.rmi.iiop.Message;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;
import com.ibm.wsspi.channel.Channel;
import com.ibm.wsspi.channel.ConnectionLink;
import com.ibm.wsspi.channel.Discriminator;
import com.ibm.wsspi.channel.base.InboundProtocolChannel;
import com.ibm.wsspi.channel.framework.ChannelData;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.channel.framework.exception.ChannelException;
import com.ibm.wsspi.tcp.channel.TCPConnectionContext;

import java.util.Map;

import org.omg.CORBA.ORB;

/**
 * The channel is also its own discriminator: getChannel and getDiscriminator both return this
 * instance.
 */
public class GIOPServerChannel extends InboundProtocolChannel implements Discriminator 
{
		
    // The trace string for this class
    private static final String CLASS = GIOPServerChannel.class.getName();

    // The GIOP-specific channel configuration
    private GIOPChannelConfig giopConfig;
    
    // Channel name for debugging
    private String channelName;

    // The interface that this VC's ConnectionLink will host
    private Class appInterface = GIOPConnectionContext.class;
    
    // The interface that this device link will host
    private Class devInterface = TCPConnectionContext.class;

    // The type of data on which this channel discriminates
    private Class discrimDataType = WsByteBuffer.class;

    // The kind of context that this data specifies
    private Class discrimType = GIOPMessageContext.class;

    // The ORB for this channel
    private ORB orb = null;
	    
    public GIOPServerChannel(ChannelData channelData) {

        super(channelData);

        channelName = channelData.getExternalName();
    }
 
    /*******************************************************************
     *   Discriminator methods
     *******************************************************************/
    /**
     * Discriminates WsByteBuffers for the GIOPServerChannel channel.
     *
     * @param vc connection parameter (unused)
     * @param data the buffers to be discriminated
     * @return discriminator STATUS (0=no match, 1=match, -1=maybe)
     */
    public int discriminate(VirtualConnection vc, Object data) {

        WsByteBuffer[] buffers = (WsByteBuffer[]) data;
        byte[] bytes = null;
        // -1 means "maybe". It is returned when no header bytes could be gathered, so the data can
        // be discriminated again once more has arrived.
        int statusCode = -1;
        int magic = 0;

        // A GIOP header is 12 bytes. With fewer than 12 bytes in the first buffer and no other
        // buffers, bytes stays null and the status stays -1. With several buffers they are all
        // joined and checked together.
        if (buffers[0].position() < 12) {
            // The TCP channel doesn't guarantee we have a full header.  
            if (buffers.length > 1)
                bytes = WsByteBufferUtils.asByteArray(buffers);
        } else {

            // The utility takes a buffer, start and end.
            bytes = WsByteBufferUtils.asByteArray(
                buffers[0], 0, 12);
        }

        if (bytes != null) {
            try {
                // Any normal return counts as a match whatever the magic value, which is only
                // traced. A GIOPVersionException means no match.
                magic = Message.discriminate(bytes, 0);
                statusCode = 1;
            } catch (GIOPVersionException e) {
                statusCode = 0;
            }
        }

        if (Trc.enabled())
            Trc.info(Trc.FINEST, "status=", Trc.str(statusCode), " magic=", Trc.str(magic), 
                CLASS, "discriminate:154");

        return statusCode;
    }

    /**
     * Cleans up any discrimination code state for the GIOPServerChannel channel's key
     * 
     * Not applicable in this channel.
     *
     * @param vc connection parameter (unused)
     * @return void
     */
    public void cleanUpState(VirtualConnection vc) {
    	// Nothing to do
    }
  
  	/**
    * Gets the data type, which discriminates, for the channel.
    *
    * @return class type the type of data which this channel discriminates
    */
    public Class getDiscriminatoryDataType() {
        return discrimDataType;
    }
    
    /**
    * Gets the interface to the Channel for discrimination
    *
    * @return Channel the interface to the channel
    */
    public Channel getChannel() {
        return this;
    }
    
    /**
    * Gets weight for channel factory (not chain)
    *
    * @return int the weight of this channel relative to others
    */
    public int getWeight() {
        // The weight comes from the channel configuration, not from this class.
        return getConfig().getDiscriminatorWeight();
    }
    
    /**
    * Returns the discrimination type
    *
    * @return Class object
    */
    public Class getDiscriminatoryType() {
        return discrimType;
    }

    /**
    * Gets the discriminator object for this inbound channel
    *
    * @return Discriminator discriminator object
    */
    public Discriminator getDiscriminator() {
        return this;
    }
    
    /*******************************************************************
     *   Inbound Protocol Channel methods
     *******************************************************************/

    public ConnectionLink getConnectionLink(VirtualConnection connection) {
        // Each connection gets a new link sharing the current giopConfig, which stays null until
        // start or update has run.
        return new GIOPServerLink(connection, giopConfig, this);
    }

    /*******************************************************************
     *   Channel methods
     *******************************************************************/
    
    /**
    * Starts the channel
    */
    public void start() throws ChannelException {

        Map props = getConfig().getPropertyBag();

        // The ORB is read from the property bag only on the first start. Later starts put the kept
        // ORB back into the bag, so the rebuilt configuration sees the same ORB even if the bag
        // changed.
        if (orb == null) {
            // set up the ORB, if present, the first time in
            orb = (ORB)props.get("ORB"); 
        } else if (orb != null) {
            // Make sure we keep the ORB if it was specified.
            props.put("ORB", orb);
        }

      
        // Get the GIOP-specific channel configuration object.
        giopConfig = new GIOPChannelConfig(props);
    }

    /**
    * Stops the channel
    */
    public void stop(long millisec) throws ChannelException {
        // no-op
    }
    
    /**
    * Initializes the channel
    */
    public void init() throws ChannelException {
        // no-op
    }
    
    /**
    * Destroys the channel
    */
    public void destroy() throws ChannelException {
        // no-op
    }

    /**
    * Get the application interface type this channel is capable
    * of handling. 
    */ 
    public Class getApplicationInterface() {
        return appInterface;
    }

    /** 
     * Get the device interface type this channel is capable
     * 
     */
    public Class getDeviceInterface() {
        return devInterface;
    }

	/**
	 * Updates the channel with a new channel data object
	 * @param channelData
	 * 
	 */
	public void update(ChannelData channelData) {
        // Update keeps an ORB already captured but never captures one itself; only start reads the
        // ORB from the bag.
        Map props = channelData.getPropertyBag();

        if (orb != null) {
            // Make sure we keep the ORB if it was specified.
            props.put("ORB", orb); 
        }

        // Get the GIOP-specific channel configuration object.
        giopConfig = new GIOPChannelConfig(props);
	}
	/**
	 * Returns the channel name.
	 */
	public String getChannelName() {
		return channelName;
	}
}
