package com.ibm.rmi;

import com.ibm.jvm.ExtendedSystem;
import com.ibm.ws.buffermgmt.impl.WsByteBufferPoolManagerImpl;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Class ServiceContext contains the service context data attached 
 * to an inter-ORB message.
 */
public final class ServiceContext implements com.ibm.CORBA.iiop.ServiceContext {                           
	/**
	 * Integer identifier for this service context structure.
	 */
	private int  id;

	/**
	 * The context data attached to an inter-ORB message.
	 */
	private byte data[];
	

	/**                    
	 * Default empty constructor.
	 */
	public ServiceContext() {
	}
	
	/**                    
	 * Construct a ServiceContext given a context id and
	 * and an set of bytes representing the data to be sent as the service
	 * context.
	 *                
	 * @param  id  The id defining this service context.
	 * @param  data  An array of bytes containing data defining this service
	 * context.  
	 */
	public ServiceContext(int id, byte data[]) {
		this.id = id;
		// The array is kept as given, not copied. The no-arg constructor leaves data null until
		// read() runs.
		this.data = data;
	}
       
	/**
	 * Get the id defined for this service context. 
	 *
	 * @return int  The integer id for this service context.
	 */              
	public int getId() {
		return this.id;
	}
	
	/**
	 * Get the context data for this service context.
	 *
	 * @return byte[]  the context data.
	 */                                   
	public byte[] getContextData() {
		return this.data;
	}


	/**
	 * The context data as buffers, for the channel framework's stream handlers.
	 *
	 * @return WsByteBuffer[]  one buffer over the context data.
	 */
	public WsByteBuffer[] getContextBuffer() {
		return new WsByteBuffer[] { WsByteBufferPoolManagerImpl.getRef().wrap(this.data) };
	}

	/**                            
	 * Write this service context to an octet sequence.
	 *                
	 * @param os Marshal buffer to write to.
	 *                                         
         */
	public void write(OutputStream os) throws SystemException {
		// The order is id, length, raw bytes; read() consumes them in the same order. data must be
		// non-null here.
		os.write_long(id);     
		os.write_long(data.length);
		os.write_octet_array(data,0,data.length);                       
	}

	/**                                  
	 * Initialize service context using ServiceContext 
	 * data written to marshal buffer.
	 *
	 * @param is Marshal buffer to read from.
	 *                  
	 */                             
	public void read(InputStream is) throws SystemException {     
		this.id = is.read_long();
		// The length is read signed, so a value with the top bit set is negative and rejected
		// before allocating.
		int length = is.read_long();

		if (length < 0) {
                  throw new MARSHAL( "Encountered malformed request while " +
                                                   "reading service context",
						   1229126034,
						   CompletionStatus.COMPLETED_NO);
		}

		try {
		  // A huge positive length that exhausts memory becomes MARSHAL/COMPLETED_NO rather than
		  // an Error escaping the unmarshal.
		  this.data = (byte [])ExtendedSystem.newArray(byte.class, length, this);
		} catch ( java.lang.OutOfMemoryError e ) {
                  throw new MARSHAL( "Encountered malformed request while " +
                                                   "reading service context",
						   1229126034,
						   CompletionStatus.COMPLETED_NO);
		}

		// Reads exactly length octets; the stream must hold that many.
		is.read_octet_array(this.data,0,length);
	}         
} // class ServiceContext
