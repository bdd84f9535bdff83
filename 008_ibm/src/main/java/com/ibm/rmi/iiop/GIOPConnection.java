package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.org.omg.SendingContext.CodeBaseHelper;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.util.Condition;
import com.ibm.rmi.util.Lock;
import com.ibm.rmi.util.PartnerVersion;
import com.ibm.rmi.util.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;

public class GIOPConnection 
	extends com.ibm.rmi.iiop.Connection
	implements CDRConnection, PartnerVersion, ORBConnection
{

    	private static final int OPENING	= 1;
        /** Connection is open and available for I/O */
	private static final int ESTABLISHED	= 2;
        /** Closing because our side sent close */
	private static final int CLOSE_SENT	= 3;
        /** Closing because other side sent close */
	private static final int CLOSE_RECVD	= 4;
        /** Closing because error occured on connection */
	private static final int ABORT		= 5;
	/** Failing I/O because of error */
	private static final int FAILING	= 6;
	/**  closed */
	private static final int CLOSED		= 7;
	/** Object to signal that the last fragment has been received */
	private static Object END_FRAG = new Object();
	
	/** Object to signal that we have received a cancel */
	private static Object CANCEL_REQUEST = new Object();
	
	/** Keep track of all of the outgoing invocations */
	private Hashtable out_calls = new Hashtable();

        /** this is used to keep of the count of "requests" that this
            connection has - this is used for judging if the connection
            is busy in the sense of having unfinished requests
            or not
            For some purposes, other things besides requests such as
            pending messages from other side etc have to be considered
            as well - this is done separately along with this count
        */
        protected int requestCount = 0;
    
	/** Server object */
	protected ServerGIOP server;
	
        /** GIOP versions */
	private byte GIOPMajor = 1;
	private byte GIOPMinor = 0;

	private boolean firstMessage = true;

        /**
         * Indicates that this connection hasn't yet been used.
         */
        private boolean newConnection = true;
	
        /** Cached data to avoid IO */
	private Hashtable implementations = null;
	private Hashtable fvds = null;
	private Hashtable bases = null;

	private CodeBase codeBaseRef;

        /** States from streams */
        private boolean postInitialRequestContexts = false;
	private boolean postInitialReplyContexts = false;

        /** Current code sets */
	private int tcsChar = 0;
	private int tcsWChar = 0;

        /** FVD callback */
	private IOR codeBaseServerIOR = null;

	/** Delegate for getting FVDs back from client */
	private FVDCodeBaseDelegate cbDelegate;

	/** This is a String representation of the network parms */
	private String connectionString = null;

	/** Connection state */	
 	int state;

	/** Object for signalling state and dropping locks */
	private Condition event;
 
	/** Guards the connection state and the write lock flag */
	private Lock lock;

        /** Is the connection currently being written to */
	private boolean writeLocked;

	/**  
	 * Signify whether or not we've sent out the version id for a com.ibm. connection
	 */
	protected boolean versionIdSent = false;

	protected InputStream inputStream;
	protected OutputStream outputStream;

	//variables to support dealing with multiple message
	//in the buffers
	byte[] buf;
    
	private int startMsgOffset = 0;
	private int endDataOffset = 0;
	private int bytesAlreadyRead = 0;
	private int bufferSize = 2048;
	private int halfBufferSize = bufferSize/2;

	private int fragTimeout = 0;
        
	private TransportConnection transportConnection = null;

	//plug-ins obtained from the ORB when the GIOPConnection is constructed
	private PMIPlugin pmiServer;
	private LSDPlugin lsdPlugin; 
    
	public void pmiInit(){
		// Get access to the pmi server object held by the orb.
		if (orb != null){
			pmiServer = orb.getPMIServer();
		}
	}

    public void lsdInit(){
        // Get access to the LSD plug-in held by the orb.
        if (orb != null){
            lsdPlugin = orb.getLSDPlugin();
        }
    }

	public GIOPConnection(ORB orb, ServerGIOP server, 
								boolean cback)
	{
            if (ORBRas.isTrcLogging) 
                ORBRas.orbTrcLogger.entry(4132L, this, "<init>:292");
                    
		this.orb = (com.ibm.CORBA.iiop.ORB)orb;
		this.server = server;
		fragments = new Hashtable();
		bufferSize = orb.getBufferSize();
		halfBufferSize = bufferSize/2;
		buf = new byte[bufferSize];
		fragTimeout = orb.getFragmentTimeout();

		if (cback)
			isServer = true;

		state = OPENING;
		event = new Condition();
		lock = new Lock();
                
                
         pmiInit();
            lsdInit();

            if (ORBRas.isTrcLogging) 
                ORBRas.orbTrcLogger.exit(4100L, this, "<init>:329");
		
	}

	/*
	 * Partner version state and anything that might be affected
	 * by partner version needs to be synchronized with access to
	 * partner version.
	 */

	/** Version of other ORB */
	private short partnerMajor = 0;
	private short partnerMinor = 0;

	/** Extended version of other ORB */
	private short partnerExtended;

	/**
	 * Set the partnerMajor and minor versions. Synchronize to 
	 * insure that they are set atomically with respect to 
	 * the same internal state information.
	 * Only the first version set is kept; a conflicting one is traced.
	 */
	public synchronized void setPartnerVersion(short major, short minor)
	{	
		if ( partnerMajor == 0 ) 
		{
			partnerMajor = major;
			partnerMinor = minor;
			
				}
		else
		{
			if ( partnerMajor != major ||
				 partnerMinor != minor )
            {   if (ORBRas.isTrcLogging) 
                ORBRas.orbTrcLogger.trace(4112L, this, 
                    "GIOPConnection.setPartnerVersion:355",
                    "PartnerVersion conflict: partnerMajor="+partnerMajor
                        +" partnerMinor="+partnerMinor +" major="+major
                        +" minor="+minor);
            }
		}
	}
	
	/**
	 * Set the extended version.
	 */
	public synchronized void setPartnerExtended(short ext)
	{
		partnerExtended = ext;
	}
	
	/**
	 * Return the real partner major version. Normally major and minor are
	 * set together, but there is conceivably a potential race condition
	 * if major and minor are retrieved separately.
	 */
	public synchronized short getPartnerMajor()
	{
		return partnerMajor;
	}
	
	/**
	 * Return the real partner minor version. Normally major and minor are
	 * set together, but there is conceivably a potential race condition
	 * if major and minor are retrieved separately.
	 */
	public synchronized short getPartnerMinor()
	{
		return partnerMinor;
	}
	
	/**
	 * Get the extended version value.
	 */
	public synchronized short getPartnerExtended()
	{
		return partnerExtended;
	}

	/////////////////////////////////////////////////////////////////

	/**
	 * Testers for states. Stub side has to support this as well
	 * and make sure that the client sends things in the proper order.
	 */
	public synchronized boolean isPostInitialRequestContexts()
	{
		return postInitialRequestContexts;
	}	
	public synchronized boolean isPostInitialReplyContexts()
	{
		return postInitialReplyContexts;
	}

	////////// SET STATES /////////////////////

	public synchronized void setPostInitialRequestContexts()
	{
		postInitialRequestContexts = true;
	}
	public synchronized void setPostInitialReplyContexts()
	{
		postInitialReplyContexts = true;
	}

	////////// MANIPULATE

	// note it's assumed that the caller of this routine will
	// call getCodeBase right after doing this or from the same
	// thread as this routine is being called.
	//
	// The following routines could be made a lot neater, we might
	// need to create a CodeBase structure instead.
	public synchronized void setCodeBaseRef(IOR cbIOR)
	{
		codeBaseServerIOR = cbIOR;
	}
	public synchronized IOR getCodeBaseRef()
	{
		return codeBaseServerIOR;
	}

	// only call this when a codesets context reply occurs.

	// In order to reply to a service context with this data
	// this routine just remembers the code sets and assumes
	// that somebody else either does, or will do, the actual
	// call to putIOR.
	public synchronized void setCodeSets(int cs, int wcs)
	{
		tcsChar = cs;
		tcsWChar = wcs;
	}    
    
    public synchronized int getCharCodeSet()
    {
        return tcsChar;
    }
    
    public synchronized int getWCharCodeSet()
    {
        return tcsWChar;
    }


    /*************************
     * End of Charsets stuff
     ****************************/


	public CodeBase getFVDCodeBase()
	{
		if ( cbDelegate == null )
		{ 
			cbDelegate = new FVDCodeBaseDelegate(this);
		}
		return cbDelegate;
	}	
	
	/**********************************************************************
     *
     * Get/Set New stream methods
     *
     *********************************************************************/

	public InputStream getInputStream()
	{
		return inputStream;
	}

    public ServerGIOP getServerGIOP()
    {
        return this.server;
    }

	public boolean isVersionIdSent() {
		return versionIdSent;
	}
	
	public void setVersionIdSent() {
		versionIdSent = true;
	}

	/**
	 * createInputStream
	 *
	 * read enough bytes off the socket to read the GIOP header.
	 * Then read the message off the wire and creates and returns
	 * a new IIOPInputStream
	 */
	public IIOPInputStream createInputStream() throws Exception
	{
		if (ORBRas.isTrcLogging) 
                ORBRas.orbTrcLogger.entry(4100L, this, "createInputStream:454");
            
            
		Message message;
		
		//determine the # of bytes read that are still unprocessed
		bytesAlreadyRead=endDataOffset-startMsgOffset;
		
		IIOPInputStream is =null;

		byte[] endBuf=null;
	
		if( bytesAlreadyRead < 12 ) {
			if ((double)endDataOffset > .8*(double)halfBufferSize )	{
				byte[] temp=buf;
				buf=new byte[bufferSize];
				System.arraycopy(temp,startMsgOffset,buf,0,bytesAlreadyRead);
				startMsgOffset=0;
				endDataOffset=bytesAlreadyRead;
			}
		   readMoreData(buf,endDataOffset,12-bytesAlreadyRead,halfBufferSize-endDataOffset);	
		} 
				
		try {
			message=Message.createMessage(buf,startMsgOffset);
		} catch (GIOPVersionException gve) {
			IIOPOutputStream errOut= new IIOPOutputStream(orb,this);
			MessageErrorMessage err= new MessageErrorMessage((byte)1,(byte)2);
			errOut.setMessage(err);
			send(errOut,true);
			throw new GIOPVersionException();  
		}
 
		int messageSize=message.getSize();

		// Because GIOP version is encoded at two different places,
		// we will not know the version until message is created.
		if ( firstMessage ) 
		{
			GIOPMajor = message.getGIOPMajor();
			GIOPMinor = message.getGIOPMinor();
			firstMessage = false;
		}
		
		//check to see if there are enough bytes left in the main buffer 
		//to hold this message. 
		if ((startMsgOffset+messageSize)>buf.length)  {
			endBuf=new byte[Math.min(messageSize, Math.max(bufferSize, bytesAlreadyRead))];
			System.arraycopy(buf,startMsgOffset,endBuf,0,bytesAlreadyRead);
		}
 
		//check to see if more bytes must be read to complete the constructing of this message
		if(messageSize>bytesAlreadyRead) {
			if(endBuf==null) {
					int minbytes=-1;
					if ((double)(startMsgOffset+messageSize)>.8*(double)halfBufferSize )
						minbytes=messageSize-bytesAlreadyRead;
					else
						minbytes=halfBufferSize-endDataOffset;
					readMoreData(buf,endDataOffset,messageSize-bytesAlreadyRead,minbytes);
			} else {
					endBuf=readMessageRemainder(endBuf,bytesAlreadyRead,messageSize);
			}
		} 

		if(endBuf==null) {
			is = createStreamObject(buf,startMsgOffset,message);
			startMsgOffset+=messageSize;
		} else {
			is = createStreamObject(endBuf,0,message);
			endDataOffset=startMsgOffset;	
		}
    
		if (ORBRas.isTrcLogging) 
                ORBRas.orbTrcLogger.exit(4100L, this, "createInputStream:549");
                        
		return is;
	}



	private IIOPInputStream createStreamObject (byte[] buf,
                                      int offset,
                                      Message message)
                                      throws Exception
	{
		if (ORBRas.isTrcLogging) 
                ORBRas.orbTrcLogger.entry(4100L, this, "createStreamObject:566");
        
		switch (message.getType()) {
		case Message.GIOPRequest:
			((RequestMessage) message).setOrb((com.ibm.CORBA.iiop.ORB) orb);
					if (ORBRas.isTrcLogging) 
                ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:577");
			return new ServerRequestImpl(this, buf,(RequestMessage)message, offset);
        
		case Message.GIOPLocateRequest:
			((LocateRequestMessage) message).setOrb((com.ibm.CORBA.iiop.ORB) orb);
			break;
        
		case Message.GIOPReply:	
			if (ORBRas.isTrcLogging) 
                ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:588");
			return new ClientResponseImpl(this,buf, (ReplyMessage) message, offset);
        
		case Message.GIOPLocateReply:
		case Message.GIOPCloseConnection:
		case Message.GIOPMessageError:
		case Message.GIOPFragment:
		case Message.GIOPCancelRequest:
			break;
		default:
			
			if (ORBRas.isTrcLogging) 
                ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:616");
			throw new INTERNAL("Bad GIOP request"+message.getType(), 1229125000, CompletionStatus.COMPLETED_NO);
			
		}
		if (ORBRas.isTrcLogging) 
                ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:606");
		return new IIOPInputStream(this,buf, message, offset);
	}

	
	/**
	*   Reads the rest of a message of messageSize bytes into data, of
	*   which filled bytes are already present. The array grows as the
	*   bytes arrive and is returned with a length of messageSize.
	*/
	private byte[] readMessageRemainder(byte[] data, int filled, int messageSize) throws IOException {
		while (filled < messageSize) {
			if (filled == data.length) {
				int newLength = (int)Math.min((long)messageSize, 2L * data.length);
				byte[] grown = new byte[newLength];
				System.arraycopy(data, 0, grown, 0, filled);
				data = grown;
			}
			int chunk = data.length - filled;
			readMoreData(data, filled, chunk, chunk);
			filled += chunk;
		}
		return data;
	}

	/**
	*   Reads at least min and at most max bytes into buf at start.
	*   A failing read is retried up to five times before the
	*   IOException is passed on.
	*/
	private void readMoreData(byte[] buf, int start, int min, int max) throws IOException {
		int totalBytesRead = 0;
			
		while(totalBytesRead < max) {
			int numBytesRead = 0;
				
			int retries =0;
			while (true){
			try {
					numBytesRead=inputStream.read(buf, start+totalBytesRead, max-totalBytesRead);
					break;
				} catch (IOException x) {
					if (retries++ < 5)
						continue;
					else
						throw x;
				}
			}
						
			if (numBytesRead < 0) {
					throw new IOException("bytesRead < 0");
			}	

				
			totalBytesRead+=numBytesRead;

			if(totalBytesRead >=min)
					break;
		}
		
		if(buf==this.buf) {
			endDataOffset+=totalBytesRead;
			bytesAlreadyRead+=totalBytesRead;
		}

	}

	/*
	* processInput
	   The input stream is examined 
	   and dispatched according to the type of message. 
	*/

	void processInput(IIOPInputStream in) 
	{
		boolean setAddressingNeeded = false;
		if (ORBRas.isTrcLogging) 
                ORBRas.orbTrcLogger.entry(4100L, this, "processInput:685"); 
		com.ibm.CORBA.iiop.Message msg = in.getMessage();
		int msgType = msg.getType();
		String messageTypeString = null;
		Integer requestIdObj = new Integer(msg.getRequestId());
		
		if (msgType != Message.GIOPFragment) {
			// If fragments for this request
			// are to be processed, create a holder
			// and save the input stream saved so
			// that the fragments can be processed by
			// the worker thread in sequence
			if (msg.isFragmentToFollow()) {
				// only drop this input stream if there are 
				// fragments for this guy
				LinkedList ll = new LinkedList();
				fragments.put(requestIdObj,ll);
				in.setFragmented(true);
			} else {
				in.setFragmented(false);
			}
		}
		
	if (ORBRas.isTrcLogging) {
	
		switch (msgType) {
		case Message.GIOPRequest:
			messageTypeString = "GIOPRequest";
			break;
		case Message.GIOPReply:
			messageTypeString = "GIOPReply";
			break;
		case Message.GIOPCancelRequest:
			messageTypeString = "GIOPCancelRequest";
			break;
		case Message.GIOPLocateRequest:
			messageTypeString = "GIOPLocateRequest";
			break;
		case Message.GIOPLocateReply:
			messageTypeString = "GIOPLocateReply";
			break;
		case Message.GIOPCloseConnection:
			messageTypeString = "GIOPCloseConnection";
			break;
		case Message.GIOPMessageError:
			messageTypeString = "GIOPMessageError";
			break;
		case Message.GIOPFragment:
			messageTypeString = "GIOPFragment";
			break;
		default:
			messageTypeString = "UNKNOWN MESSAGE TYPE";
			break;
		}
		ORBRas.orbTrcLogger.trace(4112L, this, 
                    "processInput:718",
                    "messageType="+ messageTypeString);
	}

		switch (msgType) {

		case Message.GIOPRequest:
		case Message.GIOPLocateRequest:
			if (debug)
				dprint("Connection:processInput: got incoming request");
			// create thread and work unit.
			WorkUnitImpl ibwu = new WorkUnitImpl(server.getRequestHandler(),this, in);
			orb.getThreadPool().startWorkerThread(ibwu);
			break;
		case Message.GIOPReply:
			setAddressingNeeded = ((ReplyMessage)msg).needsReAddressing();
		case Message.GIOPLocateReply:
			if (debug) 
				dprint("Connection:processInput: got RESPONSE");
			// Is it a response to an outstanding call?
			OutCallDesc call = (OutCallDesc)out_calls.get(requestIdObj);
			if (call == null || (call!=null && call.alreadyReceived())) {
				// first test if it is a fragment for a dropped connection (timeout?)
				LinkedList fragmentQueue = (LinkedList)fragments.get(requestIdObj);
				// may be null, if last fragment received
				if (fragmentQueue != null && msg instanceof ReplyMessage) {
				ReplyMessage rmsg = (ReplyMessage) msg;
				synchronized (fragmentQueue) {
					if (rmsg.getReplyStatus() == 2) {
						// system exception
						fragmentQueue.addFirst(rmsg.getSystemException());
					} else if (rmsg.getReplyStatus() == 1) {
						// user exception
						fragmentQueue.addFirst(rmsg.getExceptionId());
					} 

					fragmentQueue.notify();
				}
				}
				break;
			}
			call.setReceived(true);
			// It is - signal waiters
			lock.lock();
			if (!setAddressingNeeded)
				call.complete(in);
			else {
				NO_IMPLEMENT ni = new NO_IMPLEMENT("Reply Message. Requested addressing mode not implemented", 1229125934, 
									CompletionStatus.COMPLETED_NO);
				call.exception(ni);
			}

			lock.unlock();

			break;
		case Message.GIOPCancelRequest:
			if (debug)
				dprint("Connection:processInput: got cancel");
				// Cancel - signal the worker reading the fragments.
				LinkedList ll = (LinkedList)fragments.get(requestIdObj);
				if (ll != null) {
					synchronized (ll) {
						ll.addFirst(CANCEL_REQUEST);
						ll.notify();	
					}
				}
				break;
			
		case Message.GIOPFragment:
			// Fragment - if pieces are arriving out of order
			
				LinkedList list = (LinkedList)fragments.get(requestIdObj);
				if (list == null) {
					// we got an unexpected reply?
					list = new LinkedList();
					fragments.put(requestIdObj, list);
				}
				synchronized(list) {
					// stream is dropped by callee
					list.add(in);
					
					if (!msg.isFragmentToFollow()) {
						list.add(END_FRAG);
					}
					list.notify();
				}

				break;

		case Message.GIOPCloseConnection:
			if (debug)
				dprint("Connection.processInput: got CloseConn, purging");
			// 2: the other side closed the connection
			purge_calls(2, true, false);
			break;

		default:
			if (debug)
				dprint("Connection: bad message type "+String.valueOf(msgType));
			// 1: communication error
			purge_calls(1, true, false);
		}
		
		if (ORBRas.isTrcLogging) 
                ORBRas.orbTrcLogger.exit(4100L, this, "processInput:849");
		return;
	}

	/**
	 * Purge all the outstanding invocations.
	 * exc_type 2 means the other side closed the connection, any other
	 * value is a communication error.
	 * If the attempted read error was IOException then 'die' is true.
	 * lockHeld is true if the caller already holds the write lock.
	 */
	void purge_calls(int exc_type, boolean die, boolean lockHeld)
	{
		if (ORBRas.isTrcLogging) 
                ORBRas.orbTrcLogger.entry(4100L, this, 
                    "purge_calls:868",
                    "reason="+exc_type+" die="+die+" lockHeld="+lockHeld+
                     " connection state is "+state);
        
		COMM_FAILURE ex = null;
		
		if ( debug )
			dprint("purge_calls: starting: code = "+exc_type+" die = "+die);

		try {
			if (!lockHeld)
				writeLock(false);
		} catch (SystemException ex1) {
			if (ORBRas.isTrcLogging) 
                ORBRas.orbTrcLogger.trace(8208L, this, 
                    "purge_calls:893",ex1+"");
          
		}

		// if connection already closed or closing e.g. the tracked delete connection
		// just go home
		if ((state == ABORT) || (state == CLOSE_RECVD) || (state==CLOSED))  
		{
			if (state != CLOSED) {
				lock.lock();
				state = CLOSED;
				lock.unlock();
			}
			writeUnlock();
			if (ORBRas.isTrcLogging) 
                ORBRas.orbTrcLogger.exit(4100L, this, "purge_calls:915");
              
			return;
		}
		
		// close connection and mark purging of calls
		lock.lock();
		
		// a close from the other side leaves the calls not completed,
		// anything else aborts the connection
		if ( exc_type == 2) {
			state = CLOSE_RECVD;
			ex = new COMM_FAILURE("purge_calls:942",
			1229124357, CompletionStatus.COMPLETED_NO);
        
		} else {
			state = ABORT;
			ex = new COMM_FAILURE("purge_calls:942",
			1229124358, CompletionStatus.COMPLETED_MAYBE);
		}
		
		lock.unlock();
		
		// clean up client side callers waiting for replies
		Enumeration e = out_calls.elements();
		while( e.hasMoreElements() ) 
		{

			// Signal reader that there was an error, this will cause
			// client stream to throw exception.

            OutCallDesc call = (OutCallDesc)e.nextElement();
			lock.lock();
			call.exception(ex);
			lock.unlock();

		}

		e = fragments.elements();
		while (e.hasMoreElements()) {
			LinkedList l = (LinkedList)e.nextElement();
			synchronized(l) {
				l.addFirst(ex);
				l.notify();
			}
		}		

		// purge remaining outstanding calls.
		out_calls.clear();
		
		if (transportConnection != null){
			transportConnection.removeConnection();
			transportConnection = null;
		}
		lock.lock();
		state = CLOSED;
		lock.unlock();
		writeUnlock();

		if (ORBRas.isTrcLogging) 
                ORBRas.orbTrcLogger.exit(4100L, this, "purge_calls:1005");
	}

	
		////////////////////////////////////////////////////////////////////////////
	/*
	 * State assertion and testing methods
	 */

	/**
	 * Set the streams. For now, this is not timeout specific and it should be.
	 */
	public void setStreams(InputStream in,
						   OutputStream out, 
						   TransportConnection transportConn,
						   Socket newSocket)
	{
		
		if (ORBRas.isTrcLogging) 
                ORBRas.orbTrcLogger.trace(4112L, this, 
                    "setStreams:1026","setting streams into " +
						this + 
						" TransportConnection's connection parameters are:" +
						transportConn.getConnectionParameterString());
				
		inputStream = in;
		outputStream = out;
		transportConnection = transportConn;
		socket = newSocket;
		lock.lock();
		state = ESTABLISHED;
		event.signalAll();
		lock.unlock();
	}
 
    public void abortConnection ()
    {
        lock.lock();
        state=ABORT;
        event.signalAll();
        lock.unlock();
    }


	/**
	 * Set the write lock. For now we aren't going to deal with timeouts
	 */
	private boolean writeLock(boolean ignoreClosed)
	{
		boolean result;
			lock.lock();

			while ( true )
			{
				switch (state) 
				{
				case OPENING:
					event.wait(lock);
					break;
				case ESTABLISHED:
					if ( !writeLocked )
					{
						writeLocked = true;
						lock.unlock();
						result = true;
                        return result;
					}
					event.wait(lock);
					break;
				case CLOSED:
				case ABORT:
					lock.unlock();
					throw new COMM_FAILURE("Connection state: "+state, 1229124360, 
						CompletionStatus.COMPLETED_NO);
				case FAILING:
				case CLOSE_RECVD:
					if ( ignoreClosed )
					{	
						event.wait(lock);
						break;
					}
					lock.unlock();
					throw new COMM_FAILURE("Connection state: "+state, 1229124360, 
						CompletionStatus.COMPLETED_NO);
				default:
					if ( debug ) 
						dprint("Connection:writeLock: weird state");
					lock.unlock();
					delete(1);
					result = false;
                    return result;
				}
			}
	}

	private void writeUnlock()
	{
		lock.lock();
		writeLocked = false;
		if ( state == ESTABLISHED ) 
			event.signal();
		else
			event.signalAll();

		lock.unlock();
	}

	/**
	 * Shut down this connection. No other threads can be
	 *	doing writes on this connection.
	 */
	public void delete()
	{
		delete(1);
	}
 
	void delete(int reason)
	{
			transportConnection.removeConnection();
			transportConnection = null;
	}
	
	
	////////////////////////////////////////////////////////////////////////////////
		
	/*
	* invoke - send a request/locate request to the ORB at the other
	*	end of this connection and wait for the reply.
	*/
	public IIOPInputStream invoke(IIOPOutputStream os)
		throws SystemException
	{
		return send(os, false);
	}

	/**
	 * Send message output stream. This assumes that there is no
	 *	possibility of fragmentation in this message.
	 */
	public IIOPInputStream send(IIOPOutputStream out, boolean ignoreClosed)
	{
		boolean wl = false;
		newConnection = false;
		Message msg = (Message)out.getMessage();
		int id = msg.getRequestId();
		int messageType = msg.getType();
		OutCallDesc thisCall = null;

		try {
			writeLock(true);
			wl = true;

			// fragments - keeps the call desc
			if (messageType == Message.GIOPFragment) {
				thisCall = (OutCallDesc)out_calls.get(new Integer(id));
			} else {
				// Register the call if not already registered
				thisCall = new OutCallDesc();
				out_calls.put(new Integer(id), thisCall);
			}
			try {
				out.writeTo(outputStream);
				out.lastFragSent();
				outputStream.flush();
				} catch (IOException ex) {
					ORBRas.orbTrcLogger.exception(4104L, this, 
                    "send:1205",ex);
                     
					lock.lock();
					state = FAILING;
					lock.unlock();
					
					throw new COMM_FAILURE(ex.getMessage(), 
						1229124368, CompletionStatus.COMPLETED_NO);
					
				}
			
			writeUnlock();
			wl = false;
			// don't wait for a reply if ignoreClosed is set
			if ( ignoreClosed == true )
				return null;

			SystemException ex;
			
			/*
			** Don't require a read lock when receiving messages.
			** Since we already have a write lock, we need to keep from
			** deadlocking. Basically make reads and writes more or less
			** independent.
			** The only exception to this is if our input or output stream
			** objects need to share the same lock object.
			*/

			lock.lock();
			int timeout=0;
			if (out.getMessage() instanceof LocateRequestMessage) {
				timeout=orb.getLocateRequestTimeout();
			} else {
				timeout=orb.getRequestTimeout();
			}

			/*
			 * A timeout of zero means waiting without a limit.
			 */
			if (0 == timeout) {
				// wait for the call to be completed
				while (thisCall.getStream() == null && thisCall.getException() == null) {
					thisCall.wait(lock);
				}
			} else {   
				long startTime = System.currentTimeMillis();
				// wait for the call to be completed (with a timeout)
				long currentWait = timeout;
				long remainingWait = currentWait;
				
				while (thisCall.getStream() == null && thisCall.getException() == null) {
					if (remainingWait <= 0) {
						lock.unlock();
						throw new NO_RESPONSE(
							"Response timed out",1229126401, 
							CompletionStatus.COMPLETED_MAYBE);  
					}
					
					try {
						// wait with timeout value in milliseconds.
						thisCall.wait(lock, (int)remainingWait);
					} catch ( InterruptedException intex )
					{
						if ( ORBRas.isTrcLogging) 
                    ORBRas.orbTrcLogger.trace(8208L, this, 
                    "send:1264","Timer interrupted");
							
					}
					remainingWait = 
						(startTime + timeout) - System.currentTimeMillis();
				}
			}
			lock.unlock();

			

			/* An error recorded on the call while we were waiting
			** (e.g. by purge_calls) is thrown to the caller.
			*/
			if ((ex = thisCall.getException()) != null) {
				ORBRas.orbTrcLogger.exception(4104L, this,
                            "send:1280",ex);
				throw ex;
			}
						
			// got a response ...
		} finally {
			out_calls.remove(new Integer(id));

			if (wl)
				writeUnlock();
		}
		
		// if the stream is fragmented, read till we get last fragment
		IIOPInputStream in = (IIOPInputStream) thisCall.getStream();
		com.ibm.CORBA.iiop.Message msg2 = in.getMessage();
		if (msg2.isFragmentToFollow()) {
			// successively read it
			msg2.read(in);
			if (in.isFirstFragment())
				in.logCommTrace();
		}
		return in;
	}


	/**
	 * Send a fragment message and close connection messages.
	 */
	public void sendFragment(IIOPOutputStream out, int id, 
						int msgType , boolean partialMsg) 
		throws Exception
	{
	
		boolean wl = false;
		newConnection = false;
		OutCallDesc thisCall = null;
		try {
			writeLock(true);
			wl = true;
			
			if (msgType == Message.GIOPCancelRequest) {
				out_calls.remove(new Integer(id));
			} else if ((msgType == Message.GIOPRequest) ||
						(msgType == Message.GIOPLocateRequest) ) {
				if (!partialMsg) {
					thisCall = new OutCallDesc();
					out_calls.put(new Integer(id), thisCall);
					out.setCall(thisCall);
				} else {
					thisCall = out.getCall();
				}

				// check for TIMEOUT if multithreaded and the thread died
				SystemException ex = null;
				if ((ex = thisCall.getException()) != null) {
					ORBRas.orbTrcLogger.exception(4104L, this,
                            "sendFragment:1338", ex);
					if (wl) writeUnlock();
					wl = false;
					throw ex;
				}
				
			}
			out.writeTo(outputStream);
			outputStream.flush();
			writeUnlock();
			wl = false;
			
		} catch (Exception ex) {
			ORBRas.orbTrcLogger.exception(4104L, this, 
                            "sendFragment:1355", ex);
			if (wl) writeUnlock();
			out_calls.remove(new Integer(id));
			throw ex;
		}
	}


	/**
	 * Send a reply (from the server side to the client).
	 */
	public void sendReply(com.ibm.CORBA.iiop.CDROutputStream out) 
		throws Exception
	{ 


		boolean wl = false;
		
		try {
			writeLock(true);
			wl = true;
			
			out.writeTo(outputStream);
			outputStream.flush();
			writeUnlock();
			wl = false;
			

			
		} catch (Exception ex) {
			ORBRas.orbTrcLogger.exception(4104L, this, 
                            "sendReply:1390", ex);
			if (wl) writeUnlock();
			throw ex;
		}
	}

	/**
	 * Get the next fragment.
	 */
	public CDRInputStream getNextFragment(int id, int msgType)
	{
		LinkedList l = null;
		int timeout = fragTimeout;
		long startTime = System.currentTimeMillis();
		long remainingWait = timeout;
		Integer reqIdInt = new Integer(id);		

		while (true) {
			if (fragments != null && l == null) {
				l = (LinkedList) fragments.get(reqIdInt);
				if (l == null) {
					// reader shouldn't be reading beyond
					throw new MARSHAL("Read beyond end of data. No fragments available.", 1229125825, 
						CompletionStatus.COMPLETED_MAYBE);
				}
			}
			synchronized (l) {
				if (l == null || l.isEmpty()) {
					// timeout?
					try {
						if (timeout == 0)
							l.wait();
						else {
							if (remainingWait <= 0) {
								// got a read timeout
								fragments.remove(reqIdInt);
								throw new NO_RESPONSE("Fragment timed out", 1229126402,
									CompletionStatus.COMPLETED_NO);
								
							}
							l.wait(remainingWait);
						}
					} catch (InterruptedException inter) {
					}
					remainingWait = (startTime + timeout) - System.currentTimeMillis();
				} else {
					// there is item in the list
					// object is either a stream to read fragment from  or
					// an exception.
					Object o = l.removeFirst();
					if (o == CANCEL_REQUEST) {
						fragments.remove(reqIdInt);
						throw new CancelRequestException();
					}

					if (o instanceof SystemException) {
						fragments.remove(reqIdInt);
						throw (SystemException)o;
					} else if (o instanceof String) {
						fragments.remove(reqIdInt);
						throw new UNKNOWN((String)o, 1229127326, 
							CompletionStatus.COMPLETED_MAYBE);
					}

					// check if this was the last stream
					// given the assumption that this method will
					// only be called sequentially, ie. with this id
					// it is safe to remove it
					if (l.size() == 1 && l.getFirst() == END_FRAG) {
						fragments.remove(reqIdInt);
					}
					return (CDRInputStream) o;
				}		
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	/*
	 * Get stuff from codebase methods and simple codebase creation.
	 */
	// !!! mapping to a single IOR can break when things go down
	// makes this deal with multiple IORs at some point and moves
	// the static cache into one of the ORBs.
	private static Hashtable cbs = new Hashtable();

	private static CodeBase getCodeBase(ORB orb, IOR iorObj)
	{
		// check for a bad ior
		if (iorObj == null) {
			throw new MARSHAL("No sending context", 1229125802, 
				CompletionStatus.COMPLETED_NO);
		}
		 
		CodeBase codeBaseRef = (CodeBase) cbs.get(iorObj);
		if (codeBaseRef != null) return codeBaseRef;

		codeBaseRef = CodeBaseHelper.narrow(
			orb.string_to_object(iorObj.stringify())
		);

		cbs.put(iorObj, codeBaseRef);
		return codeBaseRef;
	}


	/**
	 * !!! Once a timeout occurs then the codeBaseRef should be cleared
	 * but this relies on getting an exception out from java.
	 *
	 * The implementation is cached here because this connection
	 * was one way of talking to the right place - maybe something
	 * a bit different should happen about this. 
	 */
	public String getImplementation(String repositoryId)
	{
		String impId = null;
		if (implementations == null) {
			implementations = new Hashtable();
		} else {
			impId = (String)implementations.get(repositoryId);
		}
		if (impId == null) {
			if (codeBaseRef == null) {
				codeBaseRef = getCodeBase(orb, codeBaseServerIOR);
			}

			impId = codeBaseRef.implementation(repositoryId);
			if (impId != null) {
				implementations.put(repositoryId, impId);
			}
		}
		return impId;
	}
	
	/**
	 * Callback to the server for a FullValueDescription.
	 */
	public FullValueDescription getFVD(String repositoryId)
	{
		FullValueDescription fvd = null;
		if (fvds == null) 
		{
			fvds = new Hashtable();
		} else {
			fvd = (FullValueDescription)fvds.get(repositoryId);
		}
		if (fvd == null) {
			if (codeBaseRef == null) {
				codeBaseRef = getCodeBase(orb, codeBaseServerIOR);
			}

			fvd = codeBaseRef.meta(repositoryId);
			if (fvd != null) {
				fvds.put(repositoryId, fvd);
			}
		}
		return fvd;
	}
	
	/*
	 * Callback to the server for a list of base repositoryIds.
	 */
	public String[] getBases(String repositoryId)
	{
		String[] value = null;
		if (bases == null) 
		{
			bases = new Hashtable();
		} else {
			value = (String[])bases.get(repositoryId);
		}
		if (value == null) {
			if (codeBaseRef == null) {
				codeBaseRef = getCodeBase(orb, codeBaseServerIOR);
			}
			// save this for later  
			value = codeBaseRef.bases(repositoryId);
			if (value != null) {
				bases.put(repositoryId,value);
			}
		}
		return value;
	}

	////////////////////////////////////////////////////////////////////////////////
		
	/**
	 * sendCloseConnection - write out a close connection message.
	 * SERVER ONLY
	 */
	private void sendCloseConnection()
	{
		Message msg = new Message(GIOPMajor, GIOPMinor);
		msg.setType(Message.GIOPCloseConnection);
		// tack this on the IIOPOutputStream, fake one
		IIOPOutputStream resp = (IIOPOutputStream)orb.newOutputStream(this, GIOPMajor, GIOPMinor);
		msg.write(resp);
		resp.setMessage(msg);

		try {
				 resp.writeTo(outputStream);
				 outputStream.flush();
		} catch (IOException ex) {
			ORBRas.orbTrcLogger.exception(4104L, this,
                            "sendCloseConnection:1575", ex);
			
		}
		
	}
	





	/**
	 * Is this connection busy...
	 * WARNING: May just be defensive, if there is a read, things here
	 * will always be busy.
	 */
	public boolean isBusy() 
	{
		if ( requestCount > 0 || out_calls.size() > 0 || newConnection ) 
			return true;
		else
			return false;
	}


	/**
	 * Clean up this connection if it is not busy, otherwise throw.
	 * See isBusy ...
	 */
	public synchronized void cleanUp() 
		throws Exception
	{
        if ( ORBRas.isTrcLogging) 
                ORBRas.orbTrcLogger.trace(4112L, this, 
                    "cleanUp:1605", "cleaning up "+this);
		// just in case...
		writeLock(true);
		if ( requestCount <= 0 && 
			 out_calls.size() <= 0 ) 
		{
			try {
				// if connection is server side then send close connection
				if (isServer) 
				{
					sendCloseConnection();
					lock.lock();
					state = CLOSE_SENT;
					lock.unlock();
				}
				transportConnection.removeConnection();
				transportConnection = null;
				// purge_calls also releases the write lock
				purge_calls(2, false, true);
			} catch (Exception ignore) {
				// already closed
				ORBRas.orbTrcLogger.exception(4104L, this,
                            "cleanUp:1640",ignore);
			}
		} else {
			writeUnlock();
			throw new Exception();
		}
	}


    public synchronized void requestBegins()
    {
		if (pmiServer != null){
			this.pmiServer.newRequest();
		}
        requestCount++; 
    }
    
    public synchronized void requestEnds()
    {
		if (pmiServer != null)
			this.pmiServer.requestCompleted();
        requestCount--; 
    }

	public boolean isClosed()
	{
		try {
			writeLock(true);
			writeUnlock();
			return false;
		} catch (Exception ex) {
			ORBRas.orbTrcLogger.exception(4104L, this, 
                    "isClosed:1691", ex);
		}
		return true;
	}
	
	/**
	 * Process an incoming request or locate request and send the reply.
	 */
	public void doWork(RequestHandler requestHandler, IIOPInputStream in)
	{
		if (ORBRas.isTrcLogging) 
                ORBRas.orbTrcLogger.entry(4100L, this, 
                    "doWork:1722", getConnectionString());
		IIOPOutputStream out = null;

        // read the whole message if fragments
        Message msg = (Message)in.getMessage();

        if (msg.getType() == Message.GIOPFragment || msg.isFragmentToFollow()) {
            // note if it is a fragment
            try {
                msg.read(in);
				if (in.isFirstFragment())
					in.logCommTrace();
			} catch (CancelRequestException ex) {
                if (ORBRas.isTrcLogging) 
                ORBRas.orbTrcLogger.trace(4112L, this, 
                    "doWork:1744", "REQUEST CANCELLED");
					if (ORBRas.isTrcLogging) 
                ORBRas.orbTrcLogger.exit(4100L, this, "doWork:1751");
				return;
			}
		}
        // Increment request count on behalf of connection
        requestBegins();
        newConnection = false;
        if (isClosed()) {
            requestEnds();
            if (ORBRas.isTrcLogging) 
                ORBRas.orbTrcLogger.exit(4100L, this, "doWork:1771");
            return;
        }


		switch (msg.getType()) {

		case Message.GIOPRequest:
			// create command object and call request handler
			
			boolean hasResponse = true;
			
			((ServerRequestImpl)in).runInterceptors();

			boolean redirectionHandled = false;
			// LSD: check for redirection.
			if(lsdPlugin != null){
				IOR direct = lsdPlugin.getDirectIOR(((RequestMessage)msg).getObjectKey(),socket.getInetAddress().getHostAddress(), socket.getPort());
				if (direct != null){	
					redirectionHandled = true;
					//redirection needed therefore do not make request; reply status 3 is a location forward
					ReplyMessage requestMessage = new ReplyMessage(null,msg.getRequestId(),3,msg.getGIOPMajor(),msg.getGIOPMinor());
					//borrow system internal machinary
					out = new ServerResponseImpl((ServerRequestImpl)in,requestMessage,direct);
				}
			}
			
			if (redirectionHandled == false){	
				ServerRequest request= (ServerRequest) in;
				if (((RequestMessage)msg).needsReAddressing())
				{	
					// no target key has been determined, send a CORBA::AddressingDisposition
					out = (IIOPOutputStream) ((ServerRequestImpl)request).createNeedsAddressingMode((short)0,null);				
				}
				else
				{
					try {
						out = (IIOPOutputStream)requestHandler.process(request);
						hasResponse = !request.isOneWay();
						if (!hasResponse)
						{
							requestEnds();
							if (ORBRas.isTrcLogging) 
                ORBRas.orbTrcLogger.exit(4100L, this, "doWork:1839");
							return;
						}
					} catch (CancelRequestException ex) {
						requestEnds();
						if (ORBRas.isTrcLogging) 
                ORBRas.orbTrcLogger.trace(4112L, this, 
                    "doWork:1853", "REQUEST CANCELLED");
						if (ORBRas.isTrcLogging) 
                ORBRas.orbTrcLogger.exit(4100L, this, "doWork:1860");
						return;
					} catch (SystemException ex) {
						// marshal the exception
						ORBRas.orbTrcLogger.exception(4104L, this, 
                    "doWork:1870", ex);
						try {
							out = (IIOPOutputStream)request.createSystemExceptionResponse(ex, null);
						} catch (Exception iiopEx) {
							ORBRas.orbTrcLogger.exception(4104L, this, 
                    "doWork:1880", iiopEx);
							requestEnds();
							if (ORBRas.isTrcLogging) 
                ORBRas.orbTrcLogger.exit(4100L, this, "doWork:1888");
							return;
						}
					} catch (ThreadDeath death) {
						if (ORBRas.isTrcLogging) 
                ORBRas.orbTrcLogger.exit(4100L, this, "doWork:1899");
						throw death;
					} catch (Throwable t) {
						ORBRas.orbTrcLogger.trace(4104L, this, 
                    "doWork:1908", "Caught an unknown Throwable, marshal SystemException back to client", t);
						UNKNOWN sex = new UNKNOWN(t.getMessage(), 1229127299, 
							CompletionStatus.COMPLETED_MAYBE);
						try {
							out = (IIOPOutputStream)request.createSystemExceptionResponse(sex, null);
						} catch (Exception iiopEx) {
							ORBRas.orbTrcLogger.exception(4104L, this, 
                    "doWork:1930", iiopEx);
							requestEnds();
							if (ORBRas.isTrcLogging) 
                ORBRas.orbTrcLogger.exit(4100L, this, "doWork:1938");
							return;
						}
					}
				}
			}
			break;
		case Message.GIOPLocateRequest:
			
			boolean redirectionNeeded = false;
			
			//LSD must get chance to see if a location forward or direct is needed.
			if(lsdPlugin != null){
				//check for redirection.
				IOR direct = lsdPlugin.getDirectIOR(((LocateRequestMessage)msg).getObjectKey(),socket.getInetAddress().getHostAddress(), socket.getPort());
				if (direct != null){
					redirectionNeeded = true;
					//create a new locate reply (object forward) of the same message handling version.
						LocateReplyMessage tmp = new LocateReplyMessage(msg.getRequestId(), 
							2,msg.getGIOPMajor(),msg.getGIOPMinor());
					    out = new IIOPOutputStream(in.getConnection().getORB(),in.getConnection(),msg.getGIOPMajor(), msg.getGIOPMinor()); 
						tmp.write(out);
						out.setMessage(tmp);
						direct.write(out);
						
				}
			}
			
			if (redirectionNeeded == false){	
			LocateRequestMessage m = (LocateRequestMessage) msg;
			int locReqID = msg.getRequestId();
            
			IOR objRef=null;
			SystemException ex=null;
			LocateReplyMessage m2;

			if (m.needsReAddressing())
			{
				// needs addressing mode
				m2 = new LocateReplyMessage(locReqID, 
					5,msg.getGIOPMajor(),msg.getGIOPMinor());			
			}

			else { 
				try {
                
					objRef = requestHandler.locate(m.getObjectKey());
                
					if (objRef == null) {
						// object here
						m2 = new LocateReplyMessage(
							locReqID,1,msg.getGIOPMajor(),
							msg.getGIOPMinor());
					} else {
						// object forward
						m2 = new LocateReplyMessage(
							locReqID,2,msg.getGIOPMajor(),
							msg.getGIOPMinor());
					}

				} catch (Exception e) {
					ORBRas.orbTrcLogger.exception(4104L, this, 
                    "doWork:2026", e);
					if (e instanceof SystemException && !msg.preGIOP12()){
						// Problem, return sys exc.
						
						ex = (SystemException)e;
						m2 = new LocateReplyMessage(
							locReqID,4,msg.getGIOPMajor(),
							msg.getGIOPMinor());
					} else {
						// unknown object
						m2 = new LocateReplyMessage(locReqID, 
							0,msg.getGIOPMajor(),msg.getGIOPMinor());
					}
				}
			}

			// tack this on the IIOPOutputStream, fake one
			out = new IIOPOutputStream(in.getConnection().getORB(),in.getConnection(),
				m.getGIOPMajor(), m.getGIOPMinor());
				
					
			m2.write(out);
			out.setMessage(m2);
					
					if (ex != null) {
						Utility.writeSystemException(ex, out);
					}
					else {
						if (m.needsReAddressing())
							out.write_short((short)0);
					else
						if (objRef != null) {
						objRef.write(out);
					}
			}
			}           
			break;

		case Message.GIOPCancelRequest:
			requestEnds();
			if (ORBRas.isTrcLogging) 
                ORBRas.orbTrcLogger.exit(4100L, this, "doWork:2078");
			return;
		default:
			requestEnds();
			if (ORBRas.isTrcLogging) 
                ORBRas.orbTrcLogger.exit(4100L, this, "doWork:2094");
			return;
		}

		// send response 
		try {
			sendReply(out);
			// Decrement request count if the response was
			// actually sent
			requestEnds();
		} catch(Exception e ) {
			ORBRas.orbTrcLogger.exception(4104L, this, 
                    "doWork:2111", e);
			requestEnds();
			if (ORBRas.isTrcLogging) 
                ORBRas.orbTrcLogger.exit(4100L, this, "doWork:2119");
			return;
		}
        if (ORBRas.isTrcLogging) 
                ORBRas.orbTrcLogger.exit(4100L, this, "doWork:2128");

	}

	public void doReaderWorkOnce() 
        throws  Exception
	{
		try {
        //the io errors to be caught are those which occur
		//at the socket level because the createInputStream/processInput
		//also call external routine like startWorkerThread etc
		//and exceptions occuring there should be treated separately
		//also note that writes  etc can be called by several threads and 
		//has to be handled
		//todo - handle the following errors as well!!
		//	"Connection Reset By Peer", 
		//	"Socket Closed", 
		//  "May not send after socket close", 
		// "Unexpected Close"

        IIOPInputStream in = null;
        try { 
            in = createInputStream();
        } catch(IOException ioex) {
            if ( ORBRas.isTrcLogging) 
                ORBRas.orbTrcLogger.trace(8208L, this, 
                "doReaderWorkOnce:2164","IOException ["+ioex+"]"
	            + " for "+this);
            
            //treat any IOException reading the stream as indicating
	        //the end of this connection
            purge_calls(1, true, false); 
        }
		if ( in != null )
        	processInput(in);
		} catch (ThreadDeath death) {

			// Indicate that there was some sort of error
			// on the connection.
			try {
				purge_calls(1, false, false);
			} catch (Throwable t) { 
				if ( ORBRas.isTrcLogging) 
				ORBRas.orbTrcLogger.exit(4100L, this, 
				"doReaderWorkOnce:2189");
				throw death;
			}
			if ( ORBRas.isTrcLogging) 
			ORBRas.orbTrcLogger.exit(4100L, this, 
			"doReaderWorkOnce:2189");
			throw death;
		} catch (GIOPVersionException giopEx) {
			try {
			purge_calls(1, false, false);
			} catch (Throwable t) {
				if ( ORBRas.isTrcLogging) 
				    ORBRas.orbTrcLogger.exit(4100L, this, 
				"doReaderWorkOnce:2201");
				throw new GIOPVersionException();
			}
			if ( ORBRas.isTrcLogging) 
			    ORBRas.orbTrcLogger.exit(4100L, this, 
				"doReaderWorkOnce:2201");
			throw new GIOPVersionException();	
		} catch (Exception ex) {
			throw ex;
		}
	}
	
	///////////////// ToString's ////////////////////////////////
	public String toString()
	{
		String s = "";
		s = s+super.toString();		
		s = s+" state="+state;
		s = s+" transportConnection="+transportConnection;
		return s;
	}

	//////////////////////UTILITY METHODS//////////////////////////////

	// Wait while the connection is opening; throw unless it is established.
	private void checkEstablished()
	{
		lock.lock();
		while ( state == OPENING ) 
		{
			event.wait(lock);	
		}

		if ( state != ESTABLISHED )
		{
			lock.unlock();
			throw new TRANSIENT("Connection state: "+
				state, 1229124359, 
				CompletionStatus.COMPLETED_NO);
		}
		lock.unlock();
	}

	/*
	 * getConnectionParameterString - get a displayable connection string 
	 *	for this connection. This does assume that creation of the actual
	 *	connection has been successful. This must support creation of
	 *	some sort of string that can be used a a key to check if two 
	 *	connections are on the same network route.
	 *
	 *	EXAMPLE: "203.0.113.20:32093"
	 */
	public String getConnectionParameterString() 
	{ 
		//Allow only access to established connections. If it hasn't been established
		//yet, wait.  
		checkEstablished();
		
		if (transportConnection != null){
			return transportConnection.getConnectionParameterString();
		}
			return "";
	}

	public Object getConnectionData()
	{
		//Allow only access to established connections. If it hasn't been established
		//yet, wait.  
		checkEstablished();
		
		if (transportConnection != null){
			return transportConnection.getConnectionData();
		}
		
		return null;
	}

	private String getConnectionString()
        {
		if (connectionString == null) {
			connectionString = "P="+ORB.orbLoadTime+":"+"O="+orb.thisInstanceNumber+":"+
				getConnectionParameterString();
		}
		return connectionString;
	}
}
