package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.CancelRequestException;
import com.ibm.CORBA.channel.giop.CloseConnectionMessageException;
import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPInboundChannelFactory;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.giop.GIOPReadSchedulingPolicy;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.GIOPVersionException;
import com.ibm.rmi.iiop.TransportService;
import com.ibm.websphere.channel.framework.ChannelData;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.channel.Channel;
import com.ibm.wsspi.channel.framework.ChannelFramework;
import com.ibm.wsspi.channel.framework.exception.ChannelException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;

/**
 * The implementation of GIOPChannelPlugin.
 */
public class GIOPChannelPluginImpl implements GIOPChannelPlugin {

    @SuppressWarnings("all")
    private static final String CLASS = GIOPChannelPluginImpl.class.getName();

    /**
     * Request timeout - used to set the expiry time for each call link -
     * set by init().
     */
    private int requestTimeout;

    /**
     * Fragment timeout - if one fragment is received then all others must
     * follow within this time - set by init().
     */
    private int fragmentTimeout;

    /**
     * Reference to the map which maps ORB channel vcf names to the app channel
     * instance - initialised the first time it is needed
     */
    private Map appChannelMap = null;

    /**
     * An array to store the app channels while they are being registered with
     * this object,  prior to initialising the app channel map when they are
     * first needed
     */
    private Channel [] appChannels;

    /** Channel number counter for the above */
    private int channelCount = 0;
    
	/** Reference to the ORB with which this PluginImpl is associated */
	private ORB orb;
    
	/** The TransportService - registered when the first channel is registered
	 * (used to get the number of app channels) */
    private TransportService transportService;
    
    /**  Number of app channels expected (obtained from the transportService) */
    private int maxAppChannel;
    
    private Object initLock = new Object();
    
    /**
     * Internal method for registering the app channel instances as they are
     * created by the chain.
     * @param chan - the ORB created channel to add to the list
     */
    @Override
    public synchronized void registerAppChannel(Channel chan) {
        
        // The first registration sizes the array from the transport service's inbound ORB channel
        // count, so init() must already have set orb. A registration beyond that count throws
        // ArrayIndexOutOfBoundsException.
        if ( channelCount == 0 ){ 
            transportService = (TransportService)(orb.getTransport());
            maxAppChannel = transportService.getInboundORBChannelCount();
            appChannels = new Channel[maxAppChannel];
        }
        
        synchronized(initLock){
	        appChannels[channelCount++] = chan;       

	        // Wakes initAppChannelMap once the last expected channel has been stored.
	        if( channelCount == maxAppChannel ){
	            initLock.notify();
	        }
        }
        
        if( Trc.enabled() ){
            Trc.info(Trc.FINEST, Trc.str ( channelCount ), " of ", 
            		Trc.str ( maxAppChannel ), " channels: " , chan, CLASS, "registerAppChannel:123");
        }
    }

    /**
     * Private method for access to the app Channel by vcf Name.
	 * Map lookup does not need to be synchronised as the value never changes
     * once it is initialised.
     */
    private Channel getORBChannel(String vcfName) throws ChannelException, InterruptedException{ 
        
        // Tested without a lock. initAppChannelMap tests again under the monitor, so the map is
        // built only once.
        if ( appChannelMap == null ) initAppChannelMap();
        return (Channel) appChannelMap.get ( vcfName );
    }
    
