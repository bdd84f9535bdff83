/*
 * Manages one GIOP connection in both the client and the server role. A sender registers an
 * OutCallDesc per request id in out_calls, writes through send or sendFragment, then waits in
 * getCallStream until processInput hands over the reply or purge_calls hands over a COMM_FAILURE.
 * doReaderWorkOnce frames one incoming message with createInputStream and dispatches it; requests
 * go through doWork and doRequestWork and are answered by sendReply. Fragmented messages are
 * reassembled through per-request queues in fragments, which getNextFragment drains. Callers block
 * while the state is OPENING, until setStreams or setContext sets ESTABLISHED; purge_calls ends in
 * CLOSED.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPConnectionInfo;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.iiop.GIOPConnectionProfile;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.LSDPlugin_02;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.SocketConnection;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.rmi.CodeSetComponentInfo;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.channel.giop.GIOPClientLink;
import com.ibm.rmi.channel.giop.GIOPConnection;
import com.ibm.rmi.channel.giop.MessageReader;
import com.ibm.rmi.channel.giop.MessageWriter;
import com.ibm.rmi.util.GIOPVersion;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Utility;
import com.ibm.ws.buffermgmt.impl.WsByteBufferPoolManagerImpl;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.buffermgmt.WsByteBufferUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;

/**
 * Implements GIOPConnectionInfo itself. This is why getCodeBaseRef checks that the connection info
 * taken from the GIOP context is not this same object before asking it for the codebase reference.
 */
