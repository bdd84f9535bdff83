package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.nio.Aligner;
import com.ibm.jtc.orb.nio.BufferHandler;
import com.ibm.jtc.orb.nio.EncoderInputHandler;
import com.ibm.jtc.orb.nio.IDRInputHandler;
import com.ibm.jtc.orb.nio.SimpleBufferHandler;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.iiop.DataValueReader;
import com.ibm.rmi.util.PartnerVersionUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * GIOPEncoderInputHandler
 */
public class GIOPEncoderInputHandler extends EncoderInputHandler
{
	
	// The trace string for this class
    private static final String CLASS = GIOPEncoderInputHandler.class.getName();

	//
	// ThreadLocal storage for JTC handlers.  One form for CHANNEL, one
	// for PORTABLE
	
	// ThreadLocal storage for CHANNEL handlers
	private static ThreadLocal jtcCDRInputHandler = new ThreadLocal()
			{
				// Runs once per thread on the first get(), so each thread owns its handler and its
				// reader is never shared between threads.
				protected Object initialValue()
				{
					return AccessController.doPrivileged(new PrivilegedAction()
					{
					    public Object run() {
							// Create a new CDR-based handler for this thread
					        return new GIOPEncoderInputHandler(true);
					    }	
					});
				}
			};

	// ThreadLocal storage for PORTABLE handlers
	private static ThreadLocal jtcIDRInputHandler = new ThreadLocal()
			{
				protected Object initialValue()
				{
					return AccessController.doPrivileged(new PrivilegedAction()
					{
					    public Object run() {
							// Create a new IDR-based handler for this thread
					        return new GIOPEncoderInputHandler(false);
					    }	
					});
				}
			};
			
	/**
	 * isCDR picks the delegate: true gives a GIOPCDRInputHandler, false a GIOPIDRInputHandler, and
	 * each is given this handler as its owner.
	 */
	public GIOPEncoderInputHandler(boolean isCDR)
	{
		// Create the reader for this connection
		
		// CHANNEL runtime: use a CDR reader
		if (isCDR) {

			// Create the delegate object that does the work for us.
	        reader = (DataValueReader) AccessController.doPrivileged(new PrivilegedAction() {
	            public Object run() {
	                return new GIOPCDRInputHandler(GIOPEncoderInputHandler.this);
	            }
	        });
		} else {
			// PORTABLE runtime: use an IDR reader
			// Create the delegate object that does the work for us.
	        reader = (DataValueReader) AccessController.doPrivileged(new PrivilegedAction() {
	            public Object run() {
	                return new GIOPIDRInputHandler(GIOPEncoderInputHandler.this);
	            }
	        });
		}
	}
	
	/**
	 * Get a suitable input handler for the given buffer handler.
	 * The handler is stored in ThreadLocal storage, one per thread
	 * for each runtime type.
	 */
	public static GIOPEncoderInputHandler getHandler(SimpleBufferHandler handler)
	{
	    if (Trc.enabled()) Trc.begin(Trc.FINEST, CLASS, "getHandler");

		// The handler that we're returning
		GIOPEncoderInputHandler jtcHandler = null;
		boolean usePortableRuntime = false;
		boolean unavailable = false;

		// See if we can get a handler of the right type for this connection...
		if (handler.getConnection() != null)
		{
			int usePortableRuntimeInt = 0;
			
			short clientVersion = handler.getConnection().getPartnerExtended();
	
			// Set locals based on version information stored in the ORB instance
			if (handler.getORB() instanceof com.ibm.rmi.corba.ORB)
			{
				boolean fVersionsEnabled = 
					((com.ibm.rmi.corba.ORB)handler.getORB()).isSchemaEnabled();
	
				// The portable runtime is chosen only when the ORB has schemas enabled and the
				// partner version allows them; any other ORB type leaves this at 0, which means
				// CDR.
				usePortableRuntimeInt = (fVersionsEnabled && PartnerVersionUtil.isUseSchemaEnabled(clientVersion)) ? 1 : 0;

				// A partner version of 0 or -1 counts as unknown and forces the channel runtime
				// whatever the schema check said.
				unavailable = 
					(clientVersion == 0 || clientVersion == -1);

			}
			if (unavailable) {
				usePortableRuntime = false;
			} else { 
				usePortableRuntime = (usePortableRuntimeInt != 0);
			}
		} else {
			// Default is the channel runtime
			usePortableRuntime = false;
		}

		// If portable runtime required for remote partner id, use IDR input handler
		if (usePortableRuntime)
		{
			// Get an IDR input handler
			jtcHandler = (GIOPEncoderInputHandler)jtcIDRInputHandler.get();
		} else {
			// Get a CDR input handler
			jtcHandler = (GIOPEncoderInputHandler)jtcCDRInputHandler.get();
		
			// If the current reader is an IDRInputHandler, this has been a PORTABLE
			// connection.  To be compatible with CHANNEL clients, we need a CHANNEL runtime reader
			// for this connection.
			if (jtcHandler.reader instanceof IDRInputHandler) {

				// The cached CDR handler holds an IDR reader, so it is replaced rather than
				// reused; storing the replacement means later calls on this thread skip this step.
				GIOPEncoderInputHandler newHandler =
					(GIOPEncoderInputHandler)AccessController.doPrivileged(new PrivilegedAction() {
						public Object run() {
							return new GIOPEncoderInputHandler(true);
						}
					});

				// Use new handler for this connection and all future usages, 
				// store new handler in thread local
				jtcHandler = newHandler;
				jtcCDRInputHandler.set(newHandler);
			}
		}					

		// Set the encoder mode each time
		jtcHandler.setMode((byte)1);
		
	    if (Trc.enabled()) Trc.complete(Trc.FINEST, jtcHandler.reader, CLASS, "getHandler");
		return jtcHandler;
	}

    /**
     * Alignment and reads go to the reader fixed at construction, so behaviour follows the CDR or
     * IDR choice made there.
     */
    public int alignAndCheck(int numBytes, int copyCount) { 
    	return reader.alignAndCheck(numBytes, copyCount);
    }
 
    public int alignAndCheck(Aligner aligner, int numBytes, int copyCount) { 
    	return reader.alignAndCheck(aligner, numBytes, copyCount);
    }
 
    public byte read_octet() { 
    	return reader.read_octet();
    }

    public void unsetDataHandler() {
    	reader.unsetDataHandler();
    }

    // Override to set the encoder mode after changing the data handler.
    public BufferHandler setDataHandler(BufferHandler dataHandler) {
		// Mode 1 is the value getHandler sets, so a handler keeps that mode when it moves to a new
		// buffer.
		BufferHandler result = super.setDataHandler(dataHandler);
		setMode((byte)1);
		return result;
	}
}