    /**
     * Creates the mapping from ORB vcf names to the app channel instance,
	 * waiting until all the channels have been registered.
     */
    private synchronized void initAppChannelMap() throws ChannelException, InterruptedException{
        
    	// A caller that waited on the monitor while another built the map returns here.
    	if ( appChannelMap !=  null) return;
    	
    	HashMap tempMap = new HashMap();
    	
        ChannelFramework framework = transportService.getChannelFramework(); 
        
        synchronized( initLock ){
            /* Wait until all the channels have been registered */
            if( channelCount < maxAppChannel ){
                // Waits for the remaining registrations. registerAppChannel notifies only when the
                // count reaches maxAppChannel.
                initLock.wait();
        	}
        }
        
	    //tempMap is a HashMap (not thread-safe)
	    //however, it is not used by any other thread until the appChannelMap is
	    //set from it, and the appChannelMap is not used until this method is through.
        for( int i=0; i<channelCount; i++){
        
	    	// Only the first internal running chain named after each app channel is searched for
	    	// factories.
	    	ChannelData[] factories = 
	    					framework.getInternalRunningChains( appChannels[i].getName())[0].getChannelList();


    		String vName = null;
    		
	        // If several factories on the chain are GIOP inbound, the last one's channel name is
	        // used. If none is, the app channel is stored under a null key.
	        for(int j=0; j<factories.length; j++ ){
	            Class factType = factories[j].getFactoryType(); 
	            if ( GIOPInboundChannelFactory.class.isAssignableFrom ( factType ) ){
	                vName = framework.getChannel( factories[j].getName()).getName();
	            }
	        }
    		tempMap.put( vName , appChannels[i] );
        }
        
        // The map is published only once it is complete, so getORBChannel never reads a partly
        // filled map.
        appChannelMap = tempMap;
        
        if ( Trc.enabled() ) {
            Trc.info(Trc.FINEST, appChannelMap, CLASS, "initAppChannelMap:202");
        }
        
        // The array is not read again once the map exists.
        appChannels = null;
    }

    @Override
    public void init(ORB iiopOrb){
        orb = iiopOrb;
        // Both timeouts are read once here, so later changes on the ORB are not seen.
        requestTimeout = orb.getRequestTimeout();
        fragmentTimeout = orb.getFragmentTimeout();
    }