public class Connection
    implements CDRConnection, PartnerVersion, ORBConnection, GIOPConnectionInfo
{

    ///////////////////////////////////////////////////////////////////////////
    // Strings used in Trc messages - DO NOT translate or adjust them in any way.
    ///////////////////////////////////////////////////////////////////////////

    private final static String CLASS = "com.ibm.rmi.iiop.Connection";

    public ORB getORB()
    {
        return orb;
    }
    
    /**
     * Returns the fragment queue that handleFirstFragment registered for requestId. It returns
     * null when none was registered, or after processInput has queued the last fragment and
     * removed the entry. Hashtable compares keys by equals, so the Integer built here finds
     * entries stored under autoboxed keys.
     */
    public LinkedList getFragmentsList(int requestId)
    {
        return (LinkedList) fragments.get(new Integer(requestId));
    }


    /**
     * Sends a LocateRequestMessage and evaluates the LocateReply.
     * 
     * A null return value indicates OBJECT_HERE; a LOC_FORWARD reply
     * returns the forwarded IOR.
     */
    public IOR locate(int requestId, IOR objectIor, IOR serverIor, byte major, byte minor, short addrDisposition)
    {
    	// No retry has happened yet. _locate allows exactly one resend when the server asks for a
    	// different addressing disposition.
    	final int addressingRetries = 0;
        return _locate(requestId, objectIor, serverIor, major, minor, addrDisposition, addressingRetries);
    }
    
    /**
     * Builds a LocateRequestMessage, sends it and decodes the status of the LocateReply. On
     * LOC_NEEDS_ADDRESSING_MODE it calls itself with the disposition the server named and with
     * addressingRetries raised to 1; a second such reply throws INTERNAL. Example: the first call
     * uses disposition 0, the reply names another one, and the second call resends with that
     * value; if the server objects again, the caller gets INTERNAL instead of a loop.
     */
    private IOR _locate(int requestId, IOR objectIor, IOR serverIor, byte major, byte minor, short addrDisposition, int addressingRetries)
    {    	
    	LocateRequestMessage locateRequestMessage = new LocateRequestMessage(requestId, objectIor, serverIor, major, minor, addrDisposition);
        IIOPOutputStream _os = (IIOPOutputStream)orb.newOutputStream(this, major, minor);
        
		// Without the channel framework the message header is written into the stream here. With
		// useCFW only setMessage attaches the message to the stream.
		if (!useCFW)
			locateRequestMessage.write(_os);

		_os.setMessage(locateRequestMessage);
		// NO_RESPONSE_EXPECTED is false. Passed as send's noResponseExpected argument, it makes
		// send wait for the LocateReply and return its stream instead of null.
		IIOPReader istream = send(_os, NO_RESPONSE_EXPECTED);
		
        // The reply is cast to LocateReplyMessage because send registered this request id for this
        // LocateRequest, so the reply matched to it is the locate reply.
        LocateReplyMessage msg = ((LocateReplyMessage) istream.getMessage());

        switch(msg.getLocateReplyStatus())
        {
            case 2: // OBJECT_FORWARD
            	// For OBJECT_FORWARD the forwarded IOR follows the reply header in the same
            	// stream, so it is read straight from istream.
            	final com.ibm.rmi.IOR forwardedIor = new com.ibm.rmi.IOR(orb);  
            	forwardedIor.read((CDRReader)istream);
                return forwardedIor;

            case 1: // OBJECT_HERE
                return null;            	

            case 0: // UNKNOWN_OBJECT
            	throw new OBJECT_NOT_EXIST(
                 "LocateRequest " + requestId +
                 " received LocateReply.UNKNOWN_OBJECT",
                 1229126657,
                 CompletionStatus.COMPLETED_NO);
            	
            case 4: // LOC_SYSTEM_EXCEPTION
                // The system exception decoded from the reply body is rethrown to the caller
                // unchanged.
                throw msg.getSystemException();
            	
            case 5: // LOC_NEEDS_ADDRESSING_MODE
            	final short addressingDisposition = msg.getAddressingDisposition();
                if(addressingRetries > 0)
                {
                    throw new INTERNAL("LocateRequest " + requestId +
                     " received LocateReply.LOC_NEEDS_ADDRESSING_MODE twice",
                     1229125049,
                     CompletionStatus.COMPLETED_NO);
                }
                else
                {
                 // retry once with the requested addressing disposition
                 return _locate(requestId, objectIor, serverIor, major, minor, addressingDisposition, addressingRetries + 1);	
                }
                
            default:
                    throw new INTERNAL("LocateRequest " + requestId +
                     " received unknown LocateReply status: " +
                     msg.getLocateReplyStatus(),
                     1229124997,
                     CompletionStatus.COMPLETED_NO);
        } // end switch
    }
    
    /**
     * Unique key used as an end of stream marker, passed through the fragment queues.
     */
    public static final Object END_FRAG = new Object();

    /**
     * Marker for a cancel request
     */
    public static final Object CANCEL_REQUEST = new Object();    
    
    
    /**
     * Global counter for time stamps. Initially zero.
     */
    private static AtomicLong globalTimeCounter = new AtomicLong(0) ;
    
    ///////////////////////////////////////////////////////////////////////////
    // Internal state
    ///////////////////////////////////////////////////////////////////////////

    private int localPort = -1;
    /**
     * Endpoint values that purge_calls copies from the transport before removing it. The host and
     * port getters use them only when transportConnection is null.
     */
    private int remotePort = -1;
    private String remoteHost;
    private String localHost;

    public volatile boolean inWriteBlock = false;

    public volatile boolean stuckInWriteBlock = false;

    // Set when a socket write timed out; used to report a more specific minor code.
    public volatile boolean writeTimeoutOccured = false;

    protected ORB orb;
    private int connectionMultiplicity;
    /**
     * Compared by isMoreStaleThan; a smaller value counts as older.
     */
    protected volatile long timeStamp = 0;
    /**
     * Added into the count of considerForCurrentThread under countMutex.
     */
    private long useCount = 0;

    /**
     * Holds a UseMeter for the current thread when one is set. usedOnCurrentThread and
     * considerForCurrentThread read it.
     */
    private ThreadLocal threadLocal = new ThreadLocal();
    

    // dedicated lock class for the use count
    private static class CountLock
    {
    }

    /**
     * Guards the read of useCount in considerForCurrentThread. It is a dedicated object, so the
     * lock does not contend with the synchronized methods on this connection.
     */
    private Object countMutex = new CountLock();

    protected boolean isServer = false;
    /**
     * The table is a Hashtable because processInput, getNextFragment, purge_calls and
     * requestCleanUp add and remove entries from different threads. Each queue is also locked by
     * itself while it is changed or waited on.
     */
    private final Hashtable fragments; // of Queue indexed by reqId
    /**
     * Maps a request id to the OutCallDesc a sending thread waits on. send adds the entry before
     * writing, so a reply read on another thread can find it, and removes it in a finally block.
     */
    private final ConcurrentHashMap out_calls = new ConcurrentHashMap();
    /**
     * Number of requests being served between requestBegins and requestEnds. isBusy and cleanUp
     * treat a positive count as busy.
     */
    protected int requestCount = 0;
    protected ServerGIOP server;

    /**
     * Set from the first message received and used by sendCloseConnection; it stays 1.0 until a
     * message arrives.
     */
    private byte GIOPMajor = 1, GIOPMinor = 0;

    private boolean firstMessage = true;
    /**
     * Cleared by send, sendFragment and doWork. While it is still set, isBusy reports the
     * connection as busy.
     */
    private boolean newConnection = true; // Is this a new connection, for GIOP quiesce purpose


    /**
     * Once the request flag is set, getServiceContexts stops attaching the full connection
     * contexts to requests. Once the reply flag is set, getServiceContextReplyList returns null
     * unless the ORB always sends connection contexts.
     */
    private boolean postInitialRequestContexts = false;
    private boolean postInitialReplyContexts = false;

    // Connection level charset negotiation
    private int tcsChar = 0;
    /**
     * Both code sets stay 0 until setCodeSets records the first values. Later differing values
     * only produce a warning.
     */
    private int tcsWChar = 0;

    // cached representations of the codebase reference
    private WsByteBuffer[] codeBaseServerIORBytes;
    /**
     * These are three interchangeable forms of the codebase reference, plus a delegate built from
     * it. Each setter fills one form and clears the others, and the getters rebuild the missing
     * forms lazily under codeBaseServerIORLock.
     */
    private byte[] codeBaseServerIORByteArray;
    private IOR codeBaseServerIOR = null;
    private FVDCodeBaseDelegate codeBaseDelegate = null;
    // lock to keep all the Codebase attributes in sync
    private final Object codeBaseServerIORLock = new Object();

    private String connectionString = null;

    /**
     * Changed only through setState, which wakes threads blocked in waitForStateChange.
     */
    private State state;

    private ServiceContext[] requestContexts = null;
    private ServiceContext[] replyContexts = null;
    private ServiceContext[] connectionContexts = null;

    protected InputStream inputStream;
    protected OutputStream outputStream;
    protected boolean versionIdSent = false;

    byte[] buf; // buffers message data read from the input stream

    private int startMsgOffset = 0; // start of the current message in buf

    private int endDataOffset  = 0; // end of the buffered data in buf

    /**
     * Bytes of the current message already held in buf. createInputStream sets it to endDataOffset
     * minus startMsgOffset, and readMoreData raises it as data arrives in buf.
     */
    private int bytesAlreadyRead = 0;

    /**
     * halfBufferSize bounds the read-ahead in createInputStream. With the default 2048 it is 1024,
     * which puts the shift threshold .80 * 1024 at 819.2 bytes. The constructor replaces both
     * values with the ORB's buffer size.
     */
    private int bufferSize = 2048;
    private int halfBufferSize = bufferSize / 2;

    /**
     * Timeouts in milliseconds, copied from the ORB at construction. Zero means no limit;
     * finiteFragTimeout records this for fragments, and getCallStream works it out for requests.
     */
    private final int requestTimeout;
    private final int locateTimeout;
    private int fragTimeout = 0;
    private final boolean finiteFragTimeout;
    /**
     * When true, interrupting a thread that waits for a reply or a fragment ends the wait with
     * NO_RESPONSE. Otherwise the interrupt is traced and the thread keeps waiting.
     */
    private final boolean allowUserInterrupt;     
    /**
     * Set by setStreams and null until then. purge_calls calls removeConnection on it, and the
     * endpoint getters prefer it over the saved fields.
     */
    private TransportConnection transportConnection = null;
    private Object removeToken;
    private PMIPlugin pmiServer;
    private LSDPlugin lsdPlugin;

    /**
     * Also written into the LOC_NEEDS_ADDRESSING_MODE locate reply and into the needs-addressing
     * reply, telling the client which disposition to use.
     */
    private short addressingDisposition = 0; // KeyAddr
    // The addressing disposition of this connection.

    private short partnerMajor    = -1; // Initialize to unlikely bad value.
    /**
     * -1 means not yet known. setPartnerVersion fills all three fields together under the object
     * lock.
     */
    private short partnerMinor    = -1;
    private short partnerExtended = -1;
    // This is the partner orb version.

    private byte streamFormatVersion = 0; // Initialize to unlikely value.
    // This is the stream format version being used.

    private final Object codesetLock = new Object();
    /**
     * Separate locks keep code set, addressing and reply context updates from contending with the
     * synchronized methods of this object.
     */
    private final Object addrDispLock = new Object();
    private final Object replyContextsLock = new Object();
    /**
     * Set once addCodesetsContextIfPossible has tried negotiation with an IOR that carries code
     * set information, even when no common code set was found.
     */
    private boolean codeSetNegotiationCompleted = false;

    private MessageReader inputContext;
    private MessageWriter outputContext;

    /**
     * True while createInputStream reads message bytes. readMoreData clears it while blocked
     * waiting for the first byte of a new message, so an idle reader does not make the connection
     * look busy.
     */
    private boolean processingInput = false;

    /**
     * Set by setContext. It switches writing, reply consumption, busy checks and cleanup to the
     * framework context and call link instead of the raw streams.
     */
    private boolean useCFW = false;

    private GIOPConnectionContext giopConnCtx;   /* input/output for CFW context */
    private CallLink callLink;
    private GIOPClientLink giopClientLink;

 
    // whether the fragmented content has a complete MessageHeader at start of each fragment
    private boolean fragHasCompleteMsgHdr = false;
    /**
     * Tells setCodeBaseRef whether it must release the buffers given to setCodeBaseRefBytes before
     * dropping them.
     */
    private boolean toReleaseCodeBaseServerIORBytes;
    
    
    /**
     * Both values are passed as send's noResponseExpected argument. Because NO_RESPONSE_EXPECTED
     * is false, send waits for a reply when given it.
     */
    private static final boolean NO_RESPONSE_EXPECTED = false;
    private static final boolean RESPONSE_EXPECTED = true;        

    /**
     * Return the next time stamp value.
     */
    private static long nextGlobalTimeStamp() {
        return globalTimeCounter.incrementAndGet();
    }

    /**
     * Current time stamp value
     */
    private static long getGlobalTimeStamp() {
        return globalTimeCounter.get();
    }

    /**
     * @return true if no use meter is registered for the current thread.
     */
    public boolean usedOnCurrentThread()
    {
       return threadLocal.get() == null;

    }

    private Collection freeList = null;
    /**
     * Collection of idle connections. When connection multiplicity is above one and usage drops to
     * zero, send adds this connection back to it.
     */
    public void setFreeList(final Collection freeList)
    {
        this.freeList = freeList;
    }

    public Collection getFreeList()
    {
        return freeList;
    }
    
    private AtomicBoolean taken = new AtomicBoolean(false);
    /**
     * Returns false if another thread already holds the flag. send clears the flag again when
     * usage falls to zero.
     */
    public boolean checkAndGrab()
    {
        // atomically claim this connection for the calling thread
        final boolean success = taken.compareAndSet(false, true); 
        return success;
    }
    
    public boolean isServer()
    {
        return isServer;
    }


    // how many threads are currently making use of this connection.
    private AtomicInteger usage = new AtomicInteger(0);

    
    public int getUsage()
    {
        return usage.get();
    }
    
    /**
     * Counts the threads sharing this connection. When multiplicity is above one, send decrements
     * it after each write.
     */
    public int incrementUseCount()
    {        	
        return usage.incrementAndGet();
    }
    
    
    public int decrementUseCount()
    {        	
        return usage.decrementAndGet();
    }
    
    
    
    /**
     * Scores this connection for reuse. thatCount is useCount minus the lastUse of the current
     * thread, and the result is usage times thatCount. Example: usage 2, useCount 7 and lastUse 3
     * give 2 * 4 = 8. A count of zero returns Long.MIN_VALUE without multiplying.
     */
    public long considerForCurrentThread() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(8196L, this,
             "considerForCurrentThread:" + 623);
        }
        final UseMeter useMeter = (UseMeter)threadLocal.get();
        long thatCount = 0;

        if (useMeter != null)
        {
            // subtract current thread's use count -- do not include it
            // in consideration
            thatCount = -useMeter.lastUse;
        }

        synchronized(countMutex)
        {
           // add other use counts.
           thatCount += useCount;
           if (thatCount == 0) {
               return (Long.MIN_VALUE);
           }
        }

        final long suitability =  usage.get()* thatCount;
        
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(8196L, this,
             "considerForCurrentThread:" + 647,
             "suitability = " + suitability);
        }
        return suitability;
    }

    /**
     * A null existing connection always loses, so this one counts as more stale. Otherwise the
     * connection with the smaller timeStamp is the older one.
     */
    public boolean isMoreStaleThan(final ORBConnection existingConnection) {
    if(existingConnection != null)
    {
        // this is more stale if its time stamp is older
        return this.timeStamp < ((Connection)existingConnection).timeStamp;
    }	
        else
        {
        return true ;
        }
    }


    /**
     * @see com.ibm.CORBA.iiop.ORBConnection#getLocalPort()
     */
    public synchronized int getLocalPort() {
        // Reads from the live transport when there is one. Otherwise it returns the value
        // purge_calls saved, or -1 if nothing was ever saved.
        if (transportConnection != null)
            return transportConnection.getLocalPort();
        else
            return localPort;
    }

    /**
     * @see com.ibm.CORBA.iiop.ORBConnection#getLocalHost()
     */
    public synchronized String getLocalHost() {
        if (transportConnection != null)
            return transportConnection.getLocalHost();
        else
            return localHost;
    }

    /**
     * notifyAll wakes every thread in waitForStateChange; each one rechecks the state in its loop.
     */
    private synchronized void setState(State setState)
    {
        state = setState;
        notifyAll();
    }

    private synchronized void waitForStateChange(final State waitForState)
    {
        // Loops because wait can return without a change. Interrupts are swallowed, so an
        // interrupted caller still waits until the state leaves waitForState.
        while (state == waitForState){
            try{
                wait();
            }
            catch (InterruptedException e){}
        }
    }

    // ------------------------For PMI Plugin---------------------------------
    public void pmiInit() {
        // Looks up the ORB's PMI plugin. requestBegins and requestEnds report to it when it is
        // present.
        if (orb != null)
            pmiServer = orb.getPMIServer();
    }

    // ------------------------For LogicalServerData Plugin-------------------
    public void lsdInit() {
        if (orb != null)
            lsdPlugin = orb.getLSDPlugin();
    }

    /**
     * Create a Connection; serverSide marks it as a server side connection.
     */
    public Connection(final ORB orb, final ServerGIOP server,
     final boolean serverSide) {
        // Copies the buffer size, timeouts, interrupt policy, addressing disposition and
        // multiplicity from the ORB once, so later changes to the ORB do not reach this
        // connection. The connection starts in OPENING, so checkEstablished and isClosed block
        // until streams are set.
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,
             this,
             "<init>:" + 770);
        }
        this.orb = (com.ibm.CORBA.iiop.ORB)orb;
        this.server = server;

        fragments = new Hashtable();

        bufferSize = orb.getBufferSize();
        halfBufferSize = bufferSize / 2;
        // Read buffer sized from the ORB. createInputStream replaces it with a fresh array when it
        // shifts data down.
        buf = new byte[bufferSize];

        requestTimeout = orb.getRequestTimeout();
        locateTimeout = orb.getLocateRequestTimeout();
        fragTimeout = orb.getFragmentTimeout();
        // A fragment timeout of zero means getNextFragment waits for fragments without limit.
        finiteFragTimeout = (0 != fragTimeout);
        allowUserInterrupt = orb.getAllowUserInterrupt();
        addressingDisposition = orb.getAddressingDisposition();

        if (serverSide)
            isServer = true;
        state = State.OPENING;
        pmiInit();
        lsdInit();
        
        this.connectionMultiplicity =  orb.getConnectionMultiplicity();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,
             this,
             "<init>:" + 808);
        }
    }

    /**
     * Set the version of the partner orb. The first version set is kept;
     * a differing version is only traced.
     */
    public void setPartnerVersion(final short pMajor, final short pMinor, final short pExtended) {

        // A pMajor of -1 never fills the version. The unsynchronized check skips the lock once the
        // version is set, and the recheck inside the lock stops two first callers from both
        // writing. Example: calls with 1:2:x and then 1:3:x keep 1:2:x, and only a conflict is
        // traced for the second call.
        if (partnerMajor == -1 && pMajor != -1) { 

            synchronized (this) {

                if (partnerMajor == -1) { // we have acquired the lock before
                 // the value was modified

                    partnerMajor= pMajor;
                    partnerMinor= pMinor;
                    partnerExtended= pExtended;
                    // Derived once from the extended version code; partnerSendCompleteMsgHeader
                    // returns it.
                    fragHasCompleteMsgHdr = com.ibm.rmi.util.PartnerVersionUtil.hasCompleteHeaderInFirstFragment(partnerExtended);

                    Trc.info("partnerVersion=0x",
                        Trc.hex(pMajor),
                        ":",
                        Trc.hex(pMinor),
                        ":",
                        Trc.hex(pExtended),
                        CLASS,
                        "setPartnerVersion:" + 825);

                    return;
                }

            } // End synchronized

        }

        // Reached when the version was already set, including by another thread, or when pMajor is
        // -1. In that case the comparison with the stored values decides whether a conflict is
        // traced.
        if (partnerMajor != pMajor || partnerMinor != pMinor || partnerExtended != pExtended) {

            Trc.info("PartnerVersion conflict: received 0x",
                Trc.hex(pMajor),
                ":",
                Trc.hex(pMinor),
                ":",
                Trc.hex(pExtended),
                ". Already set to 0x",
                Trc.hex(partnerMajor),
                ":",
                Trc.hex(partnerMinor),
                ":",
                Trc.hex(partnerExtended),
                CLASS,
                "setPartnerVersion:" + 839);
        }
    }

    public boolean partnerSendCompleteMsgHeader(){
        return fragHasCompleteMsgHdr;
    }

    /**
     * @return short The major version number of the partner orb.
     */
    public short getPartnerMajor()
    {
        // While the version is unset (-1), the read takes the object lock, so it sees a value
        // written under that lock by setPartnerVersion. Once the version is set, the plain read is
        // used.
        if (partnerMajor == -1) {
            synchronized (this) {
                return partnerMajor;
            }

        } else
            return partnerMajor;
        }

    /**
     * @return short The minor version number of the partner orb.
     */
    public short getPartnerMinor()
    {
        if (partnerMajor == -1) {
            synchronized (this) {
                return partnerMinor;
            }

        }
        else
            return partnerMinor;
    }

    /**
     * @return short The extended version code of the partner ORB.
     * This has bit significance that is not readily available for
     * arithmetic comparison.
     */
    public short getPartnerExtended()
    {   
    if (partnerMajor == -1) {   	
            synchronized (this) {
                return partnerExtended;
            }

        }
        else
            return partnerExtended;
    }

    public byte getStreamFormatVersion()
    {
        return streamFormatVersion;
    }

    public void setStreamFormatVersion(final byte ver) {
        // 0 means unset. The first nonzero version is kept and later differing ones are only
        // traced. Passing 0 while unset leaves the field unset.
        if (streamFormatVersion == (byte)0) {
            streamFormatVersion = ver;
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4112L,
                    this, "setStreamFormatVersion:" + 904,
                    "streamFormatVersion=" + ver);
            }
        } else if (streamFormatVersion != ver) {
            ORBRas.orbTrcLogger.trace(4112L,
             this, "setStreamFormatVersion:" + 908, "StreamFormatVersion conflict: received=" + ver + ", already set=" + streamFormatVersion);
        }
    }

    /**
     * Add CodeSets service context to the list if possible.
     */
    private void addCodesetsContextIfPossible(final ArrayList list, final IOR ior) {   
        // Negotiates the ORB's code sets against the component in the IOR. A result is recorded
        // through setCodeSets and encoded, behind a leading endian flag, as service context id 1.
        // Negotiation is marked complete even when negotiate returns null, so getServiceContexts
        // does not retry for later IORs. An IOR without the component changes nothing.
        final CodeSetComponentInfo disTaggedComp = (CodeSetComponentInfo)ior.getCodeSetComponentInfo();
        if (disTaggedComp != null) {
            final CodeSetComponentInfo.CodeSetContext csi = (CodeSetComponentInfo.CodeSetContext)orb.getCodeSetComponentInfo().negotiate(disTaggedComp);

            if (csi != null) {
                setCodeSets(csi.getCharCodeSet(), csi.getWCharCodeSet());

                final com.ibm.CORBA.iiop.CDROutputStream os = orb.newOutputStream();
                os.putEndian();
                csi.write(os);

                list.add(com.ibm.CORBA.iiop.ORB.createServiceContext(1 /* CodeSets */, os.toByteArray()));
                os.releaseBuffer();
            }
            codeSetNegotiationCompleted = true;
            Trc.info("CodeSet Negotiation Completed",
             CLASS,
             "negotiateCodesets:" +947);
        }
    }

    /**
     * Add minimal service contexts to the list.
     */
    private void addInitialContexts(final ArrayList list, final byte major, final byte minor) {
        list.add(orb.getPartnerServiceCtx());
        // The stream format version context is added only when the GIOP version of the request
        // advertises the custom marshal stream format version.
        if (GIOPVersion.getGIOPVersion(major, minor).advertiseCustomMarshalStreamFormatVersion()) {
            list.add(orb.getStreamFormatVersionCtx());
        }
    }

    private void addCodeBaseContext(final ArrayList list) {
        // Encodes a reference to the ORB's codebase servant for this connection as service context
        // id 6, and does so only when the ORB supports codebase.
        if (orb.getCbSupported()) {
            final IIOPOutputStream os =(IIOPOutputStream)orb.newOutputStream(this);
            os.putEndian();
            os.write_Object(orb.getCodeBaseServant(this));
            
            list.add(com.ibm.CORBA.iiop.ORB.createServiceContext(6 /* CodeBase */, os.toByteArray()));
            os.releaseBuffer();

        }

    }

    private void setConnectionContexts(final ArrayList list) {
        // Resetting postInitialRequestContexts makes the next requests carry the rebuilt
        // connection contexts again. Clearing requestContexts forces them to be recomputed after
        // that.
        connectionContexts = new ServiceContext[list.size()];
        list.toArray(connectionContexts);
        postInitialRequestContexts = false;
        requestContexts = null; // Reset in case it was computed while connectionContexts was null.
    }

    public final synchronized ServiceContext[] getServiceContexts(final IOR ior, final byte major, final byte minor)
    {     
        // Bootstrap IORs get only the partner version context and leave the cached contexts
        // untouched.
        if (ior.isBootstrap()) {
            return new ServiceContext[] { orb.getPartnerServiceCtx() };
        }

        // On the first call the full connection contexts are built and cached: the partner version
        // context, the optional stream format context, code sets if they can be negotiated, and
        // codebase if supported.
        if (connectionContexts == null) {
            final ArrayList list = new ArrayList();
            addInitialContexts(list, major, minor);
            addCodesetsContextIfPossible(list, ior);
            addCodeBaseContext(list);
            setConnectionContexts(list);
            return connectionContexts;
        }

        // If connectionContexts have already been built and code sets
        //  negotiation has not been done yet but the IOR now carries
        //  code set information, add code sets to connectionContexts.
        if (codeSetNegotiationCompleted == false && ior.getCodeSetComponentInfo() != null) {
            final ArrayList list = new ArrayList(Arrays.asList(connectionContexts));
            addCodesetsContextIfPossible(list, ior);
            setConnectionContexts(list);
            return connectionContexts;
        }

        // Until setPostInitialRequestContexts is called, every request carries the full connection
        // contexts.
        if (!isPostInitialRequestContexts())
            return connectionContexts;

        // Has request contexts.

        if (requestContexts == null) {
            // Need to compute request contexts...

            if (orb.alwaysSendConnectionContexts()) {
                // With alwaysSendConnectionContexts the full set is always sent. Otherwise a
                // partner that does not cache contexts gets the minimal initial contexts on every
                // request, and a caching partner gets an empty array. The result is computed once
                // and reused until setConnectionContexts clears it.
                requestContexts = connectionContexts;
            } else if (!com.ibm.rmi.util.PartnerVersionUtil.requestContextsAreCached(partnerMajor, partnerMinor, partnerExtended)) {
                final ArrayList list = new ArrayList();
                addInitialContexts(list, major, minor);
                requestContexts = new ServiceContext[list.size()];
                list.toArray(requestContexts);
            } 
            else {
                requestContexts = new ServiceContext[0];
            }
        }

        return requestContexts;
    }

    /**
     * Returns null, not an empty array, once the initial reply contexts have been sent and the ORB
     * is not set to always send them. Otherwise the list is built once under replyContextsLock: a
     * single codebase context when codebase is supported, else an empty array.
     */
    public final ServiceContext[] getServiceContextReplyList()
    {
        // Once the initial reply contexts have been sent, no contexts are needed.
        if (!orb.alwaysSendConnectionContexts() && isPostInitialReplyContexts()) {
            return null;
        }

        synchronized (replyContextsLock) {
            if (replyContexts == null) {
                // Replies contain at most a single context.  
                if (orb.getCbSupported()) {
                    
                    replyContexts = new ServiceContext[1];
                    final IIOPOutputStream os =(IIOPOutputStream)orb.newOutputStream(this);
                    os.putEndian();
                    os.write_Object(orb.getCodeBaseServant(this));

                    replyContexts[0] = com.ibm.CORBA.iiop.ORB.createServiceContext(6 /* CodeBase */, os.toByteArray());

                    os.releaseBuffer();
                } else {
                    replyContexts = new ServiceContext[0];
                }

            }
        }

        return replyContexts;
    }

    /**
     * Guarded by addrDispLock, although doWork and doLocateRequestWork read the field directly.
     */
    public void setAddressingDisposition(final short addrDisp)
    {
        synchronized(addrDispLock)
        {
            addressingDisposition = addrDisp;
        }
    }

    public short getAddressingDisposition()
    {
        synchronized(addrDispLock)
        {
            return addressingDisposition;
        }
    }

    public boolean isPostInitialRequestContexts() { return postInitialRequestContexts; }
    public boolean isPostInitialReplyContexts() { return postInitialReplyContexts; }

    public void setPostInitialRequestContexts() { postInitialRequestContexts = true; }
    public void setPostInitialReplyContexts() { postInitialReplyContexts = true; }

    /**
     * Stores the buffers as the only current form of the reference. The release flag tells
     * setCodeBaseRef whether to release them when they are replaced.
     */
    public void setCodeBaseRefBytes(final WsByteBuffer bytes[], final boolean release)
    {
        // Clear the other representations; they are rebuilt on retrieval.
        synchronized(codeBaseServerIORLock)
        {
            codeBaseServerIORByteArray = null;
            codeBaseServerIORBytes = bytes;
            toReleaseCodeBaseServerIORBytes  = release;
            codeBaseServerIOR = null;
            codeBaseDelegate = null;
        }
    }

    public void setCodeBaseRefByteArray(final byte[] bytes)
    {
        // Clear the other representations; they are rebuilt on retrieval.
        synchronized(codeBaseServerIORLock)
        {
            codeBaseServerIORByteArray = bytes;
            codeBaseServerIORBytes = null;
            codeBaseServerIOR = null;
            codeBaseDelegate = null;
        }    
    }

    /**
     * Fills in the buffer form on demand. An IOR alone is first encoded to a byte array, and a
     * byte array is wrapped in a one-element WsByteBuffer array, which is cached so later calls
     * return the same array. Returns null when no form is set.
     */
    public WsByteBuffer[] getCodeBaseRefBytes()
    {
        WsByteBuffer[] bytes;
        // Synchronized so that the returned buffers are consistent with
        // the other representations of the codebase reference.
        synchronized(codeBaseServerIORLock)
        {
            if (codeBaseServerIORBytes == null)
            {
                if (codeBaseServerIORByteArray == null && codeBaseServerIOR != null)
                {
                    // Construct one from the other.
                    final com.ibm.CORBA.iiop.CDROutputStream os = orb.newOutputStream();
                    codeBaseServerIOR.write(os);
                    codeBaseServerIORByteArray = os.toByteArray();
                    os.releaseBuffer();
                }

                if (codeBaseServerIORByteArray != null)
                {
                    // sync the IORBytes from the IORByteArray
                    final WsByteBuffer[] temp = new WsByteBuffer[1];
                    temp[0] = WsByteBufferPoolManagerImpl.getRef().wrap(codeBaseServerIORByteArray);
                    codeBaseServerIORBytes = temp;
                }
            }
            bytes = codeBaseServerIORBytes;
        }
        return bytes;
    }

    /*
     * Sets the codebase reference, replacing the cached byte representations.
     */
    public void setCodeBaseRef(final IOR codeBaseRef)
    {
        // Replacing the IOR with one that is not equivalent is allowed but logged as a warning.
        // The byte forms are dropped, with pooled buffers released when they were given with
        // release true. The delegate is cleared so getFVDCodeBase rebuilds it.
        synchronized(codeBaseServerIORLock)
        {
            // warn if different to the existing codeBaseServerIOR
            if (codeBaseServerIOR != null && !codeBaseServerIOR.isEquivalent(codeBaseRef))
            {
                Trc.warn("codeBaseRef conflict: ",
                    codeBaseRef.stringify(),
                    " replacing ",
                    codeBaseServerIOR.stringify(),
                    CLASS,
                    "setCodeBaseRef:" + 1234);
            }
            codeBaseServerIORByteArray = null;
            if (codeBaseServerIORBytes != null)
            {
                if (toReleaseCodeBaseServerIORBytes)
                    WsByteBufferUtils.releaseBufferArray(codeBaseServerIORBytes);
                codeBaseServerIORBytes = null;
            }

            codeBaseServerIOR = codeBaseRef;
            codeBaseDelegate = null;	
        }
    }

    /*
     * Extract the IOR from the codebase service context.
     */
    public IOR getCodeBaseRef()
    {
        synchronized(codeBaseServerIORLock)
        {
            // Parses only when no IOR is cached and some byte form exists. With nothing set, the
            // method returns null.
            if (codeBaseServerIOR == null && (codeBaseServerIORBytes != null || codeBaseServerIORByteArray != null))
            {
                // First time the cached CodeBaseRef is being retrieved.
                // It may be available from the GIOP connection info.
                final GIOPConnectionInfo connInfo = giopConnCtx == null ? null : giopConnCtx.getGIOPConnectionInfo();
                // The check connInfo != this keeps the call from re-entering this object's own
                // getCodeBaseRef, which would come straight back here while the IOR is still null.
                if (connInfo != null && connInfo != this)
                {
                    if (codeBaseServerIORBytes == null)
                    {
                        // Makes sure there is a buffer form to pass to the connection info.
                        codeBaseServerIORBytes = getCodeBaseRefBytes();
                    }
                    codeBaseServerIOR = connInfo.getCodeBaseRef(codeBaseServerIORBytes);
                }
				
                if (codeBaseServerIOR == null)
                {
                    // Not supplied by the connection info, so read it ourselves.
                    if (codeBaseServerIORByteArray == null)
                    {
                        // Sync the ByteArray with the WsByteBuffers created via the setter.
                        codeBaseServerIORByteArray = WsByteBufferUtils.asByteArray(codeBaseServerIORBytes);
                    }
                    // The stored bytes were written behind a byte order flag (see putEndian in
                    // addCodeBaseContext), so consumeEndian reads that flag before the IOR itself.
                    final CDRInputStream stream = new CDRInputStream(orb,
                        codeBaseServerIORByteArray,
                        codeBaseServerIORByteArray.length);
                    stream.consumeEndian();
                    final com.ibm.rmi.IOR tempIOR = new com.ibm.rmi.IOR(orb);
                    tempIOR.read(stream);
                    Trc.info(tempIOR.stringify(),
                        CLASS,
                        "getCodeBaseRef:" + 1287);
                    codeBaseServerIOR = tempIOR;
                    // Hands the parsed IOR and its buffers back to the connection info through
                    // cacheCodeBaseRef.
                    if (connInfo != null)
                    {
                        connInfo.cacheCodeBaseRef(codeBaseServerIOR, codeBaseServerIORBytes);
                    }

                }

                // Bind this connection to the codebase profile when the partner
                // allows callbacks over the same connection.
                final Profile theP = codeBaseServerIOR.getProfile();	

		  // This binding happens only when the IOR is first derived from bytes. cleanUp later
		  // clears the connection from the profile.
		  if ((theP instanceof com.ibm.rmi.Profile) &&
		  PartnerVersionUtil.useSameConnectionForCallbacks(codeBaseServerIOR.getPartnerExtended())) {
		  	Trc.info("Adding Connection to codebase IOR profile", CLASS,
		               "getCodeBaseRef:" + 1299);
		  	((com.ibm.rmi.Profile)theP).setConnection(this);
		  }              
            }
            return codeBaseServerIOR;
        }
    }

    /**
     * Ignores the buffers: this connection returns its own cached or parsed reference.
     */
    public IOR getCodeBaseRef(final WsByteBuffer[] serviceContextData)
    {
        return getCodeBaseRef();
    }

    /**
     * Ignores the buffers and stores the IOR through setCodeBaseRef, which clears the byte forms.
     */
    public void cacheCodeBaseRef(final IOR codeBaseRef, final WsByteBuffer[] serviceContextData)
    {
        setCodeBaseRef(codeBaseRef);
    }

    /*
     * Negotiates the code sets with the given component info and sets
     * the result on this connection.
     */
    private com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext setCodeSets(final com.ibm.CORBA.iiop.CodeSetComponentInfo disTaggedComp) {
        // Used by setContext with a connection profile. Unlike addCodesetsContextIfPossible, it
        // neither marks negotiation complete nor builds a service context.
        final com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext codeSets = (CodeSetComponentInfo.CodeSetContext)orb.getCodeSetComponentInfo().negotiate(disTaggedComp);
        if (codeSets != null) {
            // set the negotiated code sets on this connection
            setCodeSets(codeSets.getCharCodeSet(), codeSets.getWCharCodeSet());
        }
        return codeSets;
    }

    /**
     * Sets the transmission code sets; the first values set are kept.
     */
    public void setCodeSets(final int charSet, final int wcharSet)
    {
        // sync to prevent changes by two threads simultaneously
        synchronized(codesetLock)
        {
            // Only use first character set received; warn about conflicts.
            if (tcsChar == 0)
            {
                // The first value wins. A 0 argument while unset leaves the field unset, so a
                // later nonzero value can still fill it.
                tcsChar = charSet;
            }
            else if (tcsChar != charSet)
            {
                Trc.warn("charSet conflict: received ",
                    Trc.str(charSet),
                    " already set to ",
                    Trc.str(tcsChar),
                    CLASS,
                    "setCodeSets:" + 1355);
            }

            // The same rule applies to the wide character code set independently of the narrow
            // one, so the two values may come from different calls.
            if (tcsWChar == 0)
            {
                tcsWChar = wcharSet;
            }
            else if (tcsWChar != wcharSet)
            {
                Trc.warn("wcharSet conflict: received ",
                    Trc.str(wcharSet),
                    " already set to ",
                    Trc.str(tcsWChar),
                    CLASS,
                    "setCodeSets:" + 1362);
            }
        }   
    }

    public int getCharCodeSet()
    {
        synchronized(codesetLock)
        {
            return tcsChar;
        }          
    }

    public int getWCharCodeSet()
    {
        synchronized(codesetLock)
        {
            return tcsWChar;
        }
    }

    /**
     * Returns the cached FVD codebase delegate, creating it if needed.
     */
    public CodeBase getFVDCodeBase()
    {
        // Built from getCodeBaseRef under the same lock that every codebase setter takes and
        // clears the delegate under, so a cached delegate is never kept after the reference it was
        // built from is replaced.
        synchronized(codeBaseServerIORLock)
        {
            if (codeBaseDelegate == null)
            {
                codeBaseDelegate = FVDCodeBaseDelegate.createFVDCodeBaseDelegate(orb, getCodeBaseRef());
            }
            return codeBaseDelegate;
        }
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public ServerGIOP getServerGIOP()
    {
        return server;
    }

    public boolean isVersionIdSent() {
        return versionIdSent;
    }

    public void setVersionIdSent() {
        versionIdSent = true;
    }

    /**
     * Reads one GIOP message from inputStream and wraps it in the stream class for its type. It
     * first makes sure the 12 header bytes are buffered, then parses the header to learn the size.
     * The rest goes into buf, or into a temporary array of exactly that size when it would not fit
     * after startMsgOffset. Bytes read ahead beyond this message stay in buf for the next call.
     */
    public IIOPInputStream createInputStream() throws Exception {
        if (ORBRas.isTrcLogging) 
        {
            ORBRas.orbTrcLogger.entry(4100L,
             this,
             "createInputStream:" + 1441);
        }
        IIOPInputStream stream = null;
        byte[] tempBuf = null;

        // Includes bytes of this message that an earlier read-ahead already brought in.
        bytesAlreadyRead = endDataOffset - startMsgOffset;

        // 12 is the size of the GIOP message header
        if (bytesAlreadyRead < 12) {
            // Shift down if the frame gets too big.              	
            if (endDataOffset > .80 * halfBufferSize) {

                // Example with halfBufferSize 1024: endDataOffset 900 exceeds 819.2, so the 5
                // unread bytes at 895..899 are copied to offset 0 of a new buffer, and the offsets
                // become 0 and 5.
                final byte[] oldBuf = buf;
                buf = new byte[bufferSize];
                System.arraycopy(oldBuf,
                 startMsgOffset,
                 buf,
                 0,
                 bytesAlreadyRead);
                startMsgOffset = 0;
                endDataOffset = bytesAlreadyRead;
            }

            // wait for the first byte when nothing is buffered yet
            readMoreData(buf,
             endDataOffset,
             12 - bytesAlreadyRead,
             halfBufferSize - endDataOffset,
             (0 == bytesAlreadyRead));
        }

        // By this point at least the 12 header bytes are buffered. The read above may ask for up
        // to halfBufferSize - endDataOffset bytes, so it can also bring in the whole message or
        // the start of the next one.
        Message m;
        try  {
            // Parses only the header at startMsgOffset. A minor version above the ORB's maximum is
            // answered with a MessageError before the exception propagates.
            m = Message.createMessage(buf, startMsgOffset);
            int minor = m.getGIOPMinor();
                if(minor > orb.getMaxGIOPMinor())
                    throw new GIOPVersionException(m.getGIOPMajor() + "." + minor);
            } 
        catch (GIOPVersionException ex)  {
            if (ORBRas.isTrcLogging)      
            {
                ORBRas.orbTrcLogger.trace(8208L,
                    this,
                     "createInputStream:" + 1482,
                     "Exception=" + ex);
            }
            // The MessageError goes out through send with noResponseExpected true, so this thread
            // does not wait for an answer.
            sendGIOPExceptionMessage(ex);
            throw ex;
        }
        final int size = m.getSize();

        // 12 is the size of the GIOP message header
        if (size < 12) {
            // A declared size below the header length cannot be framed. doReaderWorkOnce handles
            // this IOException like end of stream and purges the connection.
            throw new IOException("Invalid GIOP message size: " + size);
        }

        // The GIOP version of the first received message is remembered for the CloseConnection
        // that cleanUp may send.
        if (firstMessage)
        {
            GIOPMajor = m.getGIOPMajor();
            GIOPMinor = m.getGIOPMinor();
            firstMessage = false;
        }

        // message extends beyond end of buffer so must use temp buffer
        if (size > buf.length - startMsgOffset) {
            // Example: startMsgOffset 1500, size 800 and a buf length of 2048. Since 800 > 548, an
            // 800-byte array receives the buffered bytes, and the rest is read straight into it.
            tempBuf = new byte[size];
            System.arraycopy(buf,
             startMsgOffset,
             tempBuf,
             0,
             bytesAlreadyRead);
        }

        if (size > bytesAlreadyRead) {
            if (tempBuf == null) { // Buffer not full, need more data
                int byteInReader;
                // A message ending past 819.2 (0.8 of halfBufferSize 1024) reads exactly its
                // remainder. A smaller one reads ahead up to halfBufferSize. Example:
                // startMsgOffset 0, size 100 and 12 bytes buffered: 88 bytes are needed, but up to
                // 1024 - 12 = 1012 may be read, and the extra bytes stay for the next message.
                if (startMsgOffset + size > .80 * halfBufferSize) {
                    byteInReader = size - bytesAlreadyRead;
                } else { // Do reduced read
                    byteInReader = halfBufferSize - endDataOffset;
                }

                readMoreData(buf,
                 endDataOffset,
                 (size - bytesAlreadyRead),
                 byteInReader,
                 false);
            } else { // Shifted to temp buf already.
                final int byteInReader = (size - bytesAlreadyRead);
                readMoreData(tempBuf,
                 bytesAlreadyRead,
                 byteInReader,
                 byteInReader,
                 false);
            }
        }

        // A message kept in buf moves startMsgOffset past itself. After a temporary array,
        // endDataOffset is pulled back to startMsgOffset, because all buffered bytes belonged to
        // this message: the message was too large to fit, and the reads filled only the temporary
        // array.
        if (tempBuf == null) {
            stream = createStreamObject(buf, startMsgOffset, m);
            startMsgOffset = startMsgOffset + size;
        } else {
            stream = createStreamObject(tempBuf, 0, m);
            endDataOffset = startMsgOffset;
        }

        if (ORBRas.isTrcLogging) 
        {
            ORBRas.orbTrcLogger.exit(4100L,
             this,
             "createInputStream:" + 1545);
        }
        return stream;
    }

    /**
     * @see com.ibm.CORBA.iiop.ORBConnection#getConnectionServiceContexts()
     */
    public ServiceContext[] getConnectionServiceContexts() {
        // These getters return the cached arrays directly, which may be null before
        // getServiceContexts has run or after cleanUp.
        return connectionContexts;
    }

    /**
     * @see com.ibm.CORBA.iiop.ORBConnection#getRequestServiceContexts()
     */
    public ServiceContext[] getRequestServiceContexts() {
        return requestContexts;
    }

    /**
     * @see com.ibm.CORBA.iiop.ORBConnection#getReplyServiceContexts()
     */
    public ServiceContext[] getReplyServiceContexts() {
        return replyContexts;
    }

    /**
     * Requests become ServerRequestImpl and replies become ClientResponseImpl. The other known
     * types share a plain IIOPInputStream whose message processInput interprets, and locate
     * requests get the ORB set first. An unknown type code throws INTERNAL, which doReaderWorkOnce
     * answers by purging the connection and rethrowing.
     */
    private IIOPInputStream createStreamObject(final byte[] message,
     final int start,
     final Message m)
        throws Exception {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,
             this,
             "createStreamObject:" + 1572);
        }

        IIOPInputStream rsp = null;
        switch (m.getType()) {
            case 0: // Request
                ((RequestMessage)m).setOrb((com.ibm.CORBA.iiop.ORB)orb);
                rsp = new ServerRequestImpl(this, message, (RequestMessage)m, start);
                if (ORBRas.isTrcLogging) 
                {
                    ORBRas.orbTrcLogger.exit(4100L,
                     this,
                     "createStreamObject:" + 1583);
                }
                return rsp;

            case 1: // Reply
                rsp = new ClientResponseImpl(this, message, (ReplyMessage)m, start);
                if (ORBRas.isTrcLogging) 
                {
                    ORBRas.orbTrcLogger.exit(4100L,
                     this,
                     "createStreamObject:" + 1591);
                }
                return rsp;

            case 2: // CancelRequest
            case 4: // LocateReply
            case 5: // CloseConnection
            case 6: // MessageError
            case 7: // Fragment
                break;

            case 3: // LocateRequest
                ((LocateRequestMessage)m).setOrb((com.ibm.CORBA.iiop.ORB)orb);
                break;

            default:
                if (ORBRas.isTrcLogging) 
		  {
		    ORBRas.orbTrcLogger.exit(4100L,
					     this,
					     "createStreamObject:" + 1611);
		  }
                throw new INTERNAL("Bad GIOP message type:0x" + Integer.toHexString(m.getType()),
                     1229125000,
                     CompletionStatus.COMPLETED_NO);
        }

        // all other message types are handled in processInput
        rsp = new IIOPInputStream(this, message, m, start);
        if (ORBRas.isTrcLogging) 
        {
            ORBRas.orbTrcLogger.exit(4100L,
                                     this,
                                     "createStreamObject:" + 1605);
        }
        return rsp;
    }

    /**
     * Reads until at least needed bytes have arrived at startOffset. Each read asks for
     * expectedReadSize minus what is already read, so it may return more than needed. With wait
     * set, the first read takes a single byte while processingInput is cleared, so a connection
     * idling before its next message is not reported busy. Only reads into buf advance
     * endDataOffset and bytesAlreadyRead.
     */
    private void readMoreData(final byte[] buffer,
     final int startOffset,
     final int needed,
     final int expectedReadSize,
     boolean wait)
        throws IOException {
        int totalBytes = 0;
        int errorCount = 0;

        do {
            final int toRead = startOffset + totalBytes;
            final int toReadLength = expectedReadSize - totalBytes;
            int bytesRead = 0;
            try {
                if (wait) {
                    try {
                        setProcessingInput(false);
                        bytesRead = inputStream.read(buffer, toRead, 1);
                    } finally {
                        setProcessingInput(true);
                    }
                } else {
                    bytesRead = inputStream.read(buffer, toRead, toReadLength);
                }

                // A successful read resets the count, so only 5 socket errors in a row end the
                // read.
                errorCount = 0;
            } catch (InterruptedIOException ex) {
                // A timed-out read keeps the bytes it did transfer, and the loop tries again.
                bytesRead = ex.bytesTransferred;
            } catch (SocketException ex)  {
                bytesRead = 0;

                if (++errorCount >= 5)
                    throw ex;
            }

            // read returns -1 at end of stream. The resulting IOException reaches doReaderWorkOnce
            // through createInputStream, and doReaderWorkOnce purges the connection.
            if (bytesRead < 0)
                throw new IOException("bytesRead < 0");

            totalBytes += bytesRead;
            // wait stays true only until the first byte arrives. Later passes read normally,
            // asking for the rest of expectedReadSize.
            wait = (wait && 0 == totalBytes);
        } 
        while (totalBytes < needed);

        // data buffered in buf, so update the data pointers
        if (buffer == this.buf) {
            endDataOffset += totalBytes;
            bytesAlreadyRead += totalBytes;
        }
    }

    public void sendGIOPExceptionMessage(final GIOPVersionException ex) {
        // Builds a MessageError carrying the ORB's maximum GIOP minor. It is sent through send
        // with noResponseExpected true, so no call waits for an answer and null comes back.
        final IIOPOutputStream _os = new IIOPOutputStream(orb, this);
        final Message fakeMsg = new MessageErrorMessage((byte) 1, orb.getMaxGIOPMinor());
        _os.setMessage(fakeMsg);
        if (!useCFW)
            fakeMsg.write(_os);

        send(_os, true);
    }

    /**
     * Sets a COMM_FAILURE as the response of the outstanding call with
     * the given request id.
     */
    public void notifyErrorResponse(final int requestId, final Exception e) {
        // The sender waiting on this call in getCallStream wakes up and throws the COMM_FAILURE.
        // Completion is MAYBE because the request may already have reached the peer.
        final OutCallDesc call = (OutCallDesc)out_calls.get(new Integer(requestId));
        final CompletionStatus status =  CompletionStatus.COMPLETED_MAYBE;
        call.setResponse (new COMM_FAILURE("notifyErrorResponse:" + 1710 +
             ", reason=" +
             e.getMessage() +
             ", state=" +
             state,
             1229124358,
             status));
    }

    public void processInput(final IIOPInputStream message)
    {
        processInput((IIOPReader)message);
    }

    /**
     * Process the next message read from the connection, depending on its type -
     * 
     * Request/LocateRequest: dispatch to the request handler.
     * 
     * Reply/LocateReply: hand the stream to the waiting caller, or queue
     * exception information on the fragment queue of the request.
     * 
     * Cancel: queue a cancel marker on the fragment queue of the request.
     * 
     * Fragment: queue the fragment on the fragment queue of the request.
     * 
     * CloseConnection/MessageError/other: purge open calls on this connection.
     */
    public void processInput(final IIOPReader inputStream)  {
        if (ORBRas.isTrcLogging) 
          {
            ORBRas.orbTrcLogger.entry(4100L,
                  this,
                  "processInput:" + 1776);
        }
        // Registers a fragment queue first, so the Fragment messages that follow this one find a
        // queue to append to.
        handleFirstFragment(inputStream);

        boolean passedToServer = false;

        final Message m = (Message)inputStream.getMessage();
        final int type = m.getType();
        final Integer integerRequestId = new Integer(m.getRequestId());

            if (ORBRas.isTrcLogging) 
              {
                ORBRas.orbTrcLogger.trace(4112L,
                        this,
                        "processInput:" + 1787,
                        "messageType=" + m.getTypeName());
            }

            switch (type) {
                case 0: // Request
                case 3: // LocateRequest

                    // With a work queue the request runs on a pool thread and this reader goes
                    // back to reading. Otherwise it runs here, counted by requestBegins and
                    // requestEnds so isBusy sees it.
                    if (orb.useWorkQueue())
                    {
                        final WorkUnitImpl _work = new WorkUnitImpl(server.getRequestHandler(), this ,inputStream);
                        orb.getThreadPool().startWorkerThread(_work);
                    }
                    else
                    {
                        requestBegins();
                        try
                        {
                            doWork(server.getRequestHandler(), inputStream);
                        }
                        finally
                        {
                            requestEnds();
                        }
                    }
                    // Marks that the stream went to request handling; then the CFW call link is
                    // destroyed in requestCleanUp instead of at the end of this method.
                    passedToServer = true;

                    break;

                case 4: // LocateReply
                case 1: { // Reply
                    final OutCallDesc outCall = (OutCallDesc)out_calls.get(integerRequestId);
                    // A reply goes to its waiting sender only once. When no sender waits, or its
                    // response is already set, as after a timeout, exception details go to the
                    // front of the request's fragment queue so a thread reading fragments sees
                    // them first.
                    if (outCall != null && !outCall.isResponseSet()) {
                        outCall.setResponse(inputStream);
                    } else {
                        final LinkedList queue = (LinkedList)fragments.get(integerRequestId);
                        if (queue != null) {
                            synchronized(queue) {
                                if (type == 1) {
                                    final ReplyMessage m1 = (ReplyMessage)m;
                                    switch (m1.getReplyStatus()) {

                                        case 1: // USER_EXCEPTION
                                            // The user exception id is queued as a String, which
                                            // getNextFragment turns into UNKNOWN.
                                            queue.addFirst(m1.getExceptionId());
                                            break;

                                        case 2: // SYSTEM_EXCEPTION
                                            queue.addFirst(m1.getSystemException());
                                            break;

                                        default:
                                            break;
                                    }
                                } else {
                                    final LocateReplyMessage m1 = (LocateReplyMessage)m;
                                    switch (m1.getLocateReplyStatus()) {
                                        case 4: // LOC_SYSTEM_EXCEPTION
                                            queue.addFirst(m1.getSystemException());
                                            break;

                                        default:
                                            break;
                                    }
                                }

                                // notify wakes one reader blocked in getNextFragment on this
                                // queue.
                                queue.notify();
                            }
                        }

                    }
                }
                break;

                case 2: // CancelRequest
                {
                    final LinkedList queue = (LinkedList)fragments.get(integerRequestId);
                    if (queue != null) {
                        synchronized(queue) {
                            // Placed at the front so the request's reader sees the cancel before
                            // any queued fragments; getNextFragment then throws
                            // CancelRequestException.
                            queue.addFirst(CANCEL_REQUEST);
                            queue.notify();
                        }
                    }
                }
                break;

                case 5: // CloseConnection
                    // A CloseConnection from the peer fails the open calls as COMPLETED_NO and
                    // moves the connection through CLOSE_RECVD to CLOSED.
                    purge_calls(Connection.Reason.CONN_REBIND);
                    break;

                case 7: { // Fragment

                    // fragments are delivered in order through a per requestId queue
                    final LinkedList queue = (LinkedList)fragments.get(integerRequestId);

                    if (queue != null) {
                        synchronized(queue) {
                            // Fragments are appended in arrival order. After the last one,
                            // END_FRAG follows and the table entry is removed, so later fragments
                            // with the same id are ignored as orphans. The reader keeps its own
                            // reference to the queue.
                            queue.add(inputStream);
                            if (!m.isFragmentToFollow()) {
                                queue.add(END_FRAG);
                                fragments.remove(integerRequestId);
                            }
                            queue.notify();
                        }
                    } 
                    else {
                        Trc.info("Ignoring orphaned fragment (reqId=",
                            Trc.str(integerRequestId),
                            ")",
                            CLASS,
                            "processInput:" + 1900);
                    }

                }
                break;

                case 6: // MessageError
                    purge_calls(Reason.CONN_ABORT);
                    break;

                default:
                    // Unknown message types are treated like a MessageError and abort the
                    // connection.
                    purge_calls(Reason.CONN_ABORT);
                    break;
            }

            // Release the link only if the stream was not passed to the server.
        if(useCFW && (passedToServer == false)) {
            callLink.destroy(null);						
        }

        if (ORBRas.isTrcLogging) 
          {
            ORBRas.orbTrcLogger.exit(4100L,
                  this,
                  "processInput:" + 1919);
        }
    }

    /**
     * Only a message announcing more fragments gets a queue. A Reply or LocateReply gets one only
     * while a sender still waits for it, and Fragment messages never create one, since they belong
     * to an existing queue. The new queue replaces any earlier one under the same id and is also
     * attached to the stream so it can pull later fragments.
     */
    public void handleFirstFragment(final IIOPReader inputStream)
    {
        LinkedList orderedQueue;

        final Message m = (Message)inputStream.getMessage();
        // The autoboxed id finds the same entries as the new Integer keys used elsewhere, because
        // Hashtable compares keys by equals.
        final Integer integerRequestId = m.getRequestId();

        if (m.isFragmentToFollow()) {
            switch (m.getType()) {
                case 1: // Reply
                case 4: { // LocateReply
                    final OutCallDesc outCall = (OutCallDesc)out_calls.get(integerRequestId);
                    if (outCall != null && !outCall.isResponseSet())
                        break;
                }

                // no waiting caller: falls through and no queue is created

                case 7: // Fragment
                    return;

                default:
                    break;
            }

            // Create and register a queue for assembling data from Fragment
            // messages with the initial message.
            orderedQueue = new LinkedList();

            fragments.put(integerRequestId, orderedQueue);

            if(inputStream instanceof IIOPInputStream)
            {
                ((IIOPInputStream) inputStream).setFragmentsList(orderedQueue);    
            }

            if(Trc.enabled())
            {
                Trc.info("request Id =" + integerRequestId.toString(),
                    CLASS,
                    "handleFirstFragment:" + 1828);   
            }
        }
    }

    /**
     * Fail all open calls and close this connection.
     */
    public void purge_calls() {
        purge_calls(Connection.Reason.FAILING);
    }

    /**
     * The full purge runs only from a live state. A later call finds ABORT, CLOSE_RECVD or CLOSED
     * and only makes sure the state ends at CLOSED. FAILING, which send sets just before calling
     * here, and CLOSE_SENT, set by cleanUp, still count as live.
     */
    private synchronized void purge_calls(final Reason why) {

        Trc.begin2(why,
         state,
         CLASS,
         "purge_calls:" + 1978);

        if (state != State.ABORT &&
         state != State.CLOSE_RECVD &&
         state != State.CLOSED) {
            CompletionStatus status;

            int minor;

            // A peer CloseConnection means the request was not processed (COMPLETED_NO). Any other
            // reason leaves completion unknown (COMPLETED_MAYBE), with a separate minor code when
            // a write timeout was seen.
            if (why == Connection.Reason.CONN_REBIND) {
                setState(Connection.State.CLOSE_RECVD);
                status = CompletionStatus.COMPLETED_NO;
                minor = 1229124357;
            } else {
                setState(Connection.State.ABORT);
                status = CompletionStatus.COMPLETED_MAYBE;

                if (writeTimeoutOccured)
                    minor = 1229126405;
                else    		
                    minor = 1229124358;
            }

            final COMM_FAILURE exception = new COMM_FAILURE("purge_calls:" + 2019 + 
             " " +
             why +
             ", " +
             state,
             minor,
             status);

            // With CFW, outstanding calls and fragment queues are not touched here.
            if (!useCFW) {

                Enumeration e = out_calls.elements();

                while (e.hasMoreElements())
                    ((OutCallDesc)e.nextElement()).setResponse(exception);
					
                // Each fragment queue gets the exception at its front, so a waiting reader throws
                // it next. A queue whose last entry was END_FRAG gets none.
                e = fragments.elements();

                while (e.hasMoreElements()) {
                    final LinkedList queue = (LinkedList)e.nextElement();
                    Object obj = null;

                    synchronized(queue) {
                        if (!queue.isEmpty())
                            obj = queue.removeLast();

                        if (obj != END_FRAG) {
                            // Front of queue empties first
                            queue.addFirst(exception);
                            queue.notify();
                        }
                    }
                }

                // Getting rid of all open calls.
                out_calls.clear();
                
            }

            // Remember the endpoints and remove the transport connection.
            if (transportConnection != null) {
                // The endpoint values are copied into the local fields before the transport
                // connection is removed.
                localPort = transportConnection.getLocalPort();
                remotePort = transportConnection.getRemotePort();
                remoteHost = transportConnection.getRemoteHost();
                localHost = transportConnection.getLocalHost();
                transportConnection.removeConnection();
            } // end if

            setState(State.CLOSED);

            Trc.complete(CLASS,
              "purge_calls:" + 2079);

        } else {
            if (state != State.CLOSED)
                setState(State.CLOSED);

            Trc.complete(CLASS,
             "purge_calls:" + 1994);
        }
    }

    /**
     * @see com.ibm.CORBA.iiop.ORBConnection#setStreams(java.io.InputStream, java.io.OutputStream, TransportConnection)
     */
    public void setStreams(final InputStream inputstream, final OutputStream outputstream, final TransportConnection conn) {

        if (ORBRas.isTrcLogging) 
        {
            ORBRas.orbTrcLogger.trace(4112L,
                this,
              "setStreams:" + 2099,
              "setting streams into " +
              this +
              ", transport conn params:" +
              conn.getConnectionParameterString());
        }
        inputStream = inputstream;
        outputStream = outputstream;
        transportConnection = conn;

        // Moving to ESTABLISHED wakes every thread blocked in checkEstablished or isClosed.
        setState(State.ESTABLISHED);

    }

    /**
     * Set up the CFW streams
     */
    public void setContext(final TransportConnection conn, final GIOPConnectionContext ctx) {  
        // The framework's read and write interfaces stand in for the raw streams. useCFW switches
        // send, processInput, isBusy and cleanup to the framework paths.
        useCFW = true;
        giopConnCtx = ctx;
        inputContext = (MessageReader) ctx.getReadInterface();
        outputContext = (MessageWriter) ctx.getWriteInterface();
        this.setStreams(inputContext, outputContext, conn);

    }


    /**
     * Set up the CFW streams using the connection profile
     */
    public void setContext(final TransportConnection conn, final GIOPConnectionContext ctx, final GIOPConnectionProfile ps) {  
        // The partner version and code sets come from the profile before the streams are set, so
        // both are known by the time the connection becomes ESTABLISHED.
        setPartnerVersion(PartnerVersionUtil.unpackMajor(ps.getPartnerVersion()),
                          PartnerVersionUtil.unpackMinor(ps.getPartnerVersion()),
                          ps.getPartnerExtended());

       		final com.ibm.CORBA.iiop.CodeSetComponentInfo compInfo = ps.getCodeSetComponentInfo();
       		if(compInfo != null )
       			this.setCodeSets(compInfo);
        setContext(conn, ctx);          
    }


    /**
     * Set up the CFW streams and call link
     */
    public void setContext(final CallLink callLink, final TransportConnection conn, final GIOPConnectionContext ctx) 
    {     
        // The call link is used by write and destroyed after each incoming message is handled, in
        // processInput or in requestCleanUp.
        this.callLink = callLink;
        this.setGIOPConnectionInfo(ctx.getGIOPConnectionInfo());
        this.setContext(conn, ctx);
    }

    private void setGIOPConnectionInfo(final GIOPConnectionInfo giopConnInfo) {
        // Copies negotiated values from the framework's connection info. Each setter keeps an
        // earlier value and only traces a conflict.
        this.setCodeSets (giopConnInfo.getCharCodeSet (),
                     giopConnInfo.getWCharCodeSet ());
        this.setPartnerVersion (giopConnInfo.getPartnerMajor (),
                            giopConnInfo.getPartnerMinor (),
                            giopConnInfo.getPartnerExtended ());
        this.setStreamFormatVersion (giopConnInfo.getStreamFormatVersion ());

    }



    public com.ibm.CORBA.iiop.CodeSetComponentInfo getCodeSetComponentInfo() {
        return orb.getCodeSetComponentInfo();
    }
    

    public void abortConnection() {
        // Changes only the state: open calls are not failed and the transport stays in place.
        // Later calls to checkEstablished throw TRANSIENT.
        setState(com.ibm.rmi.iiop.Connection.State.ABORT);
    }

    public IIOPReader invoke(final IIOPOutputStream request) throws SystemException
    {
        // Always waits for a reply, because false is passed as noResponseExpected.
        return send(request, false);
    }
    /**
     * The transport's preWrite is told whether a reply is expected before any bytes go out.
     * Without CFW, the stream is flushed after each message.
     */
    private void write(final IIOPOutputStream outputStream, final boolean expectReply) throws IOException {
    	// signal that the beginning of the write has occurred
    	if (this.transportConnection != null)
    		transportConnection.preWrite(expectReply);

	if(useCFW) 
            outputStream.writeTo(callLink, giopConnCtx);
        else 
        {
           outputStream.writeTo(this.outputStream);
           this.outputStream.flush(); 
        }
    }

    /**
     * Client: send a request after building the headers.  If no
     * reply is expected, return immediately.   Otherwise, wait for a reply
     * and return the stream to the caller.
     */
    public IIOPReader send(final IIOPOutputStream outputStream,
     final boolean noResponseExpected) {
        IIOPReader stream = null;
        // After the first send, isBusy no longer reports the connection busy just for being new.
        newConnection = false;

        final Message message = (Message)outputStream.getMessage();
        final int msgId = message.getRequestId();
        final Integer keyId = msgId;
        final int msgType = message.getType();
        OutCallDesc call = null;

        if (Trc.enabled()) {
            Trc.begin1("reqID=" +
                msgId +
                " type=" +
                message.getTypeName(),
                CLASS,
                "send:" + 2242);
        }

        // A Fragment continues a request that is already registered, so its OutCallDesc is reused.
        // Any other message registers a new one before writing, so processInput on the reader
        // thread can find it even if the reply arrives at once.
        if (msgType == 7) // Fragment
            call = (OutCallDesc)out_calls.get(keyId);
        else {
            call = new OutCallDesc();
            out_calls.put(keyId, call);
        }

        try {

            try {
                checkEstablished();
                write(outputStream, !noResponseExpected);
                // Tells the output stream that the message has been written completely.
                outputStream.lastFragSent();
                           
            } catch (Exception ex) {

                // A write timeout becomes NO_RESPONSE without purging. A socket failure or
                // TRANSIENT after an earlier write timeout becomes COMM_FAILURE, also without
                // purging. Any other failure marks the connection FAILING and purges it before
                // throwing COMM_FAILURE.
                if(ex instanceof IIOPOutputStream.SocketWriteTimeOutException) {
                    final SystemException systemException = new NO_RESPONSE(ex.getMessage(),
                     1229126405,
                     CompletionStatus.COMPLETED_NO);
                    systemException.initCause(ex.getCause());
                    throw systemException;
                }
                else if ((ex instanceof SocketException || ex instanceof TRANSIENT) && writeTimeoutOccured) {
                    final SystemException systemException = new COMM_FAILURE("Error sending to remote host = " + getRemoteHost() +" port = " + getRemotePort(),  
                     1229126405,
                     CompletionStatus.COMPLETED_NO);
                    systemException.initCause(ex);
                    throw systemException;
                }
                else {
                    setState(Connection.State.FAILING);
                    purge_calls(Connection.Reason.CONN_ABORT);
                    final SystemException systemException = new COMM_FAILURE(ex.toString(),
                     1229124368,
                     CompletionStatus.COMPLETED_NO);
                    systemException.initCause(ex);
                    throw systemException;
                }
            }

            // With multiplicity above one, the last user hands the connection back to the free
            // list. Usage is rechecked after adding, and the connection is taken out again if
            // another thread started using it in between. Example: usage goes from 1 to 0 and the
            // connection is added; if another thread raises usage to 1 before the recheck, it is
            // removed again.
            if(connectionMultiplicity > 1 && usage.decrementAndGet() == 0)
            {
                taken.set(false);
                if(usage.get() == 0)
                {
                    freeList.add(this);
                    if (usage.get() != 0)
                    {
                        freeList.remove(this);
                    }
                }
            }

            // A one-way send returns null; the out_calls entry is still removed in the finally
            // block.
            if (noResponseExpected) {
                if (Trc.enabled()) {
                    Trc.complete("reqID=" + msgId + ":one-way",
                        CLASS,
                        "send:" + 2302);
                }
                return null;
            }

            if (this.transportConnection != null)
                transportConnection.preReply();

            stream = getCallStream(call, message, msgId);
        }
        finally  
        {
            // Removed on every path, including exceptions and timeouts, so a late reply finds no
            // sender and takes the queue route in processInput.
            out_calls.remove(new Integer(msgId));  
        }

        /*
         * Without CFW the whole reply is read before returning
         */
        if (false == useCFW) {
            final Message reply = (Message)stream.getMessage();
            
            // Without CFW, a fragmented reply is read completely here, pulling its fragments
            // through the queue, before the stream is returned.
            if(reply.isFragmentToFollow()) {
                reply.read((CDRReader)stream);
                /* consume full reply */
                if(stream.isFirstFragment())
                    stream.logCommTrace();
            }
        }

        if (Trc.enabled()) {
            Trc.complete("reqID=" +
                msgId +
                " type=" +
                message.getTypeName(),
                CLASS,
                "send:" + 2333);
        }

        return stream;
    }

    private IIOPReader getCallStream(final OutCallDesc call, final Message message, final int msgId)  {

        // LocateRequests use the locate timeout and all other messages the request timeout.
        // Example: with a 3000 ms timeout, a wait that returns empty after 1200 ms leaves
        // deltaTime at 1800. Once deltaTime reaches 0 or less, NO_RESPONSE is set as the response
        // and the loop picks it up on its next check. A zero timeout never sets a timeout
        // response.
        final int reqTimeout = message instanceof LocateRequestMessage ? locateTimeout : requestTimeout;

        final boolean finiteTimeout = (0 != reqTimeout);
        long endTime = finiteTimeout ? (System.currentTimeMillis() + reqTimeout) : 0;
        long deltaTime = reqTimeout;

        Object response;

        while ((response = call.getResponse()) == null) {
            try {
                call.waitForResponse(deltaTime);
            }
            catch (InterruptedException e) {
                // The interrupt is turned into the response itself, so the next loop check returns
                // it and it is thrown below.
                if (allowUserInterrupt) {
                    // Tell the caller they were interrupted.
                    call.setResponse(new NO_RESPONSE("Request " + msgId +
                         " interrupted by user",
                         1229126403,
                         CompletionStatus.COMPLETED_MAYBE));
                    continue;
                } else {
                    if (Trc.enabled()) {
                        Trc.warn(e,
                            CLASS,
                            "getCallStream:" + 2371);
                    }
                }
            }

            if (finiteTimeout) {
                deltaTime = (endTime - System.currentTimeMillis());

                if (deltaTime <= 0)
                    call.setResponse(new NO_RESPONSE("Request " + msgId + " timed out",
                     1229126401,
                     CompletionStatus.COMPLETED_MAYBE));
            }
        }

        // Timeouts, interrupts and purge failures all arrive as SystemException responses and are
        // thrown here. With CFW the framework is first told that the request is finished.
        if (response instanceof SystemException) {

            if (useCFW) {
                giopConnCtx.finishRequest(msgId);
            }
            Trc.ffdc((SystemException)response, CLASS, "getCallStream:" + 2395);
            throw (SystemException)response;
        }
        
        return (IIOPReader)response;
    }

    /**
     * Sends a fragment of a message. For Request and LocateRequest an
     * outstanding call is registered (or reused); for CancelRequest the
     * outstanding call is removed.
     */
    public void sendFragment(final IIOPOutputStream outputStream,
     final int requestId,
     final int type,
     final boolean fragmentToFollow)
        throws Exception {

        final Integer idKey = requestId;
        newConnection = false;

        try {
            checkEstablished();

            synchronized (this)
            {

                switch (type) {
                    case 3: // LocateRequest
                    case 0: { // Request
                        final OutCallDesc call;
                        // When more fragments follow, the call already attached to the stream is
                        // reused. Otherwise a new OutCallDesc is registered under the request id
                        // and attached to the stream.
                        if (fragmentToFollow) {
                            call = outputStream.getCall();
                        } else {
                            call = new OutCallDesc();
                            out_calls.put(idKey, call);
                            outputStream.setCall(call);
                        }

                        // A response already set as an exception, for example by purge_calls,
                        // stops further fragments from being written.
                        final SystemException isCall = call.getResponseException();

                        if (null != isCall) {
                            Trc.ffdc(isCall, CLASS, "sendFragment:" + 2254);
                            throw isCall;
                        }
                    }
                    break;

                    case 2: // CancelRequest
                        // A CancelRequest drops the outstanding call, so a reply for that id finds
                        // no sender.
                        out_calls.remove(idKey);
                        break;

                    default:
                        break;
                }
            }

            write(outputStream, false);
        } catch (Exception ex) {

            // On failure the outstanding call is removed. Timeouts and socket errors are mapped as
            // in send but without purging the connection; other exceptions are rethrown as they
            // are.
            Trc.warn(ex, CLASS, "sendFragment:" + 2454);

            out_calls.remove(idKey);

            if (ex instanceof IIOPOutputStream.SocketWriteTimeOutException) {
                final SystemException systemException = new NO_RESPONSE(ex.getMessage(),
                 1229126405,
                 CompletionStatus.COMPLETED_NO);
                systemException.initCause(ex.getCause());
                throw systemException;
            }
            else if (ex instanceof SocketException || ex instanceof TRANSIENT) {
                if(writeTimeoutOccured) {
                    final SystemException systemException = new COMM_FAILURE("Error sending fragment to remote host = " + getRemoteHost() +" port = " + getRemotePort(),  
                     1229126405,
                     CompletionStatus.COMPLETED_NO);
                    systemException.initCause(ex);
                    throw systemException;
                }
                else {
                    final SystemException systemException = new COMM_FAILURE("Error sending fragment to remote host = " + getRemoteHost() +" port = " + getRemotePort(),
                     1229124368,
                     CompletionStatus.COMPLETED_NO);
                    systemException.initCause(ex);
                    throw systemException;
                }   
            }

            throw ex;
        }
    }

    /**
     * Server: send a reply after building the headers.
     */
    public void sendReply(final IIOPOutputStream outputStream) {
        // Every exception, including the COMM_FAILURE built below and a TRANSIENT from
        // checkEstablished, ends in the outer catch. That catch traces it and returns normally, so
        // callers never see a send failure.
        Trc.begin(CLASS,
         "sendReply:" + 2501);
        try {
            checkEstablished();

            try {
                write(outputStream, false);
            } catch (Exception ex) {
                ORBRas.orbTrcLogger.exception(4104L,
                 this,
                 "sendReply:" + 2509,
                 ex);
                // Replies use COMPLETED_YES because the request has already run.
                if (ex instanceof IIOPOutputStream.SocketWriteTimeOutException || writeTimeoutOccured) {
                    final SystemException systemException = new COMM_FAILURE("Error sending reply to remote host = " + getRemoteHost() +" port = " + getRemotePort(),  
                     1229126405,
                     CompletionStatus.COMPLETED_YES);
                    systemException.initCause(ex);
                    throw systemException;
                }
                else
                    throw ex;
            }

            // did we send back service contexts
            if (outputStream instanceof ServerResponseImpl &&
                com.ibm.rmi.util.PartnerVersionUtil.requestContextsAreCached(partnerMajor, partnerMinor, partnerExtended)
                 && ((ServerResponseImpl)outputStream).replyHasInitialContexts()) {
                // After the first reply that carried the initial contexts to a partner that caches
                // them, getServiceContextReplyList lets later replies omit them.
                setPostInitialReplyContexts();
            }
        } catch (Exception ex) {
            Trc.warn(ex, CLASS,
              "sendReply:" + 2535);
            return;
        }

        Trc.complete(CLASS,
         "sendReply:" + 2538);
    }

    /**
     * Waits for and returns the next entry of the fragment queue of the
     * given request.
     */
    public IIOPInputStream getNextFragment(final int requestId, final LinkedList orderedQueue) {
        // Blocks on the request's queue until an entry arrives. Each wait lasts at most the time
        // left before fragTimeout expires. With a zero timeout, Object.wait(0) waits until
        // notified.
        IIOPInputStream reader;
        final long endTime = System.currentTimeMillis() + fragTimeout;
        long deltaTime = fragTimeout;
        final Integer idKey = requestId;

        if (null == orderedQueue) // at end of stream
            throw new MARSHAL("Request "+requestId+":read beyond end of data. No fragments available.",
                    1229125825, CompletionStatus.COMPLETED_MAYBE);

        // Thread.interrupted also clears the flag. Without allowUserInterrupt, the interrupt is
        // dropped here and the wait goes on.
        if (Thread.interrupted() && allowUserInterrupt) {
            // Tell the caller they were interrupted.
            fragments.remove(idKey);
            throw new NO_RESPONSE("Request " + requestId + " interrupted by user", 1229126403, CompletionStatus.COMPLETED_MAYBE);

        }

        synchronized (orderedQueue) {

            while (orderedQueue.isEmpty()) {
                try {
                    orderedQueue.wait(deltaTime);
                } catch (InterruptedException e) {
                    if (allowUserInterrupt) {
                        // Tell the caller they were interrupted.
                        fragments.remove(idKey);
                        throw new NO_RESPONSE("Request " + requestId + " interrupted by user",
                         1229126403,
                         CompletionStatus.COMPLETED_MAYBE);
                    } else {
                        if (Trc.enabled()) {
                            Trc.warn(e,
                             CLASS,
                            "getNextFragment:" + 2341);
                        }
                    }
                }

                if (finiteFragTimeout) {
                    deltaTime = (endTime - System.currentTimeMillis());

                    if (deltaTime <= 0) {
                        fragments.remove(idKey);
                        throw new NO_RESPONSE("Request " +
                         requestId +
                         ":fragment timed out",
                         1229126402,
                         CompletionStatus.COMPLETED_MAYBE);
                    }
                }
            }

            // Entries other than streams are markers placed by processInput or purge_calls. Each
            // of them ends the request and removes its queue from the table.
            final Object obj = orderedQueue.removeFirst();

            if (obj == CANCEL_REQUEST) {
                fragments.remove(idKey);
                throw new CancelRequestException();
            }

            if (obj instanceof SystemException) {
                fragments.remove(idKey);
                throw (SystemException)obj;
            }

            if (obj instanceof String) {
                fragments.remove(idKey);
                throw new UNKNOWN((String) obj,
                 1229127326,
                 CompletionStatus.COMPLETED_MAYBE);
            }

            reader = (IIOPInputStream) obj;
        }

        return reader;

    }

    /**
     * No longer in use; always throws INTERNAL.
     */
    public String getImplementation(final String RepID)
    {
        final INTERNAL ie = new INTERNAL(CLASS + "." + "getImplementation" + " no longer in use",
         1229125056,
         CompletionStatus.COMPLETED_MAYBE);
        ORBRas.orbTrcLogger.exception(4104L, CLASS,
              "getImplementation:" + 2634, ie);
        throw ie;
    }

    /**
     * No longer in use; always throws INTERNAL.
     */
    public FullValueDescription getFVD(final String RepID)
    {
        final INTERNAL ie = new INTERNAL(CLASS + "." + "getFVD" + " no longer in use",
         1229125057,
         CompletionStatus.COMPLETED_MAYBE);
        ORBRas.orbTrcLogger.exception(4104L, CLASS,
              "getFVD:" + 2647, ie);
        throw ie;
    }

    /**
     * No longer in use; always throws INTERNAL.
     */
    public String[] getBases(final String RepID)
    {
        final INTERNAL ie = new INTERNAL(CLASS + "." + "getBases" + " no longer in use",
         1229125058,
         CompletionStatus.COMPLETED_MAYBE);
        ORBRas.orbTrcLogger.exception(4104L, CLASS,
              "getBases:" + 2659, ie);
        throw ie;
    }

    private void sendCloseConnection()     {

        // Built with the GIOP version of the first received message, or 1.0 if none arrived, and
        // written directly without registering an out call. An IOException is only traced.
        final Message message = new Message(GIOPMajor, GIOPMinor);
        message.setType(5); // CloseConnection

        final IIOPOutputStream outputStream = (IIOPOutputStream) orb.newOutputStream(this, GIOPMajor, GIOPMinor);

        if (!useCFW)
            message.write(outputStream);
        outputStream.setMessage(message);
        try {
            write(outputStream, false);
        } catch(IOException e) {
            ORBRas.orbTrcLogger.exception(4104L,
             this,
             "sendCloseConnection:" + 2686,
             e);
        }
    }

    /**
     * Without CFW, the connection counts as busy while a message body is being read, a request is
     * being served, a reply is awaited, or before any message has been sent or served.
     */
    public boolean isBusy()
    {
        if (useCFW) {
            return ((GIOPConnection)giopConnCtx).isBusy(); 
        } else {

            if (isProcessingInput() ||
                requestCount > 0 ||
                out_calls.size() > 0 ||
                newConnection) {
                return true;
            }

            return false;
        }
    }

    /**
     * Refuses with an Exception while busy, but unlike isBusy it ignores newConnection. A server
     * side connection first tells the peer with CloseConnection and moves to CLOSE_SENT.
     * purge_calls with CONN_REBIND then runs in every case and ends in CLOSED. Afterwards the
     * codebase profile's connection and the cached contexts are dropped.
     */
    public synchronized void cleanUp() throws Exception
    {
        if (ORBRas.isTrcLogging) 
          {
            ORBRas.orbTrcLogger.trace(4112L, this,
              "cleanUp:" + 2733,
              "cleaning up " + this);
        }
        // Only an idle connection is cleaned up.
        if (isProcessingInput() ||
            requestCount > 0 ||
            out_calls.size() > 0) {
            throw new Exception("Connection is busy");
        }

        try
        {     
            if (isServer)
            {
                sendCloseConnection();
                setState(Connection.State.CLOSE_SENT);
            }
        }
        catch(Exception e)
        {
            ORBRas.orbTrcLogger.exception(4104L,
                   this,
                   "cleanUp:" + 2749,
                   e);
        }
        finally
        {
            purge_calls(Reason.CONN_REBIND);
        }
        // release the connection held by the codebase profile
        if(codeBaseServerIOR != null && (codeBaseServerIOR.getProfile() instanceof com.ibm.rmi.Profile))
        {
            ((com.ibm.rmi.Profile)codeBaseServerIOR.getProfile()).setConnection(null);
        }
        
        codeBaseServerIOR = null;
        
        requestContexts = null;
        replyContexts = null;
        connectionContexts = null;

    }

    
    /**
     * Counts a request being served and reports it to PMI when present. requestEnds must follow,
     * as the finally block in processInput ensures.
     */
    public synchronized void requestBegins()
    { 
        Trc.info(CLASS,
           "requestBegins:" +2779);	
        
        if( pmiServer != null){
            pmiServer.newRequest();

        }
        requestCount++;
    }

    public synchronized void requestEnds()
    {
        Trc.info(CLASS,
           "requestEnds:" + 2795);	

        if( pmiServer != null ){
            pmiServer.requestCompleted();

        }

        requestCount--;
    }

    /**
     * Processes a request whose work was delayed, then cleans up after it.
     * @param requestHandler
     * @param inputStream
     */
    public void doDelayedRequestWork(final RequestHandler requestHandler, final IIOPReader inputStream) {
        // Runs doRequestWork for a request that doWork left pending because needsDelayedProcessing
        // was set. It then performs the cleanup that doWork skipped for that request.
        Trc.begin1(getConnectionString(), CLASS,
                "doDelayedWork:" + 2809);

        IIOPOutputStream _responseStream = null;

        final Message _message = (Message)inputStream.getMessage();

        _responseStream = doRequestWork(requestHandler, (ServerRequestReader) inputStream, (RequestMessage) _message);
        requestCleanUp(inputStream, _responseStream);

        Trc.complete(CLASS,
                "doDelayedWork:" + 2815);
    }

    public boolean isClosed()
    {
        // Blocks while the connection is OPENING. After that, any state other than ESTABLISHED
        // counts as closed.
        waitForStateChange(Connection.State.OPENING);
        return state != Connection.State.ESTABLISHED;
    }

    /**
     * Serves one incoming Request, CancelRequest or LocateRequest on the calling thread; other
     * types are only traced. The finally block releases the request's resources unless the request
     * was delayed.
     */
    public void doWork(final RequestHandler requestHandler, final IIOPReader inputStream)    {

        // getConnectionString calls checkEstablished the first time it builds its string, so on a
        // connection that never became ESTABLISHED this can throw TRANSIENT before any work
        // starts.
        Trc.begin1(getConnectionString(), CLASS,
        "doWork:" + 2834);

        IIOPOutputStream _responseStream = null;

        final Message _message = (Message)inputStream.getMessage();

        try {

            if (useCFW == false) {

                int temp = _message.getType();

                // Without CFW, a fragmented request is read to its end first, waiting on its
                // fragment queue. A CancelRequest queued for it ends the work there, and the
                // finally block still does the cleanup.
                if (temp == 7 /* Fragment */ || _message.isFragmentToFollow())
                    try {
                        /* Make sure full message is parsed (no further data required). */
                        _message.read((CDRReader)inputStream);
                        if (inputStream.isFirstFragment())
                            inputStream.logCommTrace();
                    } 
                    catch (final CancelRequestException e) {
                        Trc.complete("REQUEST CANCELLED",
                        CLASS,
                        "doWork:" + 2848);
                        return;
                    }

            }

            newConnection = false;

            if (isClosed()) {
                Trc.complete("Abandon respondTo - connection is closed",
                             CLASS,
                                                                "doWork:" + 2860);
                return;
            }

            Trc.info("msgType=", Trc.str(_message.getType()),
                                                            CLASS, "doWork:" + 2864);

            switch(_message.getType())
            {
                case 0: { // Request
                    final ServerRequestReader srr = (ServerRequestReader) inputStream;
                    srr.runInterceptors();
                    
                    // If the request used an addressing form the server cannot take, the reply
                    // tells the client which disposition to use, and the request is not
                    // dispatched.
                    if( ((RequestMessage) _message).needsReAddressing() )
                    {
                        _responseStream = (IIOPOutputStream) srr.createNeedsAddressingMode(addressingDisposition);

                        sendReply(_responseStream);
                        return; 
                    }

                    _responseStream = doRequestWork(requestHandler, srr, (RequestMessage) _message);
                    // A delayed request returns here, and the finally block skips the cleanup;
                    // doDelayedRequestWork finishes the request later.
                    if (srr.needsDelayedProcessing()) {
                        return;
                    }
                }
                break;
                case 2: { // CancelRequest
                    Trc.complete("Received GIOPCancelRequest",
                    		CLASS,
                    		"doWork:" + 2901);
                    return;
                }
                case 3: { // LocateRequest
                    // The locate reply has already been sent. Keeping the stream in
                    // _responseStream lets the finally block release it.
                    _responseStream = doLocateRequestWork(requestHandler, inputStream, (LocateRequestMessage) _message);
                    return;
                }
                default: {
                    Trc.complete("Unexpected Message type: ", Trc.str(_message.getType()),
                    		CLASS, 						
                            "doWork:" + 2909);
                    return;
                }
            }
        } finally {
            // delayed requests are cleaned up by doDelayedRequestWork
            if (inputStream instanceof ServerRequestReader)
                if (((ServerRequestReader) inputStream).needsDelayedProcessing())
                    return;

            requestCleanUp(inputStream, _responseStream);

        }
    }

    /**
     * Drops any fragment queue still registered for the request, then releases and closes the
     * reply stream. It destroys the CFW call link, and with a work queue it closes the input
     * stream, tracing an IOException from that close.
     */
    private void requestCleanUp(final IIOPReader inputStream, final IIOPOutputStream _responseStream)
    {
        final Integer requestId = new Integer(inputStream.getMessage().getRequestId());

        if (fragments.containsKey(requestId))
        {
            Trc.info("Cleaning up fragments for request ID: ",
                     Trc.str(requestId),
                     CLASS, "requestCleanUp:" + 2929);
            fragments.remove(requestId);
        }


        if (_responseStream != null)
        {
            _responseStream.releaseBuffer();
            _responseStream.close();
        }

        /* For CFW: destroy the call link at the end of this message processing. */
        if (useCFW) {
            callLink.destroy(null);
        }

        if (orb.useWorkQueue()) {	
            try {
                inputStream.close();
            } catch (final IOException e) {
                Trc.info(e, CLASS,
                        "requestCleanUp:" + 2948);
            }
        }
    }

    /**
     * Dispatches a request to the request handler and sends the reply,
     * unless a direct IOR is available, the request is one-way or its
     * processing is delayed.
     */
    private IIOPOutputStream doRequestWork(final RequestHandler requestHandler,
            final ServerRequestReader reader, final RequestMessage requestMessage) {

        IIOPOutputStream stream = null;

        try {
            // A direct IOR from the plugin short-circuits dispatch: the client gets a reply with
            // status 3 carrying that IOR, and the handler never runs. Requests whose reader
            // already holds an exception skip this check.
            if (!reader.hasException() && lsdPlugin != null) {
                IOR DIOR = null;
                // The newer plugin interface takes the object key object and the older one its
                // bytes; both get the peer's host and port.
                if (lsdPlugin instanceof LSDPlugin_02) {
                    DIOR = ((LSDPlugin_02)lsdPlugin).getDirectIOR(
                    		requestMessage.getObjectKeyObject(),
    							transportConnection.getRemoteHost(),
    							transportConnection.getRemotePort());                    
                } else {
                   DIOR = lsdPlugin.getDirectIOR(
                                 requestMessage.getObjectKeyObject().getBytes(),
                                 transportConnection.getRemoteHost(),
                                 transportConnection.getRemotePort() );
                }
                if (DIOR != null) { // Need to send back the direct IOR as location forward
                    final ReplyMessage replyMsg = new ReplyMessage(null, requestMessage.getRequestId(), 3, requestMessage.getGIOPMajor(), requestMessage.getGIOPMinor()); 
                    stream = new ServerResponseImpl(reader, replyMsg, DIOR, true);
                    
                    sendReply(stream);
                    return stream;
                }
            }
            Trc.info("Dispatching request to request handler",
                    " - i.e. the ORB",CLASS,
                                    "doRequestWork:" + 2996);
            try {
                stream = (IIOPOutputStream) requestHandler.process(reader);
                Trc.info("Request handler returned ", stream,  CLASS, "doRequestWork:" + 3000);
            } catch (final Throwable e2) {
                Trc.warn("Request handler threw ", e2,  CLASS,
                                                    "doRequestWork:" + 3003);
                throw e2;
            }

            // One-way requests get no reply, and delayed ones are answered later through
            // doDelayedRequestWork.
            if (reader.isOneWay()) {
                Trc.complete("Request is one-way",  CLASS,
                                                    "doRequestWork:" + 3009);

                return stream;
            } else if (reader.needsDelayedProcessing()) {
                Trc.complete(
                        "This request has been delayed until task completion",
                        CLASS,
                                      "doRequestWork:" + 3013);

                return stream;
            }
        } catch(final CancelRequestException ex) {
            // A cancelled request gets a dummy TRANSIENT response built on the reader. Nothing is
            // sent, because the method returns before sendReply.
            reader.createDummyExceptionResponse(new TRANSIENT("Request Cancelled", 1330446339, CompletionStatus.COMPLETED_NO));

            Trc.complete("REQUEST CANCELLED", CLASS,
                                                                "doRequestWork:" + 3024);		

            return stream;			    
        } catch (final SystemException e)     {
            Trc.warn(e, CLASS, "doRequestWork:" + 3029);

            try {
                // A system exception from the handler becomes an exception reply that is sent
                // below. If building it fails, the method returns without sending anything.
                stream=(IIOPOutputStream) reader.createSystemExceptionResponse(e);
            }
            catch (final Exception ex) {
                Trc.warn(e, CLASS,
                                                    "doRequestWork:" + 3034);

                return stream;
            }
        } catch (final ThreadDeath death) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4104L, this,
                        "doRequestWork:" + 3046, death.toString(),
                        death);
            }
            try{
                // ThreadDeath aborts the whole connection and is rethrown so the thread still
                // dies.
                purge_calls(Reason.CONN_ABORT);
            }
            finally{
                throw death;
            }
        } catch (final Throwable e) {
            Trc.warn("Caught an unknown Throwable, ",
                    "marshal SystemException to client",
                     e,
                     CLASS,
                     "doRequestWork:" + 3060);

            // Any other Throwable is reported to the client as UNKNOWN with completion MAYBE.
            final UNKNOWN t = new UNKNOWN(e.toString(),
                    1229127299,
                    CompletionStatus.COMPLETED_MAYBE);

            try {
                stream =(IIOPOutputStream) reader.createSystemExceptionResponse(t);
            } catch (final Exception ex) {
                Trc.warn(e, CLASS, "doRequestWork:" +3070);
                return stream;
            }

        }	

        this.sendReply(stream);
        return stream;
    }

    /*
     * Answers a locate request and sends the LocateReply.
     */
    private IIOPOutputStream doLocateRequestWork(final RequestHandler requestHandler, final IIOPReader inputStream,
            final LocateRequestMessage locateRequestMessage) {
        // Picks the LocateReply status. It is LOC_NEEDS_ADDRESSING_MODE when re-addressing is
        // needed, OBJECT_FORWARD when the plugin or the handler supplies an IOR, and OBJECT_HERE
        // when neither does. If the lookup throws, it is LOC_SYSTEM_EXCEPTION or UNKNOWN_OBJECT.
        // The body then carries the exception, the disposition, the IOR or nothing, matching what
        // _locate reads on the client side.
        IIOPOutputStream os = null;
        final int requestId = locateRequestMessage.getRequestId();
        LocateReplyMessage locateReplyMessage;
        IOR nextIor = null;
        SystemException forwardException = null;

        if (locateRequestMessage.needsReAddressing()) {
            locateReplyMessage = new LocateReplyMessage(requestId,
                    5, // LOC_NEEDS_ADDRESSING_MODE
                    locateRequestMessage.getGIOPMajor(), locateRequestMessage
                            .getGIOPMinor());
        } else {
            try {
                    if (lsdPlugin != null) {
                        if (lsdPlugin instanceof LSDPlugin_02) {
                            nextIor = ((LSDPlugin_02)lsdPlugin).getDirectIOR(
                                    locateRequestMessage.getObjectKeyObject(),
    								transportConnection.getRemoteHost(),
    								transportConnection.getRemotePort());                		
                        } else {
                            nextIor = lsdPlugin.getDirectIOR(
                                    locateRequestMessage.getObjectKeyObject().getBytes(),
                                    transportConnection.getRemoteHost(), 
                                    transportConnection.getRemotePort());
                        }
                    }
    
                // The plugin's direct IOR takes precedence. The handler is asked only when the
                // plugin is absent or returns null.
                if (nextIor == null)
                    nextIor = requestHandler.locate(locateRequestMessage
                            .getObjectKeyObject());
                if (nextIor == null)
                    locateReplyMessage = new LocateReplyMessage(requestId,
                            1, // OBJECT_HERE
                            locateRequestMessage.getGIOPMajor(),
                            locateRequestMessage.getGIOPMinor());
                else
                    locateReplyMessage = new LocateReplyMessage(requestId,
                            2, // OBJECT_FORWARD
                            locateRequestMessage.getGIOPMajor(),
                            locateRequestMessage.getGIOPMinor());
            } catch (final Exception e) {
                ORBRas.orbTrcLogger.exception(4104L,
                        this,
                        "doLocateRequestWork:" + 3143, e);

                if (e instanceof SystemException &&
                    // From GIOP 1.2 on the actual exception is reported.
                    !locateRequestMessage.preGIOP12()) {
                    forwardException = (SystemException) e;
                    locateReplyMessage = new LocateReplyMessage(
                            requestId,
                            4, // LOC_SYSTEM_EXCEPTION
                            locateRequestMessage.getGIOPMajor(),
                            locateRequestMessage.getGIOPMinor());
                } else { // Report it as UNKNOWN_OBJECT otherwise.
                    // Non-system exceptions, and any exception under GIOP before 1.2, are reported
                    // as UNKNOWN_OBJECT with no body.
                    locateReplyMessage = new LocateReplyMessage(requestId,
                            0, // UNKNOWN_OBJECT
                            locateRequestMessage.getGIOPMajor(),
                            locateRequestMessage.getGIOPMinor());
                }
            }
        }

        // the connection is taken from the input stream
        os = new IIOPOutputStream(inputStream.getConnection().getORB(), inputStream.getConnection(),
                locateRequestMessage.getGIOPMajor(), locateRequestMessage.getGIOPMinor());

        // Without CFW, the reply header is written before the body.
        if (!useCFW)
            locateReplyMessage.write(os);
        
        os.setMessage(locateReplyMessage);
        if (forwardException != null)
            Utility.writeSystemException(forwardException, os);
        else if (locateRequestMessage.needsReAddressing())
            os.write_short(addressingDisposition);
        else if (nextIor != null)
            nextIor.write(os);

        // sendReply swallows send failures, so a failed locate reply is only traced.
        sendReply(os);

        return os;
    }

    /**
     * Reads and processes one message. An IOException while reading it, such as end of stream or a
     * bad size, aborts the connection and returns normally without processing anything. Other
     * Exceptions and Errors also abort the connection and are then rethrown; ThreadDeath is
     * rethrown without purging.
     */
    public void doReaderWorkOnce()
    throws Exception
    {
        try{	
            IIOPInputStream requestIIOPInputStream = null;		
            /* Throws IOException if EOF reached */
            try {
                requestIIOPInputStream = createInputStream();
            } catch (final IOException e2) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exception(8208L, this,
                             "doReaderWorkOnce:" + 3218, e2);
                }
                purge_calls(Reason.CONN_ABORT);
            }

            if (requestIIOPInputStream != null){
                processInput(requestIIOPInputStream);
            }
        }
        catch(final ThreadDeath te){
            throw te;
        }
        catch(final Error e){
            if (ORBRas.isTrcLogging) 
            {
                ORBRas.orbTrcLogger.trace(4104L, this,
                 "doReaderWorkOnce:" + 3232, e.toString(), e);
            }
            try{
                purge_calls(Reason.CONN_ABORT);
            }
            finally
            {
                throw e;
            }
        }
        catch(final Exception e){
            if (ORBRas.isTrcLogging) 
              {
                ORBRas.orbTrcLogger.exception(4104L, this,
                  "doReaderWorkOnce:" + 3247, e);
            }
            try{
                purge_calls(Reason.CONN_ABORT);
            }
            finally
            {
                throw e;
            }
        }
    }

    public String toString() {
        final StringBuffer result = new StringBuffer();

        result.append(this.getClass().getName());
        result.append('@');
        result.append(Integer.toHexString(hashCode()));
        result.append(": timeStamp=").append(timeStamp);
        result.append(", isServer=").append(isServer);
        result.append(", ").append(state);
        result.append(", transportConnection: ");
        result.append(transportConnection);

        return result.toString();
    }

    /**
     * Blocks while OPENING, then throws TRANSIENT for any state but ESTABLISHED. After a write
     * timeout the minor code differs, and send turns such a TRANSIENT into COMM_FAILURE.
     */
    public void checkEstablished() {
        waitForStateChange(Connection.State.OPENING);

        if (state != Connection.State.ESTABLISHED)
        {
            if(writeTimeoutOccured) {
                throw new TRANSIENT("Connection state: " + state + " remote host =" + getRemoteHost() +" port = " + getRemotePort(),
                 1229126405,
                 CompletionStatus.COMPLETED_NO);
            }
            else {
                throw new TRANSIENT("Connection state: " + state + " remote host =" + getRemoteHost() +" port = " + getRemotePort(),
                 1229124359,
                 CompletionStatus.COMPLETED_NO);
            }
        }
    }

    /**
     * @see com.ibm.CORBA.iiop.ORBConnection#getTransportConnection()
     */
    public TransportConnection getTransportConnection() {
        // Requires an established connection, so it may block while OPENING or throw TRANSIENT.
        checkEstablished();

        return transportConnection;
    }

    public String getConnectionParameterString() {
        checkEstablished();

        if (transportConnection != null)
            return transportConnection.getConnectionParameterString();
        return "";
    }

    public Object getConnectionData() {

        checkEstablished();

        if (transportConnection != null)
            return transportConnection.getConnectionData();

        return null;
    }

    public Object getRemoveToken()
    {
        return removeToken;
    }

    public void setRemoveToken(final Object tableRemoveToken)
    {
        removeToken = tableRemoveToken;
    }

    /**
     * Built once from the ORB load time, the ORB instance number and the transport parameters,
     * then cached for trace messages. Only the first build requires an established connection.
     */
    private String getConnectionString() {
        if (connectionString == null)
        {
            connectionString = new StringBuilder()
            .append("P=").append(ORB.orbLoadTime).append(":")
            .append("O=").append(orb.thisInstanceNumber).append(":")
            .append(getConnectionParameterString())
            .toString();
        }
        return connectionString;
    }

    private synchronized boolean isProcessingInput()
    {
        return processingInput;
    }

    /**
     * Synchronized like the getter, so isBusy and cleanUp see the reader's latest value.
     */
    private synchronized void setProcessingInput(final boolean isFirstRead)
    {
        processingInput = isFirstRead;
    }

    /**
     * States are compared by identity; the numbers in the labels appear only in the toString text.
     */
    public static class State {
        public static final State OPENING = new State("OPENING (1)");
        public static final State ESTABLISHED = new State("ESTABLISHED (2)");
        public static final State CLOSE_SENT = new State("CLOSE_SENT (3)");
        public static final State CLOSE_RECVD = new State("CLOSE_RECVD (4)");
        public static final State ABORT = new State("ABORT (5)");
        public static final State FAILING = new State("FAILING (6)");
        public static final State CLOSED = new State("CLOSED (7)");

        private final String type;
        private State(final String type) {
            this.type = "State: " + type;
        }

        public String toString() {
            return type;
        }

    }

    /**
     * Why purge_calls runs: CONN_REBIND for a peer CloseConnection or cleanUp, CONN_ABORT for
     * read, write and processing failures, and FAILING for the public no-argument purge_calls.
     */
    public static class Reason {
        public static final Reason CONN_ABORT = new Reason("CONN_ABORT (1)");
        public static final Reason CONN_REBIND = new Reason("CONN_REBIND (2)");
        public static final Reason FAILING = new Reason("FAILING (6)");

        private final String type;
        private Reason(final String type) {
            this.type = "Reason: " + type;
        }

        public String toString() {
            return type;
        }

    }

    /**
     * Per-thread record read by considerForCurrentThread; lastUse is -1 until set.
     */
    private static class UseMeter {
        long lastUse = -1;
    }


    public GIOPClientLink getGiopClientLink() {
        return giopClientLink;
    }

    /**
     * @return Returns the giopConnCtx.
     */
    public GIOPConnectionContext getGiopConnCtx() {
        return giopConnCtx;
    }
    
    /**
     * Return the socket for this connection.  Not supported if the
     * transport connection is not socket based.
     */ 
    public Socket getSocket() {
        // Works only for socket based transports. Any other transport leads to an FFDC record and
        // an UnsupportedOperationException.
        Socket socket = null;
        try {
            socket = ((SocketConnection)transportConnection).getSocket();
        } catch(ClassCastException cce) {
            Trc.ffdc("Cannot get socket from transportConnection = " + transportConnection, CLASS, "getSocket:" + 3377);
            throw new UnsupportedOperationException("transport does not use sockets");
        }
        return socket;
    }    
    
    
    /**
     * Package-private access to the fragments table. 
     */
    Hashtable getFragmentsTable()
    {
    	return fragments ;
    }
    
    /**
     * Package-private access to the out calls table. 
     */
    ConcurrentHashMap getOutCallsTable()
    {     
    	return out_calls;
    }

    /**
     * Prefers the live transport. Without one, it falls back to the field saved by purge_calls,
     * which is -1 if never saved.
     */
    public int getRemotePort() {
        if (transportConnection != null)
            return transportConnection.getRemotePort();
        else
            return remotePort;
    }

    public String getRemoteHost() {
        if (transportConnection != null)
            return transportConnection.getRemoteHost();
        else   
            return remoteHost;
    }

}
