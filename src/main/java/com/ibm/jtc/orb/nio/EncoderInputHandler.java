/*
 * Wraps a reader that decodes received message buffers, choosing between a CDR reader and an IDR
 * reader and forwarding each shown stream operation to whichever is current. The choice needs the
 * ORB's schema setting enabled and a partner extended value other than 0 or -1 that
 * PartnerVersionUtil accepts. Setting GIOP versions, a data handler or a connection may later
 * upgrade a CDR reader to IDR, passing its buffers and code sets on. The shown code only switches
 * from CDR to IDR, never back.
 */
package com.ibm.jtc.orb.nio;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

public class EncoderInputHandler extends EncoderInputStream {

	private final static String CLASS = EncoderInputHandler.class.getName();

	private static final long serialVersionUID = 0;

    /**
     * Only the handler's connection supplies partnerExtended; without a connection it stays 0 and
     * the CDR reader is chosen.
     */
    public EncoderInputHandler(BufferHandler handler) {
        short partnerExtended = 0;
        
        if (handler.getConnection() != null)
            partnerExtended = handler.getConnection().getPartnerExtended();

        // The cast requires the handler's ORB to be the RMI ORB, otherwise ClassCastException is
        // thrown.
        ORB orb = (ORB)handler.getORB();
        boolean partnerUseSchema = false;
        boolean useSchemaForThisStream = false;
        boolean useSchemaEnabled = orb.isSchemaEnabled();

        if (partnerExtended != 0 && partnerExtended != -1)
            // If tests are applicable and ORB property is enabled,
            // based on the partner values set the useSchemaForStream to
            // true, else set it to false.
            if (useSchemaEnabled)
                partnerUseSchema = PartnerVersionUtil.isUseSchemaEnabled(partnerExtended);
	
        if (partnerUseSchema) {
            reader = new IDRInputHandler(handler, this);
            useSchemaForThisStream = partnerUseSchema;
        } else {
            reader = new CDRInputHandler(handler, this);
            useSchemaForThisStream = partnerUseSchema;
		} 
	
		this.useSchemaForStream = useSchemaForThisStream;
	
		if (Trc.enabled()) Trc.info(Trc.FINEST,
									"useSchemaForStream --> " + useSchemaForStream, 
									" reader " + reader, 
									CLASS, 
									"init<BufferHandler>101");
	}
	
	public EncoderInputHandler() {
	}
	
	/**
	 * Switches the reader to IDR if both the ORB and the partner support schema use.
	 */
	public void switchIfSchemaEnabled(org.omg.CORBA.ORB orb, short partnerExtended) {
		
		// The check below does nothing once the reader is IDR or when the ORB is not the RMI ORB,
		// so calls from several setters leave one reader in place.
		if (Trc.enabled()) Trc.begin1(Trc.FINEST, partnerExtended, CLASS, "switchIfSchemaEnabled");
		
		// If IDR input handler is not set previously
		if(!(reader instanceof IDRInputHandler) && orb instanceof ORB) {
			
			boolean partnerUseSchema = false;
			boolean useSchemaForThisStream = false;
			boolean useSchemaEnabled = ((ORB)orb).isSchemaEnabled();
			
			if (partnerExtended != 0 && partnerExtended != -1) {
				
				// If tests are applicable and ORB property is enabled, 
				// based on the partner values set the useSchemaForStream 
				// to true, else set it to false. 
				if (useSchemaEnabled) {
					partnerUseSchema = PartnerVersionUtil.isUseSchemaEnabled(partnerExtended);
				}
			}

			if (partnerUseSchema) {
				// Assumes the current reader is a CDRInputHandler; its data handler and code sets
				// move to the new IDR reader.
				reader = new IDRInputHandler((CDRInputHandler) reader, this);
				useSchemaForThisStream = partnerUseSchema; 
				if (Trc.enabled()) {
					Trc.info(Trc.FINEST,
								"switching the reader to IDR",
								CLASS, 
								"switchIfSchemaEnabled135");
				}	
			}  
			// Reached only when a switch was considered, so the flag is also rewritten to false
			// when the partner value is rejected.
			this.useSchemaForStream = useSchemaForThisStream;
		}  		
	}
	 
	@Override
	public final void setGIOPVersions(byte major, byte minor, 
									  short partnerMajor, short partnerMinor, short partnerExtended) {
		// Switching first lets the new reader, not the replaced one, receive the versions.
		switchIfSchemaEnabled(orb(), partnerExtended);
		reader.setGIOPVersions(major, minor, partnerMajor, partnerMinor, partnerExtended);
	}
	
	public BufferHandler getBufferHandler() {
		return reader.getBufferHandler();
	}

	public BufferHandler setDataHandler(BufferHandler dataHandler) {
		if (dataHandler.getConnection() != null) {
			// Without a connection there is no partner value, so the reader is kept and only the
			// handler changes.
			switchIfSchemaEnabled(dataHandler.getORB(), dataHandler.getConnection().getPartnerExtended());
		}

		return reader.setDataHandler(dataHandler);
	}


	@Override
	public void skip(int n) {
		reader.skip(n);
	}
	
	public final void addNextBuffer(WsByteBuffer[] buffers) {
		reader.addNextBuffer(buffers);
	}


	public final Object getData() {
		return reader.getData();
	}

	public void setConnection(Connection connection) {
		
		// connection must be non-null; the switch uses this stream's own ORB, unlike
		// setDataHandler, which uses the handler's ORB.
		switchIfSchemaEnabled(orb(), connection.getPartnerExtended());
		reader.setConnection(connection);
	}

}