    /**
     * Process an incoming message by checking for the header, and ensuring this 
	 * is a complete first fragment that can be passed back up the channel
     */
    @Override
    public WsByteBuffer[] processIncomingMsg(GIOPConnectionContext iiopConnCtx, 
    		WsByteBuffer[] segmentedMessageBuffers)	throws Exception {
        
        GIOPConnection iiopConn = (GIOPConnection)iiopConnCtx;

        // Get the walker for the headers
        HeaderWalker headerWalker = iiopConn.getHeaderWalker();
        
        if( Trc.enabled() ){
        	Trc.begin1(Trc.FINEST,headerWalker, CLASS, "processIncomingMsg:257");
        }
        
        try{
	        /* Check the GIOP Header and body to determine information on the 
	         * fragmentation of the message. If incomplete then
	         * save the progress in the dataStore. */
	        headerWalker.setBuffers( segmentedMessageBuffers );
	        headerWalker.readGiopHeader();
	        
	        HeaderWalker.Progress progress;
	        byte giopMsgType = headerWalker.getMsgType();
	        byte thisMsgType = giopMsgType;
	        
	        
			// The case values are the GIOP message type numbers. Any value above Fragment is
			// rejected by the default case.
			switch(giopMsgType) {
				//Request, Reply, LocateRequest, LocateReply
				case 0:
				case 1:
				case 3:
				case 4:
					
					thisMsgType = giopMsgType;
					progress = headerWalker.walkMessageHeader();
					
					break;
					
				//CancelRequest                    
				case 2: {
					
					// This id is that of the request being cancelled. The null return means
					// nothing is passed up the channel.
					int cancelRequestId = headerWalker.getRequestId();
					
					CancelRequestException exception = new CancelRequestException(
							"GIOPCancelRequest for " + cancelRequestId + " received");
					
					//put the exception in the data store for this request (processExceptionInDataStore) for exception handling
					processExceptionInDataStore(iiopConn, cancelRequestId, exception);
					
					if( Trc.enabled() ){
						Trc.complete(Trc.FINEST,"Received cancel message for request ",
											Trc.str(cancelRequestId), CLASS, "processIncomingMsg:275");
					}
					
					return null;
				}
	                        
				//CloseConnection 
				case 5: {
					
					CloseConnectionMessageException closeConnectionException = 
							new CloseConnectionMessageException("CloseConnection msg received");
					
					if( Trc.enabled() ){
						Trc.complete(Trc.FINEST,"Expected Exception for GIOPCloseConnection", CLASS, "processIncomingMsg:286");
					}
					throw closeConnectionException;
				}
	                        
				//MessageError
				case 6: {
					
					IOException ie = new IOException("MessageError msg received");
					iiopConn.markCloseConnection(ie);
					
					//CLOSE THE CONNECTION
					iiopConn.closeConnection( ie ); 
					
					if( Trc.enabled() ){
						Trc.complete(Trc.FINEST,"Received ", headerWalker.getMsgTypeName(), 
												" - closing down connection", CLASS, "processIncomingMsg:297");
					}
					return null;
				}
	                        
				// Fragment
				case 7: {
					/* For a fragment check for stored data because if there is none
					 * we don't expect a fragment so can ignore it */
					int requestId = -1;
					Object storedData = null;
					
					// True for GIOP 1.2 and later, and for any major version above 1. For 1.0 and
					// 1.1 fragments storedData stays null, so the fragment is discarded below.
					if( headerWalker.getMajor() > 1 || headerWalker.getMinor() > 1) {
						/* Fragments only carry a request id if the GIOP version is 1.2 or
						 * above - if this is a fragment from a lower GIOP version
						 * requestId will remain -1 as defined above. */
						requestId = headerWalker.getRequestId();
						storedData = iiopConn.retrieveRequestData(requestId);
					}
					
					if( storedData instanceof HeaderWalker.Progress ){
						
						HeaderWalker.Progress oldProgress = (HeaderWalker.Progress) storedData;
						// A Fragment header carries no type of its own, so the type is taken from
						// the first fragment's stored progress.
						thisMsgType = oldProgress.mType;
						
						// A walk that paused inside reply exception data resumes in the
						// reply-status walker, seeded with this fragment's GIOP header.
						if( oldProgress.isReplyStatusMode () ){
					    	ReplyStatusWalker replyWalker = iiopConn.getReplyStatusWalker();
							replyWalker.setGIOPHeaderData( headerWalker ); 
							headerWalker = replyWalker;
						}

						progress = headerWalker.continueWalk(oldProgress);
						// giopMsgType stays Fragment, so the code after the switch does not store
						// this progress. If the walk is complete and nothing follows, it clears
						// the request data.
						break;
					}
					else if( storedData instanceof FragmentQueue ){ 
														
						FragmentQueue queue = (FragmentQueue)storedData;
						thisMsgType = queue.msgType;
 
						// Once a queue exists, fragments skip the header walk and go straight to
						// the thread blocked in getNextFragment.
						if ( headerWalker.msgHasFragmentToFollow() ){							
							queue.addNextFragment( segmentedMessageBuffers );
						}else{
							queue.addLastFragment( segmentedMessageBuffers );
						}
                       
						if ( Trc.enabled() ){
							Trc.complete(Trc.FINEST,"Received fragment for request ", 
													Trc.str( requestId ), " - enqueued", CLASS,"processIncomingMsg:347");
						}
						return null;
					}
					else if( storedData instanceof IOException ){
						
						IOException ie = (IOException)storedData;					
						if( Trc.enabled() ){
							Trc.fail(Trc.FINEST, "Exception in dataStore ",	Trc.str( requestId ), ie, CLASS, "processIncomingMsg:353");
						}
						
						// throw the exception so error processing can continue
						throw ie;
					}
					else if( storedData == null){
						
						if ( Trc.enabled() ){
							Trc.complete(Trc.FINEST, "discarding unexpected " +
									"fragment - request id:", Trc.str( requestId ), CLASS, "processIncomingMsg:360");
						}
						return null;
					}
					else{
						if( Trc.enabled() ){
							Trc.fail("Invalid request data for request ",
									Trc.str( requestId ), storedData, CLASS, "processIncomingMsg:365");
						}
						// Serious - message gets discarded
						throw new INTERNAL("Invalid request data " +
								"stored for req id "+requestId+": "+storedData);
					}
				}
	                        
				default:{                        
					throw new GIOPVersionException("Unknown message type = " + giopMsgType );
				}
			}  // end of switch
			
			// For a continued Fragment this id comes from the fragment's own header, which only
			// GIOP 1.2 and later carry.
			int requestId = headerWalker.getRequestId();
						
			// a reply status other than 0 (NO_EXCEPTION)
			if( thisMsgType == 1 
					&& headerWalker.getReplyStatus() != 0
					&& progress == HeaderWalker.HEADER_WALK_COMPLETE ){
						
				/* We have a reply with an exception, and a complete walk - so we need to set up 
				 * the data for walking the rest of the reply for fragmentation */

				/* Need to clear any stored data because if the reply is fragmented, we want 
				 * to continue from the new walker */
				iiopConn.clearRequestData( requestId );

				// From here on the data counts as a Reply even if it arrived as a Fragment. An
				// incomplete exception walk is therefore stored below, and a complete one is not
				// cleared as a last fragment.
				giopMsgType = thisMsgType;
						
				ReplyStatusWalker replyWalker = iiopConn.getReplyStatusWalker();
				replyWalker.setGIOPHeaderData( headerWalker ); 
				progress = replyWalker.walkReplyExceptionData(headerWalker.getReplyStatus());
			}

			if( progress == HeaderWalker.HEADER_WALK_COMPLETE ){
				
				/* No need to store any data or process an exception. If first fragment 
				 * then queue must be created with the message type of the first fragment. */
				
				if( headerWalker.msgHasFragmentToFollow() ){
					
					if( Trc.enabled() ){
						Trc.complete(Trc.FINEST,"Header complete - creating frag queue: " , 
								"reqId=", Trc.str( requestId ), CLASS, "processIncomingMsg:403");
					}
					
					// Later fragments with this request id are routed to this queue. They must
					// each arrive within fragmentTimeout of the reader starting to wait.
					iiopConn.storeRequestData(requestId, 
							new FragmentQueue(requestId, thisMsgType, fragmentTimeout));
					
				}else if( giopMsgType == 7 ){
					
					// discard the last fragment
					iiopConn.clearRequestData( requestId );
                      
					if( Trc.enabled() ){
						Trc.complete(Trc.FINEST,"Header complete - no frags to follow: reqId=", 
								Trc.str( requestId ), CLASS, "processIncomingMsg:412");
					}					
				}else{
					
					if( Trc.enabled() ){
						Trc.complete(Trc.FINEST,"Header complete - message not fragmented: " , 
								"reqId=", Trc.str( requestId ), CLASS, "processIncomingMsg:416");
					}
				}
	    
				/* Now we have finished the header walk - send the data through the channel. */

				headerWalker.rewindBuffers();
				// The buffers were rewound so the next layer reads the message from its start.
				return headerWalker.getBuffers();
			}else{
				/* not complete */                    
				if( giopMsgType != 7 ){
					// For a Fragment the new progress is not stored, and the entry already held
					// under this id is kept.
					iiopConn.storeRequestData(requestId, progress);
				}
			    
				if( Trc.enabled() ){
					Trc.complete(Trc.FINEST,"Header incomplete for request ", 
									Trc.str( requestId ), " storing progress: ", progress, CLASS,"processIncomingMsg:430");
				}
				return null;
			}   			
        } finally {
        	// Runs on every return and throw, so the walker keeps no reference to this message's
        	// buffers.
        	headerWalker.forgetBuffers();
        }
    }

    
    /**
     * Processes an exception caught by processIncomingMsg() to put it in the 
	 * appropriate place in the dataStore
     */
    private void processExceptionInDataStore( GIOPConnection iiopConn,	int requestId, IOException ie ){
		
         // With no entry for the id nothing is recorded, so a cancel for an unknown request has no
         // effect. A Progress entry has no reader waiting and is simply dropped. Any other entry
         // is replaced by the exception, which getNextFragment then throws.
         final Object oldData = iiopConn.retrieveRequestData( requestId );

         if( oldData != null ){
        
        	 if( oldData instanceof HeaderWalker.Progress ){
        		 /* Progress for this request id - we don't need it any more */
        		 iiopConn.clearRequestData( requestId );
        	}else{
        		/* store the exception in the dataStore, the next time the data
				 * is accessed in getNextFragment() it will be thrown.*/
        		iiopConn.storeException(requestId, ie);
        	}
        }
    }
    
