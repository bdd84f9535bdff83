package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.ras.Trc;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.util.LinkedList;

/**
 * Holds request data for a series of GIOP message fragments that have arrived 
 * but not yet all been processed
 */
final class FragmentQueue extends LinkedList{

	private static final long serialVersionUID = 0L;
   
	/** Instances of this class are not serializable. */
	@SuppressWarnings("serial")
	public Object writeReplace() throws ObjectStreamException{
		// The serialization runtime calls writeReplace before writing the object, so throwing here
		// makes any attempt to serialize a queue fail.
		throw new NotSerializableException (getClass().getName());
	}

	/** Class name used in trace */
	@SuppressWarnings("all")
	private static final String CLASS = FragmentQueue.class.getName();

	/** The timeout on waiting for another fragment - 0 means wait
	 * indefinitely */
	private final int fragTimeout;

    /** The request id for this FragmentQueue */
	final int requestId;
	
    /** The GIOP message type of the first fragment of the stream */
	final byte msgType;

	/** true if the last fragment has been received */
	private boolean lastFragmentReceived = false;

	/** 
	 * Constructor
	 * @param requestId 
	 * @param msgType
	 * @param fragTimeout  0 to wait without a timeout
	 */
	FragmentQueue(int requestId, byte msgType, int fragTimeout){
		
		this.requestId = requestId;
		this.msgType = msgType;
		this.fragTimeout = fragTimeout;
	}

	/**
	 * Add next fragment
	 * @param segments
	 */
	synchronized void addNextFragment(WsByteBuffer[] segments){
		
		if( Trc.enabled()){
			Trc.info(Trc.FINEST,"Next fragment for ", GIOPUtil.messageTypeName (msgType), " message,"+
					" request number ", Trc.str (requestId) , Trc.hex (segments),
					CLASS,"addNextFragment:99");
		}

		// Each element is one fragment's whole buffer array, and getNextFragment removes them in
		// arrival order.
		this.add( segments);
		
		/* Notify the waiting thread (if any) that another
		 * fragment has arrived */
		this.notify ();
	}
	
	/**
	 * Add last fragment
	 * Sets the lastFragmentReceived field to true so that we know the queue
	 * will finish
	 * @param segments
	 */
	synchronized void addLastFragment(WsByteBuffer[] segments){
		
		// The flag and the buffers are added under one monitor hold, so finished() can never see
		// the flag set without the last fragment queued.
		this.lastFragmentReceived = true;
		addNextFragment (segments);
		
	    if( Trc.enabled()){
	        Trc.info(Trc.FINEST,"Last fragment received.",CLASS,"addLastFragment:112");
	    }
	    
	}
	
	/**
	 * Obtain the next fragment from the queue
	 * If no fragment is queued, waits for one - without limit if the
	 * fragment timeout is 0, otherwise until the timeout expires
	 * @return the buffers of the next fragment
	 */
	synchronized WsByteBuffer[] getNextFragment(){
		
		/* if there is data waiting for the calling thread then no
		 * need to wait for another fragment to arrive */
		if( this.size () > 0 ) return (WsByteBuffer[]) removeFirst ();
		

		/* No fragment timeout - wait until a fragment arrives */
		if ( fragTimeout == 0 ){

			// Loops because wait can return on a spurious wakeup or an interrupt with the queue
			// still empty. Interrupts are swallowed, so the thread keeps waiting.
			while( true ){				
				try{
					this.wait ();
					
					if( this.size () > 0) return (WsByteBuffer[])removeFirst ();

				}catch( InterruptedException ie){ /* ignored */ }
				
				if( this.size () > 0) return (WsByteBuffer[])removeFirst ();
			}
	
		}
		
		/* With a fragment timeout we may time out */
		long timeRemaining = (long)fragTimeout;
		// Uses a fixed deadline so repeated wakeups do not stretch the total wait. For example, a
		// fragTimeout of 5000 with a wakeup after 2000 ms leaves 3000 ms.
		long timeout = System.currentTimeMillis () + timeRemaining;

		while( true ){
			// Checked before waiting because wait(0) would block forever and a negative wait
			// throws IllegalArgumentException. A negative fragTimeout therefore times out at once.
			if( timeRemaining <= 0 ){
				
				/* we have timed out - no more fragments have arrived in time */
				throw GIOPUtil.fragmentTimeoutException (requestId,msgType);
			}
			
			try{
				this.wait (timeRemaining);
				
				/* after wait we get the size of the queue in case we have timed out 
				 * anyway but have some data */
				if( this.size () > 0) return (WsByteBuffer[])removeFirst (); 
			
			}catch( InterruptedException ie ){ /* ignored */ }			

			// Rechecked after an interrupt so that a fragment that has already arrived is returned
			// rather than lost to a timeout.
			if( this.size () > 0) return (WsByteBuffer[])removeFirst (); 
			
			timeRemaining = timeout - System.currentTimeMillis ();
		}
	}

	/**
	 * @return true if the last fragment has been received and there is no 
	 * unprocessed data
	 */
	synchronized boolean finished(){
		
		// Stays false while delivered fragments are still queued, so the caller keeps the queue
		// stored until it has been drained.
		return ( lastFragmentReceived && this.isEmpty ());
	}

}
// End of class FragmentQueue