    /**
     * Processes an incoming context - returns it unchanged.
     */
    @Override
    public GIOPMessageContext processIncomingContext( 
            GIOPConnectionContext which, GIOPMessageContext gmc) throws Exception{
        return gmc;
    }
    
/**********************************************************************/

    /**
     * Routes an incoming request
     * @param gmc this may be a reply as well as a new request, but the pulling
     * ORBChannel will work that out.
     */
    @Override
    public void routeIncomingRequest(GIOPConnectionContext which, 
            GIOPMessageContext gmc) throws Exception {
                
        GIOPConnection iiopConn = (GIOPConnection)which;
        Channel serverLevelChannel = null;
        
        //Check if this is a client connection in order to use the fvdChannel
    	if (! iiopConn.isServer()){
            if ( transportService == null ){ 
                transportService = (TransportService)(orb.getTransport());
                // The server channel is started only on the call that first sets transportService
                // here.
                transportService.getFvdServerChannel().start();
            }

            serverLevelChannel = transportService.getFvdServerChannel();
        }else{
            serverLevelChannel = getORBChannel( iiopConn.getServerChannelName());
        }
        
        CallLink entry = (CallLink)(serverLevelChannel.getConnectionLink(which.getVirtualConnection()));
        entry.setGIOPConnectionContext(which);

        // The link is kept, keyed by request id, only when a reply is expected to come back.
        if ( gmc.isResponseExpected() ){
            iiopConn.storeCallLink(gmc.getRequestId(), entry );
        }
        
        entry.processMessage ( gmc );
        
    }
    
    //Pass-through - returns the buffers unchanged
    @Override
    public WsByteBuffer[] processOutgoingMsg(GIOPConnectionContext which,
            WsByteBuffer[] buffers)throws Exception{
        return buffers;
    }

/*************************************************************************************/
    
    /**
     * Processes an outgoing context. Store the link so that the response can
     * be routed back to it when it arrives. This method can check that
     * an exception has not been stored for this request id and throw an I/O
     * exception if it has.
     */
    @Override
    public GIOPMessageContext processOutgoingContext(CallLink link, GIOPConnectionContext which,
            GIOPMessageContext gmc) throws Exception{

        GIOPConnection iiopConn = (GIOPConnection)which;
        
        /* First check the dataStore to see if an exception is stored. If so, 
         * throw it. */
        final Exception exp = iiopConn.retrieveException( gmc.getRequestId() );
        // An exception stored for this id by processExceptionInDataStore stops the outgoing
        // message. It is cast to IOException.
        if( exp != null){
            throw (IOException)exp;
        }
        
        /* Now check if it is a client connection */
        boolean serverMode = iiopConn.isServerMode(gmc,false);
        
        // On the server side, a reply with no more fragments ends the exchange, so its link is
        // dropped. On the client side, a request that expects a reply keeps its link.
        if ( serverMode && !gmc.isFragmentToFollow()){
            //No CallLink required for servermode replies.
            iiopConn.clearCallLink( gmc.getRequestId() );
        }else if ( !serverMode && ( gmc.isResponseExpected() ) ){
            
            // if a request timeout is set, associate an expiry time with the callLink
            long expiry = 0;
            // An expiry of 0 means no timeout. For example, a requestTimeout of 30000 gives an
            // expiry 30 s from now.
            if ( requestTimeout != 0 ) expiry = System.currentTimeMillis()+requestTimeout;
    
            iiopConn.storeCallLink( gmc.getRequestId(), link,expiry );
        }
        
        return gmc;
    }

    /**
     * Gives an error response to the call links whose requests have timed 
     * out.
     */
    private void cleanUpForRequestTimeout(GIOPConnectionContext which){
        
        GIOPConnection iiopConnection = (GIOPConnection)which;
        Object [] keys = iiopConnection.getCallLinkKeySet();

        for ( int i = 0; i<keys.length ; i++ ){
            
            // Only links whose expiry has passed are removed and failed.
            CallLink entry = iiopConnection.clearCallLinkIfTimeout(keys[i]);
            
            if ( entry != null ){
                entry.errorResponse(
                        new IOException("Timeout waiting for reply to request "
                                + iiopConnection.getIdForKey(keys[i])));
            }
        }

    }   
    
    /**
     * Routes an incoming reply to the call link for its request id
     */
    @Override
    public void routeIncomingReply(GIOPConnectionContext which, 
            GIOPMessageContext reply) throws Exception{
        
    	((GIOPConnection)which).clearCallLink(
    			reply.getRequestId() ).processMessage ( reply );
    	
    	// Expired links are swept only when some reply arrives on this connection.
    	cleanUpForRequestTimeout(which);
    }
    
    /**
     * Route an error response - this is called if an exception leaves the 
     * incomingMsg chain.
     */
    @Override
    public void routeErrorResponse( GIOPConnectionContext which, int requestId, Exception ex){

        GIOPConnection iiopConn = (GIOPConnection)which;
        
        /* since the error response will not come up from processIncomingMsg() we 
    	 * set the exception on the data store where it can be retrieved by whatever is
    	 * waiting for another fragment */
    	processExceptionInDataStore( (GIOPConnection) which, requestId, new IOException( ex.getMessage()));
    	
		/* now clear waiting CallLink */
		CallLink link = iiopConn.clearCallLink( requestId );
		
		if( link != null){
			link.errorResponse( ex );
		}
    }   

    /**
     * Routes a close connection - gives an error response to all waiting
	 * reply links on a client connection.
     */
    @Override
    public void routeCloseConnection( GIOPConnectionContext which, Exception ex){
    	
        GIOPConnection iiopConnection = (GIOPConnection)which;
        // The connection is marked closed in every case. Call links are failed only on a client
        // connection.
        iiopConnection.markCloseConnection( new IOException( ex.getMessage() ));
        
        if ( !iiopConnection.isServer() ){
            /* Next clear all waiting call links and pass the given exception to errorResponse() */
            Object [] keys = iiopConnection.getCallLinkKeySet();
            for ( int i = 0; i<keys.length ; i++ ){
                // Only links still waiting for a reply are removed and failed.
                CallLink entry = iiopConnection.clearCallLinkIfWaiting(keys[i]);
                if ( entry != null ) entry.errorResponse( ex );      
            }
        }
    }                

    /*********************************************************************/
    
    /**
     * Obtain the next fragment for the request. The fragment queue is only
     * removed once the last fragment has been processed.
     */
    @Override
    public WsByteBuffer[] getNextFragment(GIOPConnectionContext which, int reqId) 
    		throws CancelRequestException, CloseConnectionMessageException, IOException{
        
        GIOPConnection iiopConn = (GIOPConnection)which;
        Object data = iiopConn.retrieveRequestData(reqId );
    
        // An exception stored by a CancelRequest or routeErrorResponse is rethrown to the reader.
        if ( data instanceof IOException ){
            throw (IOException )data;
        }else if ( data == null ){
			// No stored data - no more fragments for this request;
			// minor code is the OMG minor code base + 8
			throw new MARSHAL("No more data available", 
					1330446344, 
					CompletionStatus.COMPLETED_NO);
        }
         
        FragmentQueue fragmentQueue = (FragmentQueue)data;
        // May block for up to the fragment timeout and then throw the fragment timeout exception.
        WsByteBuffer[] buffs = fragmentQueue.getNextFragment();
        
        /* Only remove the queue from storage if the last 
         * fragment has been processed */
        if ( fragmentQueue.finished()){
            // Until the last fragment has been taken, later calls find the same queue under this
            // id.
            iiopConn.clearRequestData( reqId );
        } 
        
        return buffs;
                
    }
    

    /*********************************************************************/

    /**
     * Finish a request by:
	 * clearing dataStore entry
	 * clearing the call link
     */
    @Override
    public void finishRequest(GIOPConnectionContext which, int reqId) {
    
        GIOPConnection iiopConn = (GIOPConnection)which; 

        iiopConn.clearRequestData(reqId);
        iiopConn.clearCallLink(reqId);
    }
    
    /*********************************************************************/

    /**
     * Return true if there is any pending reply or fragment data
     */
    @Override
    public boolean isBusy(GIOPConnectionContext which) {

    	GIOPConnection iiopConn = (GIOPConnection)which;
    	
    	// Busy while any call link or any request data is still held for the connection.
    	if (iiopConn.noCallLink() && iiopConn.noRequestData()){
    		return false;
    	} else {
    		return true;
    	}
    }

    
    /*************************************************************************/

	/**
	 * The scheduling policy for reads
	 */
	@Override
	public GIOPReadSchedulingPolicy getGiopReadSchedulingPolicy() {
		// Always EARLY read scheduling
        return GIOPReadSchedulingPolicy.EARLY;
	}
	
}//end of class
