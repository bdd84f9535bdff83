/*
 * Manages one GIOP connection over IIOP for both client and server roles. It frames incoming bytes
 * into messages, runs incoming requests through a RequestHandler, matches replies to waiting
 * callers and reassembles fragmented messages. Outgoing calls register an OutCallDesc in out_calls
 * under their request id before writing. The reading side (doReaderWorkOnce, then
 * createInputStream, then processInput) hands each reply, fragment or cancel to that descriptor or
 * to the request's LinkedList in fragments, which getNextFragment drains. A connection starts
 * OPENING, and the send paths block in checkEstablished until setStreams or setContext makes it
 * ESTABLISHED; purge_calls fails the waiters and ends in CLOSED. Partner version, code sets and
 * stream format version are fixed by their first value, while service contexts and the peer's code
 * base IOR are built lazily and cached.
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

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.NoSuchElementException;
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
 * Implements the connection, partner-version and connection-info interfaces, so the ORB, the
 * stream classes and the GIOP channel layer all query this one object for the negotiated settings
 * of the link.
 */
public class Connection implements CDRConnection, PartnerVersion,
		ORBConnection, GIOPConnectionInfo {
	private static final String CLASS = Connection.class.getName();

	/**
	 * Sentinel appended to a fragment list after the last fragment of a message. When
	 * getNextFragment finds it at the head, the reader has asked for data past the end, and
	 * MARSHAL is thrown. It is compared by identity, so no received object can be mistaken for it.
	 */
	public static final Object END_FRAG = new Object();
	/**
	 * Sentinel put at the head of a fragment list when a CancelRequest arrives. getNextFragment
	 * turns it into a CancelRequestException, which doWork and doRequestWork catch to abandon the
	 * request.
	 */
	public static final Object CANCEL_REQUEST = new Object();

	public ORB getORB() {
		return orb;
	}

	/**
	 * Returns the list that handleFirstFragment registered for that request id. Returns null if no
	 * list was registered, or if it was already removed after its last fragment, a timeout or a
	 * cleanup.
	 */
	public LinkedList getFragmentsList(int request_var) {
		return (LinkedList) fragments.get(request_var);
	}

	/**
	 * Starts a LocateRequest with a retry count of zero, so _locate may re-send it once with a new
	 * addressing disposition.
	 */
	public IOR locate(int requestId, IOR ior1, IOR ior2, byte gIOPMajor,
			byte gIOPMinor, short addr_disposition) {
		return _locate(requestId, ior1, ior2, gIOPMajor, gIOPMinor,
				addr_disposition, 0);
	}

	/**
	 * Sends a LocateRequest, waits for the LocateReply through send, then maps the reply status.
	 * OBJECT_HERE returns null, so the caller keeps the IOR it has, and OBJECT_FORWARD returns the
	 * IOR read from the reply body. UNKNOWN_OBJECT and system exceptions are thrown. processcount
	 * limits the addressing-mode retry to one: a first call with count 0 that gets
	 * LOC_NEEDS_ADDRESSING_MODE recurses with count 1, and a second such reply throws INTERNAL.
	 */
	private IOR _locate(int requestId, IOR ior1, IOR ior2, byte gIOPMajor,
			byte gIOPMinor, short addr_disposition, int processcount) {
		LocateRequestMessage lrmsg = new LocateRequestMessage(requestId, ior1,
				ior2, gIOPMajor, gIOPMinor, addr_disposition);
		IIOPOutputStream stream = (IIOPOutputStream) orb.newOutputStream(this,
				gIOPMajor, gIOPMinor);

		// The header is marshalled into the stream here only when the channel framework is not in
		// use. Mode 1 is set around that write and mode 0 restored after it; setMessage is called
		// in both cases.
		if (useCFW == false) {
			stream.setMode((byte) 1);
			lrmsg.write(stream);
			stream.setMode((byte) 0);
		}

		stream.setMessage(lrmsg);
		// Blocks until the reply arrives or the wait ends. getCallStream applies the locate
		// timeout because this is a LocateRequestMessage.
		IIOPReader reader = send(stream, false);
		LocateReplyMessage locateReply = (LocateReplyMessage)reader.getMessage();

		switch (locateReply.getLocateReplyStatus()) {
		case 0: // UNKNOWN_OBJECT
			throw new OBJECT_NOT_EXIST("LocateRequest " + requestId
					+ " received LocateReply.UNKNOWN_OBJECT" ,
					1229126657, CompletionStatus.COMPLETED_NO);
		case 1: // OBJECT_HERE
			return null;
		case 2: // OBJECT_FORWARD
			// The forward IOR follows the reply header in the same reader, so the reader is
			// switched to mode 1 before the IOR is read from it.
			com.ibm.rmi.IOR forward_ior = new com.ibm.rmi.IOR(orb);
			((EncoderInputStream)reader).setMode((byte) 1); // the server writes it in CDR
			forward_ior.read((EncoderInputStream)reader);
			return forward_ior;
		case 4: // LOC_SYSTEM_EXCEPTION
			throw locateReply.getSystemException();
		case 5: // LOC_NEEDS_ADDRESSING_MODE
			// The reply names the disposition the server needs, and the retry uses it instead of
			// the caller's addr_disposition.
			short addressingDisposition = locateReply.getAddressingDisposition();
			if (processcount > 0) {
				throw new INTERNAL("LocateRequest " + requestId + " received LocateReply.LOC_NEEDS_ADDRESSING_MODE twice" ,
						1229125049, CompletionStatus.COMPLETED_NO);				
			}
			processcount++;
			return _locate(requestId, ior1, ior2, gIOPMajor, gIOPMinor,
					addressingDisposition, processcount);
		// Any other status value is not handled by this method and is reported as INTERNAL.
		default:
			throw new INTERNAL("LocateRequest "+requestId+" received unknown LocateReply status: "+locateReply.getLocateReplyStatus() ,
					1229124997, CompletionStatus.COMPLETED_NO);
		}
	}

	protected ORB orb;
	/**
	 * Maps a request id (Integer) to the LinkedList that buffers later fragments, cancel markers
	 * and error objects for that message. processInput and purge_calls fill these lists, and
	 * getNextFragment drains them. The Hashtable synchronizes single puts and removes, and each
	 * list is guarded by its own monitor.
	 */
	private final Hashtable fragments;
	/**
	 * Maps a request id to the OutCallDesc of an outgoing call that is still waiting. send and
	 * sendFragment add the entry before writing, so a fast reply always finds its caller; send's
	 * finally block removes it.
	 */
	private final ConcurrentHashMap out_calls = new ConcurrentHashMap();
	/**
	 * Number of incoming requests being processed inline, kept by requestBegins and requestEnds. A
	 * nonzero count makes isBusy true and makes cleanUp refuse.
	 */
	protected int requestCount = 0;
	protected ServerGIOP server;

	/**
	 * GIOP version used for an outgoing CloseConnection. It defaults to 1.0 and is replaced by the
	 * version of the first message received in createInputStream.
	 */
	private byte GIOPMajor = 1;
	private byte GIOPMinor = 0;

	/**
	 * True until the first message header has been parsed; after that GIOPMajor and GIOPMinor stay
	 * fixed.
	 */
	private boolean firstMessage = true;
	/**
	 * Marks a connection that has not yet sent or handled a message. isBusy reports such a
	 * connection as busy, so it is not reclaimed before its first use. send, sendFragment and
	 * doWork clear it.
	 */
	private boolean newConnection = true;

	/**
	 * Determines if initial request service contexts is sent to the client, or must be / has already been sent.
	 */
	private boolean postInitialRequestContexts = false;
	/**
	 * Determines if initial reply service contexts is sent to the client, or must be / has already been sent.
	 */
	private boolean postInitialReplyContexts = false;

	/**
	 * Negotiated char and wchar code sets. 0 means not yet set, and setCodeSets keeps the first
	 * nonzero value.
	 */
	private int tcsChar = 0;
	private int tcsWChar = 0;

	/**
	 * The peer's code base IOR can be held as pooled buffers, as a byte array or as a decoded IOR.
	 * Each setter clears the other forms, and the getters derive a missing form on demand, all
	 * under codeBaseServerIORLock.
	 */
	private WsByteBuffer[] codeBaseServerIORBytes;
	private byte[] codeBaseServerIORByteArray; // synch on codeBaseServerIORLock
	private IOR codeBaseServerIOR = null; // set by setCodeBaseRef (synch on codeBaseServerIORLock)
	private FVDCodeBaseDelegate codeBaseDelegate = null; // set by creation of FVDCodeBaseDelegate (synch on codeBaseServerIORLock)
	/**
	 * Monitor for all code base fields. checkCodeBaseInformation waits on it, and
	 * setCodeBaseRefByteArray notifies it.
	 */
	private final Object codeBaseServerIORLock = new Object();
	
	private static class codeBaseServerIORByteArrayLock{}
	private final codeBaseServerIORByteArrayLock codeBaseByteArrayLock = new codeBaseServerIORByteArrayLock();

	/**
	 * A string representation of this connection suitable for use in messages
	 * and traces. The contents and format of this String may change between
	 * versions, so it should NOT be depended upon for other purposes.
	 */
	private String connectionString = null;
	/**
	 * Current lifecycle state. After construction it is changed only through setState, under this
	 * object's monitor.
	 */
	private State state;

	/**
	 * Cached service context arrays. connectionContexts is the full set sent on early requests,
	 * requestContexts the reduced set used once the initial contexts have been sent, and
	 * replyContexts the set attached to replies.
	 */
	private ServiceContext[] requestContexts = null;
	private ServiceContext[] replyContexts = null;
	private ServiceContext[] connectionContexts = null;
	protected InputStream inputStream;
	protected OutputStream outputStream;
	protected boolean versionIdSent = false;
	/**
	 * Receive buffer for the raw stream path. Messages are parsed in place from startMsgOffset,
	 * and bytes after the current message may already belong to the next one.
	 */
	byte[] buf;
	// index (in buf) of the first byte of the message currently being received
	private int startMsgOffset = 0;
	// index just after the most recently read byte (in buf)
	private int endDataOffset = 0;
	/**
	 * Bytes of the current message already in buf. createInputStream recomputes it on each call
	 * and readMoreData advances it.
	 */
	private int bytesAlreadyRead = 0;

	// size of the receive buffer; replaced by the ORB setting in the constructor
	private int bufferSize = 2048;
	/**
	 * Opportunistic reads into buf stop at this offset. 80% of it is the point past which pending
	 * bytes are compacted into a new buffer, or a message is read only up to its exact end.
	 */
	private int halfBufferSize = bufferSize / 2;

	/**
	 * Reply timeouts in milliseconds, taken from the ORB. 0 means getCallStream waits without a
	 * deadline. locateTimeout applies to LocateRequests; requestTimeout applies to all other calls
	 * and to the code base wait.
	 */
	private final int requestTimeout;
	private final int locateTimeout;
	// The number of milliseconds to wait for the next fragment of a request.
	private int fragTimeout = 0;
	// True iff a fragmentTimeout has been specified.
	private final boolean finiteFragTimeout;
	/**
	 * When true, interrupting a thread that is blocked on a reply or a fragment ends the wait with
	 * NO_RESPONSE. When false, the interrupt is traced and the wait goes on.
	 */
	private final boolean allowUserInterrupt;
	/**
	 * Transport endpoint, set by setStreams and null until then. The port and host getters prefer
	 * it over the snapshot fields that purge_calls fills in.
	 */
	private TransportConnection transportConnection = null;
	private Object removeToken;
	/**
	 * Optional monitoring and location plugins, fetched from the ORB in the constructor. Either
	 * may be null, and each use checks for that.
	 */
	private PMIPlugin pmiServer;
	private LSDPlugin lsdPlugin;

	/**
	 * GIOP target addressing disposition. It is sent in NEEDS_ADDRESSING_MODE replies, starts at
	 * the ORB default and can be changed by setAddressingDisposition.
	 */
	private short addressingDisposition = 0; // KeyAddr
	
	/**
	 * Partner ORB version triple, where -1 means unknown. setPartnerVersion sets it once. It
	 * decides whether the partner caches request contexts and whether it sends complete headers in
	 * first fragments.
	 */
	private short partnerMajor = -1;
	private short partnerMinor = -1;
	private short partnerExtended = -1;
	/**
	 * Stream format version. 0 means unset, and the first nonzero value kept by
	 * setStreamFormatVersion wins.
	 */
	private byte streamFormatVersion = 0x00;
	/**
	 * Locking object to be used around codesets.
	 */
	private final Object codesetLock = new Object();
	/**
	 * Locking object to be used around addressing disposition.
	 */
	private final Object addrDispLock = new Object();
	
	/**
	 * Guards the lazy construction of replyContexts, so that concurrent replies build the array
	 * only once.
	 */
	private final Object replyContextsLock = new Object();
	
	/**
	 * Set once an IOR carrying a code set component has been processed. Until then
	 * getServiceContexts keeps trying to add a code set context.
	 */
	private boolean codeSetNegotiationCompleted = false;

	/**
	 * Reader and writer interfaces of the GIOP connection context. They serve as inputStream and
	 * outputStream when useCFW is true.
	 */
	private MessageReader inputContext;
	private MessageWriter outputContext;
	/**
	 * True while a message is being read, except while readMoreData blocks for the first byte of a
	 * new message. isBusy and cleanUp test it so a connection is not closed in the middle of a
	 * message.
	 */
	private boolean processingInput = false;

	/**
	 * Selects the channel framework path. setContext sets it; after that, writes go through
	 * callLink and giopConnCtx, and this class does not write message headers itself.
	 */
	private boolean useCFW = false;
	private GIOPConnectionContext giopConnCtx;
	/**
	 * Call link for the current exchange on the channel path. processInput or requestCleanUp
	 * destroys it once the message has been handled.
	 */
	private CallLink callLink;
	private GIOPClientLink giopClientLink;
	
	/**
	 * Taken from the partner version: whether the partner sends a complete message header in the
	 * first fragment.
	 */
	private boolean fragHasCompleteMsgHdr = false;
	/**
	 * Whether setCodeBaseRef must return codeBaseServerIORBytes to the pool when it replaces them.
	 */
	private boolean toReleaseCodeBaseServerIORBytes ;	


	/**
	 * This class gives a unique, immutable, opaque tag (object identity) for a
	 * single type of advisory lock.
	 */
	private static class CountLock {
	}

	/**
	 * Guards reads of the useCount.
	 */
	private Object countMutex = new CountLock();

	/**
	 * Pool flag. compareAndSet in checkAndGrab lets only one caller win; send clears the flag when
	 * the last user of a shared connection finishes.
	 */
	private AtomicBoolean taken = new AtomicBoolean(false);

	/**
	 * Pool collection that send returns this connection to when connectionMultiplicity is above 1
	 * and usage drops to zero. It must be set before such a send.
	 */
	private Collection freeList = null;

	public void setFreeList(Collection list) {
		freeList = list;
	}

	public Collection getFreeList() {
		return freeList;
	}

	/**
	 * Atomically marks this connection as taken.
	 * 
	 * @return true iff it was not taken before.
	 */
	public boolean checkAndGrab() {
		return taken.compareAndSet(false, true);
	}

	/**
	 * Returns true if this connection was created at the server. That is, true
	 * iff this is serverside.
	 */
	protected boolean isServer = false;

	public boolean isServer() {
		return isServer;
	}

	/**
	 * Count of current uses.
	 */
	private AtomicInteger usage = new AtomicInteger(0);

	/**
	 * Returns the current value of the use count.
	 * 
	 * @return the current number of threads working on this object.
	 */
	public int getUsage() {
		return usage.get();
	}

	/**
	 * Indicate that this object is being grabbed for use. This is reflected in
	 * the usage count.
	 * 
	 * @return the new usage count
	 */
	public int incrementUseCount() {
		return usage.incrementAndGet();
	}

	/**
	 * Indicate that this object is NOT being used. This is reflected in the
	 * usage count.
	 * 
	 * @return the new usage count
	 */
	public int decrementUseCount() {
		return usage.decrementAndGet();
	}

	/**
	 * Relative time of last use; compared by isMoreStaleThan.
	 */
	protected volatile long timeStamp = 0;

	/**
	 * Connection-wide use counter, read under countMutex by considerForCurrentThread.
	 */
	private long useCount = 0;

	/**
	 * Returns an estimate of how suitable this connection is for the current
	 * thread to use next, or Long.MIN_VALUE if there is no recorded use.
	 * 
	 * @return Suitability value.
	 */
	public long considerForCurrentThread() {
		if (Trc.enabled()) {Trc.begin(Trc.FINEST, CLASS, "considerForCurrentThread652");}
		long suitability;
		// This thread's meter of the connection's last recorded use. It is absent when this thread
		// has no UseMeter here.
		UseMeter myCount = (UseMeter) threadLocal.get();
		long use = 0;
		if (myCount != null) {
			// The gap between the connection-wide count and this thread's last use measures other
			// threads' uses since then. For example, useCount 10 and lastUse 7 give 3.
			use -= myCount.lastUse;
		}
		synchronized (countMutex) {
			use += useCount;
			// A gap of zero leaves nothing to rank on, so the lowest possible score is returned.
			if (use == 0) {
				return Long.MIN_VALUE;
			}
		}
		// Scales the gap by the number of current users: 2 threads inside and a gap of 3 give a
		// suitability of 6.
		suitability = usage.get() * use;
		if (Trc.enabled()) {Trc.complete(Trc.FINEST, "suitability = " + suitability, CLASS, "considerForCurrentThread674");}

		return suitability;
	}

	/**
	 * Returns true iff this connection is less suitable than the parameter
	 * connection for the current thread to use. The current approach is to
	 * compare timestamps.
	 * 
	 * @param connection
	 *            a ORBConnection to be compared to this.
	 * @return Less suitable means older.
	 */
	public boolean isMoreStaleThan(ORBConnection connection) {
		if (connection == null) // Null objects are not real.
		{
			return true;
		}
		// An older timestamp means more stale. The argument must be a Connection, or the cast
		// throws ClassCastException.
		if (this.timeStamp < ((Connection) connection).timeStamp) {
			return true;
		}
		return false;
	}

	/**
	 * Prefers the live transport. Without one it returns the snapshot field, which stays -1 unless
	 * purge_calls copied a value into it.
	 */
	public synchronized int getLocalPort() {
		if (transportConnection != null) {
			return transportConnection.getLocalPort();
		} else {
			return localPort;
		}
	}

	public synchronized String getLocalHost() {
		if (transportConnection != null) {
			return transportConnection.getLocalHost();
		} else {
			return localHost;
		}
	}

	// Global counter supporting monotone timestamps.
	private static AtomicLong globalTimeCounter = new AtomicLong(0l);

	/**
	 * Each call returns a value greater than any returned before, shared across all connections in
	 * the process.
	 */
	private static long nextGlobalTimeStamp() {
		long tick;
		tick = globalTimeCounter.incrementAndGet();
		return tick;
	}

	/**
	 * Reads the global counter without advancing it.
	 */
	private static long getGlobalTimeStamp() {
		return globalTimeCounter.get();
	}

	/**
	 * Holds a UseMeter per thread. usedOnCurrentThread returns true exactly when the calling
	 * thread has none stored here.
	 */
	private ThreadLocal threadLocal = new ThreadLocal();

	/**
	 * Returns true iff this connection has never been used on the requested
	 * thread.
	 */
	public boolean usedOnCurrentThread() {
		if (threadLocal.get() == null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Named values for the awaiting_response argument of write.
	 */
	private static final boolean NO_RESPONSE_EXPECTED = false;
	private static final boolean RESPONSE_EXPECTED = true;

	/**
	 * Write-state flags that other threads can see. writeTimeoutOccured selects the write-timeout
	 * minor code in purge_calls, send, sendFragment, sendReply and checkEstablished.
	 */
	public volatile boolean inWriteBlock = false;
	public volatile boolean stuckInWriteBlock = false;
	public volatile boolean writeTimeoutOccured = false;

	/**
	 * Typesafe enumeration of lifecycle states. The private constructor means only these constants
	 * exist, so states are compared by identity.
	 */
	public static class State {
		private final String type;

		private State(String typeOfState) {
			this.type = "State: " + typeOfState;
		}

		public String toString() {
			return type;
		}

		/**
		 * Initial state of a new connection, until its streams are set.
		 */
		public static final State OPENING = new State("OPENING (1)");
		/**
		 * The streams are set; requests and replies can be sent.
		 */
		public static final State ESTABLISHED = new State("ESTABLISHED (2)");
		/**
		 * cleanUp sets CLOSE_SENT after a server sends CloseConnection. purge_calls sets
		 * CLOSE_RECVD for a received CloseConnection or a rebind, and ABORT for other failures;
		 * abortConnection also sets ABORT.
		 */
		public static final State CLOSE_SENT = new State("CLOSE_SENT (3)");
		public static final State CLOSE_RECVD = new State("CLOSE_RECVD (4)");
		public static final State ABORT = new State("ABORT (5)");
		/**
		 * A write has failed and the connection is being purged.
		 */
		public static final State FAILING = new State("FAILING (6)");
		/**
		 * The connection has been purged.
		 */
		public static final State CLOSED = new State("CLOSED (7)");
	}

	/*
	 * Reasons for purging the calls of a Connection.
	 */
	public static class Reason {
		private final String type;

		/**
		 * The constructor is private, so only the three constants exist and purge_calls compares
		 * reasons by identity. CONN_REBIND leads to CLOSE_RECVD with COMPLETED_NO; the other
		 * reasons lead to ABORT with COMPLETED_MAYBE.
		 */
		private Reason(String typeOfReason) {
			this.type = "Reason: " + typeOfReason;
		}

		public String toString() {
			return type;
		}

		/**
		 * Connection purge reason: purge Connection on error abort.
		 */
		public static final Reason CONN_ABORT = new Reason("CONN_ABORT (1)");
		/** Connection purge reason: the connection is being closed. */
		public static final Reason CONN_REBIND = new Reason("CONN_REBIND (2)");
		/**
		 * Connection purge reason used by purge_calls().
		 */
		public static final Reason FAILING = new Reason("FAILING (6)");

	}

	/**
	 * Endpoint snapshot that purge_calls takes before the transport removes the connection, so
	 * messages and getters can still name both ends.
	 */
	private String localHost;

	private int localPort = -1;

	private int remotePort = -1;

	private String remoteHost;

	public void pmiInit() {
		if (orb != null) {
			this.pmiServer = orb.getPMIServer();
		}
	}

	public void lsdInit() {
		if (orb != null) {
			this.lsdPlugin = orb.getLSDPlugin();
		}
	}

	/**
	 * Reads the per-ORB settings once, allocates the receive buffer at the ORB buffer size and
	 * starts in OPENING. Nothing can be sent until setStreams or setContext establishes the
	 * connection.
	 */
	public Connection(ORB orb, ServerGIOP server, boolean isServer) {
		if (Trc.enabled()) {Trc.begin(Trc.FINEST, CLASS, "<init>796");}
		
		this.orb = (com.ibm.CORBA.iiop.ORB) orb;

		this.server = server;

		fragments = new Hashtable();

		this.bufferSize = orb.getBufferSize();
		// Recomputed because the field initializer used the default size of 2048.
		this.halfBufferSize = this.bufferSize / 2;

		this.buf = new byte[this.bufferSize];

        this.requestTimeout = orb.getRequestTimeout();
        this.locateTimeout = orb.getLocateRequestTimeout();
		this.fragTimeout = orb.getFragmentTimeout();
		// A fragment timeout of 0 means getNextFragment waits for the next fragment without limit.
		this.finiteFragTimeout = (0 != fragTimeout);
		this.allowUserInterrupt = orb.getAllowUserInterrupt();
		addressingDisposition = orb.getAddressingDisposition();

		// Only sets the flag; the default false stands for a connection created on the client
		// side.
		if (isServer) {
			this.isServer = true;
		}
		state = State.OPENING;
		pmiInit();
		lsdInit();
		
		// Per-ORB policy value of how many threads should be able to use
		// each connection.
		connectionMultiplicity = orb.getConnectionMultiplicity();
		
		if (Trc.enabled()) {Trc.complete(Trc.FINEST, CLASS, "<init>832");}

	}
	
	/**
	 * The number of threads that should be able to use each connection; set
	 * per ORB.
	 */
	private int connectionMultiplicity;

	/**
	 * notifyAll wakes every thread in waitForStateChange so each one rechecks the state; every
	 * change after construction goes through this method.
	 */
	private synchronized void setState(State newState) {
		state = newState;
		notifyAll(); // Outcome of change should be testable w/out loss or
						// missed signal.
	}

	/**
	 * Waits while the connection is in the given state.
	 * @param avoidState the state to wait to leave.
	 */
	private synchronized void waitForStateChange(State avoidState) {
		// The loop guards against spurious wakeups and against notifications for other
		// transitions. Interrupts are swallowed, so the wait ends only when the state changes.
		while (state==avoidState) {
			try {
				wait();
			} catch (InterruptedException e) {}
		}
	}

	/**
	 * The first call with a known major version fixes all three values and the fragment-header
	 * flag. The unlocked check skips the lock once a value is set, and the locked recheck lets
	 * only one caller win. Later calls with different values are only traced; for example, 1:2:3
	 * after 1:2:4 changes nothing.
	 */
	public void setPartnerVersion(short partnerMajor, short partnerMinor,
			short partnerExtended) {

		if (this.partnerMajor == -1 && partnerMajor != -1) {
			synchronized (this) {
				if (this.partnerMajor == -1) {
					this.partnerMajor = partnerMajor;
					this.partnerMinor = partnerMinor;
					this.partnerExtended = partnerExtended;
					fragHasCompleteMsgHdr = 
					 PartnerVersionUtil.hasCompleteHeaderInFirstFragment(partnerExtended);
					
					if(Trc.enabled()) {Trc.info(Trc.FINEST, "partnerVersion=0x", Trc.hex(partnerMajor), ":",
							Trc.hex(partnerMinor), ":", Trc.hex(partnerExtended), CLASS, "setPartnerVersion:850");}
					return;
				}
			}
		}
		if ((this.partnerMajor != partnerMajor)
				|| (this.partnerMinor != partnerMinor)
				|| (this.partnerExtended != partnerExtended)) {
			if(Trc.enabled()) {Trc.info(Trc.FINEST, "PartnerVersion conflict: received 0x", Trc.hex(partnerMajor), ":",
					Trc.hex(partnerMinor), ":", Trc.hex(partnerExtended), ". Already set to 0x",
					Trc.hex(this.partnerMajor), ":", Trc.hex(this.partnerMinor), ":", Trc.hex(this.partnerExtended),
					CLASS, "setPartnerVersion:865");}
		}
	}

	public boolean partnerSendCompleteMsgHeader(){
		return fragHasCompleteMsgHdr;
	}
	
	/**
	 * While the version is still unknown, the read happens under the lock so that a value just set
	 * by another thread is seen. Once set, the fields are read without locking.
	 */
	public short getPartnerMajor() {
		if (this.partnerMajor == -1) {
			synchronized (this) {
				return this.partnerMajor;
			}
		}
		return this.partnerMajor;
	}

	public short getPartnerMinor() {
		if(partnerMajor == -1) {
			synchronized (this) {
				return this.partnerMinor;
			}
		}
		return this.partnerMinor;
	}

	public short getPartnerExtended() {
		if(partnerMajor == -1) {
			synchronized (this) {
				return this.partnerExtended;
			}
		}
		return this.partnerExtended;
	}


    /**
     * Returns the stream format version for this connection.
     */
    public byte getStreamFormatVersion()
    {
        return streamFormatVersion;
    }

    /**
     * Set stream format version for this connection.
     *
     * The first value set is kept; a later differing value is only traced.
     */
    public void setStreamFormatVersion(byte streamFormatVersion)
    {
        if(this.streamFormatVersion == 0x0)
        {
            this.streamFormatVersion = streamFormatVersion;

            if(Trc.enabled()) {Trc.info(Trc.FINEST, "streamFormatVersion=" + streamFormatVersion, CLASS, "setStreamFormatVersion928");}
        }
        else if(this.streamFormatVersion != streamFormatVersion)
        {
            if(Trc.enabled()) {Trc.info(Trc.FINEST, "StreamFormatVersion conflict: received=" + streamFormatVersion + ", " +
                    " already set="+this.streamFormatVersion, CLASS, "setStreamFormatVersion932");}
        }
    }

	/**
	 * Only IORs that carry a code set component take part. The ORB's code sets are negotiated
	 * against that component, the result is fixed on the connection, and a code sets context is
	 * encoded in its own CDR stream with a leading endian flag. Negotiation counts as complete
	 * even when no common set is found and no context is added.
	 */
	private void addCodesetsContextIfPossible(ArrayList contexts, IOR ior) {
		CodeSetComponentInfo codeSetInfo = (CodeSetComponentInfo) ior
				.getCodeSetComponentInfo();
		if (codeSetInfo != null) {
			CodeSetComponentInfo.CodeSetContext ctx = (CodeSetComponentInfo.CodeSetContext) orb
					.getCodeSetComponentInfo().negotiate(codeSetInfo);
			if (ctx != null) {
				setCodeSets(ctx.getCharCodeSet(), ctx.getWCharCodeSet());
				com.ibm.CORBA.iiop.CDROutputStream stream = orb.newOutputStream();
				stream.putEndian();
				ctx.write(stream);
				// service context id 1: code sets
				contexts.add(com.ibm.CORBA.iiop.ORB.createServiceContext(1,
						stream.toByteArray()));
				stream.releaseBuffer();
			}
			// Assume Negotiation is always completed when you end up here.
			codeSetNegotiationCompleted = true;
			if(Trc.enabled()) {Trc.info(Trc.FINEST, "CodeSet Negotiation Completed", CLASS, "negotiateCodesets:970");}
		}
	}

	/**
	 * Every full context set starts with the partner version context. The stream format version
	 * context is added only for GIOP versions that advertise it.
	 */
	private void addInitialContexts(ArrayList contexts, byte GIOPMajor, byte GIOPMinor) {
		contexts.add(orb.getPartnerServiceCtx());

		GIOPVersion giopVersion = GIOPVersion.getGIOPVersion(GIOPMajor, GIOPMinor);

		if (giopVersion.advertiseCustomMarshalStreamFormatVersion()) {
			contexts.add(orb.getStreamFormatVersionCtx());
		}
	}

	/**
	 * Adds a SendingContext runtime context carrying this ORB's code base servant, but only when
	 * the ORB supports code base. checkEstablished may block while the connection is OPENING, and
	 * throws TRANSIENT if it is not ESTABLISHED.
	 */
	private void addCodeBaseContext(ArrayList contexts) {
		// Add the Java Sending Context Runtime Servant
		if (orb.getCbSupported()) {
			IIOPOutputStream stream = (IIOPOutputStream) orb
					.newOutputStream(this);
			stream.setMode((byte) 1);
			stream.putEndian();
			checkEstablished();
			stream.write_Object(orb.getCodeBaseServant(this));
			// service context id 6: SendingContextRunTime
			contexts.add(com.ibm.CORBA.iiop.ORB.createServiceContext(
					6, stream
							.toByteArray()));
			stream.releaseBuffer();
		}
	}

	/**
	 * Resetting the post-initial flag and requestContexts makes the next request send the new full
	 * set, for example after a code set context was added late.
	 */
	private void setConnectionContexts(ArrayList contexts) {
		connectionContexts = new ServiceContext[contexts.size()];
		// Convert the ArrayList to an array of service contexts.
		contexts.toArray(connectionContexts);

		postInitialRequestContexts = false;
		requestContexts = null;
	}

	/**
	 * Chooses the contexts for an outgoing request, under this object's lock. The first request
	 * builds the full connection set. Until code set negotiation completes, an IOR with code set
	 * info rebuilds that set with the code set context. Before setPostInitialRequestContexts is
	 * called, the full set is returned. After that, a reduced set is built once: the full set if
	 * the ORB always sends it, only the initial contexts if the partner does not cache them,
	 * otherwise an empty array.
	 */
	public final synchronized ServiceContext[] getServiceContexts(IOR ior, byte major, byte minor) {
		// Special case. A bootstrap message cannot be sent with the regular
		// contexts. Send only the partner version context instead.
		if (ior.isBootstrap()) {
			return new ServiceContext[] { orb.getPartnerServiceCtx() };
		}

		if (connectionContexts == null) {
			ArrayList contexts = new ArrayList();
			addInitialContexts(contexts, major, minor);
			addCodesetsContextIfPossible(contexts, ior);
			addCodeBaseContext(contexts);
			setConnectionContexts(contexts);
			return connectionContexts;
		} else if (codeSetNegotiationCompleted != true) {
			if (ior.getCodeSetComponentInfo() != null) {
				ArrayList list = new ArrayList(Arrays.asList(connectionContexts));
				addCodesetsContextIfPossible(list, ior);
				setConnectionContexts(list);
				return connectionContexts;
			}
		}
			
		if (!isPostInitialRequestContexts()) {
			return connectionContexts;
		}

		if (requestContexts == null) {
			if (orb.alwaysSendConnectionContexts()) {
				requestContexts = connectionContexts;
			} else {
				if (!PartnerVersionUtil.requestContextsAreCached(partnerMajor,
						partnerMinor, partnerExtended)) {
					ArrayList contexts = new ArrayList();
					addInitialContexts(contexts, major, minor);
					requestContexts = new ServiceContext[contexts.size()];
					contexts.toArray(requestContexts);
				} else {
					// Request contexts should be cached on the partner, so
					// there is
					// nothing to send.
					requestContexts = new ServiceContext[0];
				}
			}
		}

		return requestContexts;
	}

	/**
	 * Returns null once the initial reply contexts have been sent, unless the ORB always sends
	 * them. Otherwise the reply set is built once under replyContextsLock: a single SendingContext
	 * runtime context when code base is supported, or an empty array. Later calls return that same
	 * array.
	 */
	public final ServiceContext[] getServiceContextReplyList() {
		// If not the first response from this connection,
		// and connection.alwaysSendConnectionContexts() == false
		// return null
		if (!orb.alwaysSendConnectionContexts() && isPostInitialReplyContexts()) {
			return null;
		}

		synchronized (replyContextsLock) {
			if (replyContexts == null) {
				if (orb.getCbSupported()) {
					replyContexts = new ServiceContext[1];
					IIOPOutputStream stream = (IIOPOutputStream) orb
							.newOutputStream(this);
					stream.setMode((byte) 1);
					stream.putEndian();
					checkEstablished();
					stream.write_Object(orb.getCodeBaseServant(this));
					// service context id 6: SendingContextRunTime
					replyContexts[0] = com.ibm.CORBA.iiop.ORB.createServiceContext(
							6, stream.toByteArray());
					stream.releaseBuffer();
				} else {
					replyContexts = new ServiceContext[0];
				}
			}
		}
		return replyContexts;
	}

    /**
     * Sets this connection's addressing disposition based on the value
     * contained in the passed-in <code>addressing_disposition</code>.
     *
     * @param addressing_disposition the <code>addressingDisposition</code> that
     * should now be in effect for this connection.
     *
     */
	public void setAddressingDisposition(short addressing_disposition) {
		synchronized (addrDispLock) {
			addressingDisposition = addressing_disposition;
		}
	}

	/**
	 * @return The <code>addressingDisposition</code> that should be used for
	 * all Requests sent to the server.
	 */
	public short getAddressingDisposition() {
		synchronized (addrDispLock) {
			return addressingDisposition;
		}
	}

	/** 
	 * Determines if the client thinks the initial Request Service Contexts
	 * have already been sent.  If this is the case, the cached contexts
	 * should already exist on the partner and we don't need to send them
	 * again.
	 *
	 * @return true if the initial contexts have already been sent.
	 */
	public boolean isPostInitialRequestContexts() {
		return postInitialRequestContexts;
	}

	/**
	 * Determines if the server thinks it has sent the initial Reply Service
	 * Contexts.
	 * 
	 * @return true if the initial contexts have already been sent.
	 */
	public boolean isPostInitialReplyContexts() {
		return postInitialReplyContexts;
	}

	/**
	 * Indicates that the initial Request Service Contexts have been sent.
	 */
	public void setPostInitialRequestContexts() {
		postInitialRequestContexts = true;
	}

	/**
	 * Indicates that the initial Reply Service Contexts have been sent.
	 */
	public void setPostInitialReplyContexts() {
		postInitialReplyContexts = true;
	}

	/**
	 * Stores the buffer form and drops the other forms so they are derived from it again. release
	 * records whether setCodeBaseRef may later return these buffers to the pool.
	 */
	public void setCodeBaseRefBytes(WsByteBuffer[] ba, boolean release) {
		synchronized (codeBaseServerIORLock) {
			codeBaseServerIORByteArray = null;
			codeBaseServerIORBytes = ba;
			toReleaseCodeBaseServerIORBytes = release;
			codeBaseServerIOR = null;
			codeBaseDelegate = null;
		}
	}
	
	/**
	 * Stores the byte-array form and wakes threads blocked in checkCodeBaseInformation, which wait
	 * for exactly this field.
	 */
	public void setCodeBaseRefByteArray(byte[] ba) {
		synchronized (codeBaseServerIORLock) {
			codeBaseServerIORByteArray = ba;
			codeBaseServerIORBytes = null;
			codeBaseServerIOR = null;
			codeBaseDelegate = null;
		}
		synchronized (codeBaseServerIORLock) {
			codeBaseServerIORLock.notifyAll();
		}
	}
	
	/**
	 * Derives the buffer form lazily. If only the IOR is present, it is first encoded to bytes
	 * with a CDR output stream; the byte array is then wrapped in one pooled buffer. Returns null
	 * when none of the three forms is present.
	 */
	public WsByteBuffer[] getCodeBaseRefBytes() {
		synchronized (codeBaseServerIORLock) {
			if (codeBaseServerIORBytes == null) {
				if (codeBaseServerIORByteArray == null && codeBaseServerIOR != null) {
					com.ibm.CORBA.iiop.CDROutputStream stream = orb.newOutputStream();
					codeBaseServerIOR.write(stream);
					codeBaseServerIORByteArray = stream.toByteArray();
					stream.releaseBuffer();
				}
				if (codeBaseServerIORByteArray != null) {
					WsByteBuffer[] buffers = new WsByteBuffer[1];
					buffers[0] = WsByteBufferPoolManagerImpl.getRef().wrap(
							codeBaseServerIORByteArray);
					codeBaseServerIORBytes = buffers;
				}
			}
			return codeBaseServerIORBytes;
		}
	}
	
	/**
	 * Set the code base IOR for this connection.
	 */
	@Override
	public void setCodeBaseRef(IOR cbRef) {
		// Under the lock, replaces the code base IOR and warns if it differs from one already
		// held. Owned buffers are released, and the derived forms and the cached FVD delegate are
		// cleared, so getCodeBaseRefBytes and getFVDCodeBase rebuild from the new IOR.
		synchronized (codeBaseServerIORLock) {
			if (this.codeBaseServerIOR != null && 
					!this.codeBaseServerIOR.isEquivalent(cbRef)) {
				Trc.warn("codeBaseRef conflict: ", cbRef.stringify(), 
						" replacing ", this.codeBaseServerIOR.stringify(), CLASS, "setCodeBaseRef:1267");
			}
			codeBaseServerIORByteArray = null;
			if (codeBaseServerIORBytes != null) {
				if (toReleaseCodeBaseServerIORBytes) {
					WsByteBufferUtils.releaseBufferArray(codeBaseServerIORBytes);
				}
				codeBaseServerIORBytes = null;
			}
			codeBaseServerIOR = cbRef;
			codeBaseDelegate = null;
		}
	}

	/**
	 * Getting the code base IOR for this connection.
	 */
	@Override
	public IOR getCodeBaseRef() {
		// Decodes the peer's code base IOR once and caches it. If no form is present on the raw
		// stream path, it first waits for the bytes. A separate connection-info object from the
		// GIOP context is consulted first, as a shared cache keyed by the bytes. Otherwise the
		// bytes are read as an endian-prefixed CDR IOR and offered back to that cache. If a newly
		// decoded IOR's partner allows callbacks on the same connection, this connection is bound
		// to its profile.
		synchronized (codeBaseServerIORLock) {
			if (codeBaseServerIOR == null) {
				if (codeBaseServerIORBytes == null && codeBaseServerIORByteArray == null && !useCFW) {
					checkCodeBaseInformation();
				}
				GIOPConnectionInfo cachedCtx = 
						(this.giopConnCtx == null ? null :
							giopConnCtx.getGIOPConnectionInfo());
				if (cachedCtx != null && cachedCtx != this) {
					if (codeBaseServerIORBytes == null) {
						codeBaseServerIORBytes = getCodeBaseRefBytes();
					}
					codeBaseServerIOR = cachedCtx.getCodeBaseRef(codeBaseServerIORBytes);
				}
				if (codeBaseServerIOR == null) {
					// The decoder needs a flat array, so pooled buffers are flattened into one
					// first.
					if (codeBaseServerIORByteArray == null) {
						codeBaseServerIORByteArray = WsByteBufferUtils.asByteArray(codeBaseServerIORBytes);
					}
					// Built inside doPrivileged, so any permission the stream constructor needs is
					// checked only against this code's protection domain.
					EncoderInputStream jStream = (EncoderInputStream) AccessController
							.doPrivileged(new PrivilegedAction() {
								public Object run() {
									return new EncoderInputStream(orb,
											codeBaseServerIORByteArray,
											codeBaseServerIORByteArray.length);
								}
							});
					jStream.consumeEndian();
					com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(orb);
					ior.read(jStream);
					if (Trc.enabled()) {Trc.info(Trc.FINEST, ior.stringify(), CLASS, "getCodeBaseRef:1329");}
					codeBaseServerIOR = ior;
					if (cachedCtx != null) {
						cachedCtx.cacheCodeBaseRef(codeBaseServerIOR, codeBaseServerIORBytes);
					}
				}
				
				// Callbacks over the same connection as IIOP.
				Profile prof = codeBaseServerIOR.getProfile();
				if (prof instanceof com.ibm.rmi.Profile &&
						PartnerVersionUtil.useSameConnectionForCallbacks(
								codeBaseServerIOR.getPartnerExtended())) {
					
					if (Trc.enabled())
						Trc.info(Trc.FINEST, "Adding Connection to codebase IOR profile", CLASS, "getCodeBaseRef:1342");
						
					((com.ibm.rmi.Profile) prof).setConnection(this);
				}
			}
			return codeBaseServerIOR;
		}
	}
	
	/**
	 * Waits for setCodeBaseRefByteArray when the bytes are not set yet. The wait lasts up to
	 * requestTimeout, or 180000 ms when that is 0. Waiting releases codeBaseServerIORLock even
	 * though getCodeBaseRef already holds it, so the setter can enter. If the array is still null
	 * afterwards, for example after a timeout or interruption, MARSHAL is thrown.
	 */
	private void checkCodeBaseInformation() {
		if (codeBaseServerIORByteArray == null) {
			long timeOutValue = requestTimeout!=0 ? requestTimeout : 180000;
			synchronized (codeBaseServerIORLock) {
				if (codeBaseServerIORByteArray == null) {
					if (Trc.enabled()) {
						Trc.info(Trc.FINEST, "codeBaseServerIORByteArray has not been set .. Begin waiting", CLASS, "checkCodeBaseInformation");
					}
					try {
						codeBaseServerIORLock.wait(timeOutValue);
					} catch (InterruptedException e) {
						// Ignored; the byte array is checked below.
					}
				}
			}
			if (codeBaseServerIORByteArray == null) {
				throw new org.omg.CORBA.MARSHAL(
				"SENDING_RUNTIME_CONTEXT is not set .. Timed out after " + 
				timeOutValue + " ms");
			}
		}
	}
	
	/**
	 * The buffer argument is ignored and the answer comes from this connection's own state.
	 * Together with cacheCodeBaseRef, this lets a connection serve as its own GIOPConnectionInfo
	 * cache.
	 */
	@Override
	public IOR getCodeBaseRef(WsByteBuffer[] cbRef) {
		return getCodeBaseRef();
	}
	
	/**
	 * Caching here just replaces this connection's IOR, which drops any buffer form it held.
	 */
	@Override
	public void cacheCodeBaseRef(IOR cbRef, WsByteBuffer[] cbRefBytes) {
		setCodeBaseRef(cbRef);
	}

	/**
	 * Negotiates the ORB's code sets against the partner's component and records the chosen pair.
	 * When no common set exists, it returns null and records nothing.
	 */
	private com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext setCodeSets(
			com.ibm.CORBA.iiop.CodeSetComponentInfo codeSetComponentInfo) {
		com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext codeSetCtx = (CodeSetComponentInfo.CodeSetContext) orb
				.getCodeSetComponentInfo().negotiate(codeSetComponentInfo);
		if (codeSetCtx != null) {
			setCodeSets(codeSetCtx.getCharCodeSet(), codeSetCtx
					.getWCharCodeSet());
		}
		return codeSetCtx;
	}

	/**
	 * 
	 * @param tcsChar
	 *            The char code set (to be compared with tcsChar)
	 * @param tcsWChar
	 *            The wchar code set (to be compared with tcsWChar)
	 * 
	 */
	public void setCodeSets(int tcsChar, int tcsWChar) {
		// Each code set is fixed by its first nonzero value; a later different value only logs a
		// warning. Passing 0 while a set is still unset leaves it unset.
		synchronized (codesetLock) {
			if (this.tcsChar == 0) {
				this.tcsChar = tcsChar;
			} else if (this.tcsChar != tcsChar) {
				Trc.warn("charSet conflict: received ",
						Trc.str(tcsChar), " already set to ", Trc.str(this.tcsChar), CLASS, "setCodeSets:1424");
			}

			if (this.tcsWChar == 0) {
				this.tcsWChar = tcsWChar;
			} else if (this.tcsWChar != tcsWChar) {
				Trc.warn("wcharSet conflict: received ",
						Trc.str(tcsWChar), " already set to ", Trc.str(this.tcsWChar), CLASS, "setCodeSets:1431");
			}
		}
	}

	/**
	 * 
	 * @return the char code set.
	 */
	public int getCharCodeSet() {
		synchronized (codesetLock) {
			return tcsChar;
		}
	}

	/**
	 * 
	 * @return the wide char code set.
	 */
	public int getWCharCodeSet() {
		synchronized (codesetLock) {
			return tcsWChar;
		}
	}

	
	/**
	 * Creates the FVD code base delegate from getCodeBaseRef on first use and caches it until the
	 * code base reference changes. getCodeBaseRef may block, or throw MARSHAL, if the reference
	 * has not arrived.
	 */
	@Override
	public CodeBase getFVDCodeBase() {
		FVDCodeBaseDelegate delegate;
		synchronized (codeBaseServerIORLock) {
			if (codeBaseDelegate == null)
				codeBaseDelegate = FVDCodeBaseDelegate.createFVDCodeBaseDelegate(orb, getCodeBaseRef());
			delegate = codeBaseDelegate;
		}
		return delegate;
	}
	
	public InputStream getInputStream() {
		return inputStream;
	}

	public ServerGIOP getServerGIOP() {
		return server;
	}

	public boolean isVersionIdSent() {
		return versionIdSent;
	}

	public void setVersionIdSent() {
		versionIdSent = true;
	}

	/**
	 * To create an input stream for the 'orb.receive()' method.
	 */
	public IIOPInputStream createInputStream() throws Exception {
		// Frames the next GIOP message from the raw input stream into buf and wraps it in a stream
		// object for processInput. Leftover bytes from earlier reads are reused: startMsgOffset
		// marks where this message starts and endDataOffset where the received data ends.
		if(Trc.enabled()) {Trc.begin(Trc.FINEST, CLASS, "createInputStream1508");}

		Message message = null;
		byte[] newBuf = null;
		// Bytes already buffered past the start of this message. A GIOP header is 12 bytes, so
		// fewer than 12 means the header must be read first.
		bytesAlreadyRead = endDataOffset - startMsgOffset;
		if (bytesAlreadyRead < 12) {
			// Compacts once data has moved past 80% of the half-buffer. With a 2048 buffer the
			// limit is 819.2, so if startMsgOffset is 895 and endDataOffset is 900, the 5 bytes
			// move to offset 0 of a fresh array and the offsets become 0 and 5. Earlier stream
			// objects were handed the old array, so its contents are left untouched.
			if (endDataOffset > 0.8 * halfBufferSize) {
				byte[] tmpBuf = buf;
				buf = new byte[bufferSize];
				System.arraycopy(tmpBuf, startMsgOffset, buf, 0, bytesAlreadyRead);
				startMsgOffset = 0;
				endDataOffset = bytesAlreadyRead;
			}
			// Reads at least the rest of the header and at most up to the half-buffer bound. When
			// nothing of this message is buffered yet, the first byte is read alone, so the
			// connection does not count as processing input while idle.
			readMoreData(buf, endDataOffset, (12 - bytesAlreadyRead),
					(halfBufferSize - endDataOffset),
					(0 == bytesAlreadyRead));
		}
		try {
			// Parses the header in place. A minor version above the ORB's maximum is answered with
			// a MessageError before the exception propagates.
			message = Message.createMessage(buf, startMsgOffset);
			if (message.getGIOPMinor() > orb.getMaxGIOPMinor()) {
				throw new GIOPVersionException(message.getGIOPMajor() + "."
						+ message.getGIOPMinor());
			}
		} catch (GIOPVersionException version) {
			if(Trc.enabled()) {Trc.warn("Exception=" + version, CLASS, "createInputStream1547");}

			sendGIOPExceptionMessage(version);
			throw version;
		}

		// Total message length including the header, since it is compared with bytesAlreadyRead,
		// which counts header bytes.
		int msgLen = message.getSize();
		if (firstMessage) {
			this.GIOPMajor = message.getGIOPMajor();
			this.GIOPMinor = message.getGIOPMinor();
			firstMessage = false;
		}

		// A message that would run past the end of buf gets its own array of exactly msgLen bytes,
		// for example a 3000-byte message at offset 100 of a 2048 buffer. In that case
		// bytesAlreadyRead is smaller than msgLen, so none of the next message's bytes are in buf.
		if ((startMsgOffset + msgLen) > buf.length) {
			// this message does not fit in the receive buffer.
			newBuf = new byte[msgLen];
			System.arraycopy(buf, startMsgOffset, newBuf, 0, bytesAlreadyRead);
		}
		if (msgLen > bytesAlreadyRead) {

			if (newBuf == null) {
				int maxreadability = 0;
				// If the message ends beyond 80% of the half-buffer, exactly the missing bytes are
				// read. Otherwise as much as fits below the half-buffer bound is read, which may
				// also pull in following messages and save later reads.
				if ((startMsgOffset + msgLen) > (0.8 * halfBufferSize)) {
					maxreadability = msgLen - bytesAlreadyRead;
				} else {
					// we make use of buffer to the max, in this case
					maxreadability = halfBufferSize - endDataOffset;
				}
				readMoreData(buf, endDataOffset, (msgLen - bytesAlreadyRead),
						maxreadability, false);
			} else {
				// Reads straight into the private array; readMoreData leaves buf's offsets
				// unchanged for it.
				readMoreData(newBuf, bytesAlreadyRead, (msgLen -
						bytesAlreadyRead), (msgLen - bytesAlreadyRead), false);
			}
		}
		IIOPInputStream inputStream = null;
		if (newBuf == null) {
			inputStream = createStreamObject(buf, startMsgOffset, message);
			// Moves past this message so the next call starts at any bytes already read beyond it.
			startMsgOffset += msgLen;
		} else {
			inputStream = createStreamObject(newBuf, 0, message);
			// start and end are same now, as we will not be using buf for
			// this big message.
			endDataOffset = startMsgOffset;
		}
		if(Trc.enabled()) {Trc.complete(Trc.FINEST, CLASS, "createInputStream1608");}
		return inputStream;
	}

	public ServiceContext[] getConnectionServiceContexts() {
		return connectionContexts;
	}

	public ServiceContext[] getRequestServiceContexts() {
		return requestContexts;
	}

	public ServiceContext[] getReplyServiceContexts() {
		return replyContexts;
	}

	/**
	 * Wraps the message in the stream class for its type. Requests get ServerRequestImpl, replies
	 * get ClientResponseImpl, and locate, cancel, close, error and fragment messages get a plain
	 * IIOPInputStream. Each stream is built inside doPrivileged, and a checked exception from a
	 * constructor is rethrown unwrapped. Request and locate request messages receive the ORB
	 * first; any other type raises INTERNAL.
	 */
	private IIOPInputStream createStreamObject(byte[] buffer, int startMsgPointer, Message message)
	throws Exception
	{
		if(Trc.enabled()) {Trc.begin(Trc.FINEST, CLASS, "createStreamObject1633");}

		final Connection conn = this;
		final Message msg = message;
		final byte[] buffr = buffer;
		final int startMsgOffset = startMsgPointer;
		IIOPInputStream stream;
		switch(message.getType())
		{
		case Message.GIOPRequest:
			((RequestMessage)msg).setOrb((com.ibm.CORBA.iiop.ORB) orb);
			try {
				stream = (IIOPInputStream)AccessController.doPrivileged(new PrivilegedExceptionAction(){
					public Object run() throws IOException
					{
						return new ServerRequestImpl(conn, buffr, (RequestMessage)msg,startMsgOffset);
					}
				});
			} catch (PrivilegedActionException ex) {
				throw ex.getException();
			}
			if(Trc.enabled()) {Trc.complete(Trc.FINEST, CLASS, "createStreamObject1657");}
			return stream;
		case Message.GIOPReply:
			try {
				stream = (IIOPInputStream)AccessController.doPrivileged(new PrivilegedExceptionAction(){
					public Object run() throws IOException
					{
						return new ClientResponseImpl(conn, buffr, (ReplyMessage)msg,startMsgOffset);
					}
				});
			} catch (PrivilegedActionException ex) {
				throw ex.getException();
			}
			if(Trc.enabled()) {Trc.complete(Trc.FINEST, CLASS, "createStreamObject1677");}
			return stream;
		// Falls through, so a locate request also gets a plain IIOPInputStream.
		case Message.GIOPLocateRequest:
			((LocateRequestMessage)msg).setOrb((com.ibm.CORBA.iiop.ORB) orb);
			// fall through
		case Message.GIOPCancelRequest:
		case Message.GIOPLocateReply:
		case Message.GIOPCloseConnection:
		case Message.GIOPMessageError:
		case Message.GIOPFragment:
			try {
				stream = (IIOPInputStream)AccessController.doPrivileged(new PrivilegedExceptionAction(){
					public Object run() throws IOException
					{	IIOPInputStream stream =  new IIOPInputStream(conn, buffr, msg,startMsgOffset);
					return stream;
					}
				});
			} catch (PrivilegedActionException ex) {
				throw ex.getException();
			}
			break;
		default:
			if(Trc.enabled()) {Trc.complete(Trc.FINEST, CLASS, "createStreamObject1705");}
			throw new INTERNAL("Bad GIOP message type:0x" + Integer.toHexString(msg.getType()), 
					                      1229125000, CompletionStatus.COMPLETED_NO);
		}
		if(Trc.enabled()) {Trc.complete(Trc.FINEST, CLASS, "createStreamObject1701");}
		return stream;
	}

	/**
	 * Reads into buffer at offset until at least minimumLength bytes have arrived, asking for up
	 * to maxReadLength per call. endDataOffset and bytesAlreadyRead are advanced only when buffer
	 * is buf, and only after the minimum has been reached.
	 */
	private void readMoreData(byte[] buffer, int offset, int minimumLength,
			int maxReadLength, boolean oneByteFirst) throws IOException {
		int totalReadLength = 0;
		int socketExceptionRetryCount = 0, interruptedIOExceptionRetryCount = 0;
		int amountJustRead = 0;

		// Read until we get the specified minimum number of bytes.
		//
		// If 'oneByteFirst' was true, there may be no data available to read
		// at the moment, so only one byte is read first, while the
		// connection is not marked as processing input.

		do {
			try {
				int index = offset + totalReadLength;
				int length = maxReadLength - totalReadLength;
				
				// Blocks for the first byte of a new message with processingInput cleared, so
				// isBusy and cleanUp see an idle connection. The flag is set again as soon as the
				// read returns or fails.
				if (oneByteFirst) {
					try {
						setProcessingInput(false);
						amountJustRead = inputStream.read(buffer, index, 1);
					} finally {
						setProcessingInput(true);
					}
				} else {
					amountJustRead = inputStream.read(buffer, index, length);		
				}

				// The retry counters count only consecutive failures; any successful read resets
				// both.
				socketExceptionRetryCount = 0;
				interruptedIOExceptionRetryCount = 0;
			} catch (SocketTimeoutException e) {
				throw e;
			} catch (InterruptedIOException ioe) {
				interruptedIOExceptionRetryCount++;
				// Bytes from a partial transfer still count. After 5 consecutive interruptions the
				// exception is rethrown.
				amountJustRead = ioe.bytesTransferred;
				if (interruptedIOExceptionRetryCount >= 5) {
					throw ioe;
				}
			} catch (SocketException e) {
				// Socket errors are retried up to 5 times in a row, with nothing counted as read.
				amountJustRead = 0;
				if (++socketExceptionRetryCount >= 5) {
					throw e;
				}
			}
			// A negative count means end of stream. doReaderWorkOnce treats the resulting
			// EOFException as a normal close and does not record it as a failure.
			if (amountJustRead < 0) {
				if(Trc.enabled()) {Trc.info(Trc.FINEST, CLASS, "readMoreData:1767"," Reached the end of the stream" 
						                   + " -- ConnId:" + this.hashCode());}

				throw new EOFException("Reached the end of the stream");
			}
			totalReadLength += amountJustRead;

			// Once any byte has arrived, the rest is read in bulk. After an interruption that
			// transferred zero bytes, single-byte mode stays on.
			if (oneByteFirst) {
				// only the first 'read' can be processed on the single byte
				oneByteFirst = oneByteFirst && (0 == totalReadLength);
			}

		} while (totalReadLength < minimumLength);

		// Update index pointers *after* a successful read

		if (buffer == buf) {
			endDataOffset += totalReadLength; // Always just after rcvd data
			bytesAlreadyRead += totalReadLength;
		}

		return;
	}

	/**
	 * Sends a MessageError built from major version 1 and the ORB's highest minor version. It is
	 * sent as one-way, so no reply is awaited.
	 */
	public void sendGIOPExceptionMessage(GIOPVersionException gve) {
		final ORB orb = this.orb;
		IIOPOutputStream stream = (IIOPOutputStream) AccessController
				.doPrivileged(new PrivilegedAction() {
					public Object run() {
						return new IIOPOutputStream(orb, Connection.this);
					}
				});

		Message msg = new MessageErrorMessage((byte) 1, orb.getMaxGIOPMinor());
		stream.setMessage(msg);
		if (useCFW == false) {
			msg.write(stream);
		}
		send(stream, true);
	}

	/**
	 * This method takes in the request id and exception raised on this
	 * connection and notifies it to the corresponding waiting entity
	 * 
	 * @param req_id
	 * @param e
	 */
	public void notifyErrorResponse(int req_id, Exception e) {
		// Completes the waiting caller of req_id with COMM_FAILURE (COMPLETED_MAYBE), carrying the
		// exception's message and the connection state. The call must still be registered in
		// out_calls.
		OutCallDesc call = (OutCallDesc) out_calls.get(req_id);
		CompletionStatus completionStatus = CompletionStatus.COMPLETED_MAYBE;
		call.setResponse(new COMM_FAILURE(
				"notifyErrorResponse:1824, reason=" + e.getMessage() + ", state=" + state,
				1229124358, completionStatus));
	}

	public void processInput(IIOPInputStream istream) {
		processInput((IIOPReader) istream);
	}

    /**
     * Routes one received message. Requests and locate requests run on a work-queue thread, or
     * inline between requestBegins and requestEnds. Replies go to the waiting caller's
     * OutCallDesc; a reply without a waiting caller is reported through its fragment list, if one
     * exists. Cancels and fragments feed fragment lists. CloseConnection purges with CONN_REBIND
     * and any other type with CONN_ABORT.
     */
    public void processInput(IIOPReader ireader)
	{
		if(Trc.enabled()) {Trc.begin(Trc.FINEST, CLASS, "processInput1888");}

		//Has the capability of handling multiple fragments !
		handleFirstFragment(ireader);

		Message msg = (Message)ireader.getMessage();
		int message_type = msg.getType();
		// Set for request types, whose call link stays in use until requestCleanUp destroys it.
		boolean currentConnection = false;
		Integer reqID = msg.getRequestId();
		if(Trc.enabled())
			Trc.info(Trc.FINEST, "messageType=" + msg.getTypeName(), CLASS, "processInput1897");
		switch (message_type)
		{
		case Message.GIOPRequest:  case Message.GIOPLocateRequest:
			currentConnection = true;
			if(orb.useWorkQueue()) {
				WorkUnitImpl workUnit = 
					new WorkUnitImpl(server.getRequestHandler(),this, ireader);
				orb.getThreadPool().startWorkerThread(workUnit);
			} else {
				requestBegins();
				try {doWork(server.getRequestHandler(), ireader);}
				finally {requestEnds(); }
			}
			break;
		case Message.GIOPLocateReply: case Message.GIOPReply:
		{
			OutCallDesc oc = (OutCallDesc) out_calls.get(reqID);
			// First try to wake up the thread blocked in 'send()'
			if(null != oc && false == oc.isResponseSet()){
				oc.setResponse( ireader );
				break;
			} else {
				LinkedList fragsList = (LinkedList) (fragments.get(reqID));
			if (fragsList != null) {
				synchronized (fragsList) {
					if (message_type == Message.GIOPReply) {
						ReplyMessage rmsg = (ReplyMessage) msg;
						switch (rmsg.getReplyStatus()) {
						case 0: // NO_EXCEPTION
							break;
						// A user-exception reply puts its exception id string at the head of the
						// list; getNextFragment turns a String into UNKNOWN carrying that text.
						case 1: // USER_EXCEPTION
							// Assume that the exceptionID will be read from the
							// streams.
							fragsList.addFirst(rmsg.getExceptionId());
							break;
						case 2: // SYSTEM_EXCEPTION
						
							// The system exception is queued first, so the thread waiting for
							// fragments throws it next.
							fragsList.addFirst(rmsg.getSystemException());
							break;
						default:
							break;
						}
					} else {
						LocateReplyMessage lrmsg = (LocateReplyMessage) msg;
						if (lrmsg.getLocateReplyStatus() == 4) { // LOC_SYSTEM_EXCEPTION
							fragsList.addFirst(lrmsg.getSystemException());
						}
					}
					// Wakes one thread waiting on this list in getNextFragment.
					fragsList.notify();
				}
			}
			break;
			}
		}
		// The cancel marker goes ahead of everything queued, so the request's reader stops before
		// any remaining fragments.
		case Message.GIOPCancelRequest:
			LinkedList fragsList = (LinkedList) (fragments.get(reqID));
			if (fragsList != null) {
				synchronized (fragsList) {
	                fragsList.addFirst(CANCEL_REQUEST);
	                fragsList.notify();
				}
			}
			break;
		// Fragments are appended in arrival order. After the last one (no more to follow),
		// END_FRAG is appended and the list is removed from the table; the reader still holds the
		// list. Fragments whose id has no list are dropped.
		case Message.GIOPFragment:
			fragsList = (LinkedList) (fragments.get(reqID));
			if (fragsList != null) {
				synchronized (fragsList) {
                    fragsList.add(ireader);
                    if (!msg.isFragmentToFollow()) {
                        fragsList.add(END_FRAG);
                        fragments.remove(reqID);
                    }
					fragsList.notify();
				}
			} else {
				if(Trc.enabled()) {Trc.info(Trc.FINEST, "Ignoring orphaned fragment (reqId=", Trc.str(reqID), ")", CLASS, "processInput:2011");}
			}
			break;
		case Message.GIOPCloseConnection:
			purge_calls(Reason.CONN_REBIND);
			break;
		default:
			purge_calls(Reason.CONN_ABORT);
			break;
		}
		// On the channel path the call link is returned at once, unless a request will use it for
		// its reply.
		if (useCFW && !currentConnection) {
			// Destroy the CallLink (and return it to the free pool) if this
			// will not be reused as the current connection.
			callLink.destroy(null);
		}
		if(Trc.enabled()){Trc.complete(Trc.FINEST, CLASS, "processInput2028");}
	}

	/**
	 * Registers a fresh fragment list for a message that announces more fragments, before
	 * processInput queues anything for it. Fragment messages never start a list, and replies get
	 * one only if a caller is still waiting; all other types get one. A list already registered
	 * under the same id is replaced. The list is also attached to the reader when the reader is an
	 * IIOPInputStream.
	 */
	public void handleFirstFragment(IIOPReader ireader) {

		Message msg = (Message)ireader.getMessage();
		Integer reqID = msg.getRequestId();

		// Register a fragment list for a message that has fragments to follow
		if (msg.isFragmentToFollow()) {

			switch (msg.getType()) {
			case Message.GIOPLocateReply:
			case Message.GIOPReply:
			{
				OutCallDesc oc = (OutCallDesc) out_calls.get(reqID);
				// Only a reply still awaited by a caller gets a list
				if(null != oc && false == oc.isResponseSet())
					break;
				else 
					return;
			}
			case Message.GIOPFragment:
				return;
			default:
				break;
			}

			LinkedList fragsList = new LinkedList();
			fragments.put(reqID, fragsList);
			
			if(ireader instanceof IIOPInputStream)
				((IIOPInputStream)ireader).setFragmentsList(fragsList);
				
			if(Trc.enabled()) {
				if(Trc.enabled())
					Trc.info(Trc.FINEST, "request Id =" + reqID.toString(), CLASS, "handleFirstFragment:1828");
			}
		}
	}
	/**
	 * Public entry point that purges with the FAILING reason, which is handled like CONN_ABORT.
	 */
	public void purge_calls() {
		purge_calls(Reason.FAILING);
	}
	/**
	 * Fails what is waiting on this connection and closes it, under this object's lock so
	 * concurrent purges run one at a time. If the state is already ABORT, CLOSE_RECVD or CLOSED,
	 * it only makes sure the state is CLOSED. Otherwise CONN_REBIND sets CLOSE_RECVD with
	 * COMPLETED_NO, and any other reason sets ABORT with COMPLETED_MAYBE and a minor code that
	 * depends on writeTimeoutOccured.
	 */
	private synchronized void purge_calls(Reason reason) {
		if (Trc.enabled()) {Trc.begin2(Trc.FINEST, reason, this.state, CLASS, "purge_calls:2089");}

		// Do nothing if terminus has been prematurely reached...
		if (this.state==State.ABORT || this.state==State.CLOSE_RECVD || this.state==State.CLOSED) {
			if (this.state!=State.CLOSED)
				setState(State.CLOSED);

			if (Trc.enabled()) {Trc.complete(Trc.FINEST, CLASS, "purge_calls:2106");}

			return;
		}

		CompletionStatus completionStatus;
		int minorCode;
		if (reason == Reason.CONN_REBIND) {
			setState(State.CLOSE_RECVD);
			completionStatus  = CompletionStatus.COMPLETED_NO;
			minorCode = 1229124357;
		} else {
			setState(State.ABORT);
			completionStatus = CompletionStatus.COMPLETED_MAYBE;	
			if (writeTimeoutOccured) {
				minorCode = 1229126405;
			} else {
				minorCode = 1229124358;
			}
		}

		// Create once, in anticipation of need.
		COMM_FAILURE com = new COMM_FAILURE(
				"purge_calls:2131 " + reason + ", " + this.state,
				minorCode, completionStatus);
		
		// On the raw stream path each waiting caller gets the same COMM_FAILURE instance. Each
		// incomplete fragment list gets it at its head, so a reader blocked in getNextFragment
		// throws it. out_calls is then cleared.
		if (!useCFW) {
			// Fail all outstanding calls.
			Enumeration awaitingCall = out_calls.elements();
			while (awaitingCall.hasMoreElements()) {
				try {
					OutCallDesc oc = (OutCallDesc)awaitingCall.nextElement();
					if (oc!=null) {
						oc.setResponse(com);
					}
				} catch (NoSuchElementException ex) {
					if (Trc.enabled()) {Trc.info(Trc.FINEST, ex.getMessage(), CLASS, "purge_calls:2150");}
				}
			}
			// Notify incomplete fragment streams
			Enumeration fragmentsList = fragments.elements();
			while (fragmentsList.hasMoreElements()) {
				LinkedList fl = (LinkedList) fragmentsList.nextElement();
				synchronized (fl) {
					Object o = null;
					if (!fl.isEmpty()) {
						o = fl.removeLast();
					}
					// A list whose tail is END_FRAG has fully arrived, so no error is queued for
					// it.
					if (o == END_FRAG) {
						// This fragment list has already fully arrived.
					} else {
						fl.addFirst(com);
						fl.notify();
					}
				}
			}
			// Cleared once every caller has its failure; send's finally block removes its own
			// entry as well.
			out_calls.clear();
		}

		// Copies the endpoint details before the transport removes the connection, so later
		// messages can still name the peer.
		if (transportConnection != null) {
			this.localPort = transportConnection.getLocalPort();
			this.remotePort = transportConnection.getRemotePort();
			this.remoteHost = transportConnection.getRemoteHost();
			this.localHost = transportConnection.getLocalHost();
			transportConnection.removeConnection();
		}

		// Final state. Threads in waitForStateChange wake, and checkEstablished then throws
		// TRANSIENT.
		setState(State.CLOSED);

		if (Trc.enabled()) {Trc.complete(Trc.FINEST, CLASS, "purge_calls:2199");}

		return;
	}

	/**
	 * Installs the streams and the transport and moves the connection to ESTABLISHED, releasing
	 * threads blocked in checkEstablished or isClosed.
	 */
	public void setStreams(InputStream x, OutputStream y, TransportConnection transportConnection){
		if (Trc.enabled()) {	Trc.info(Trc.FINEST,
				"setting streams into " + this + ", " + " transport conn params:"
				+ transportConnection.getConnectionParameterString(), CLASS, "setStreams2217");} 

		this.inputStream = x;
		this.outputStream = y;
		this.transportConnection = transportConnection;
		setState(State.ESTABLISHED);
	}
	
	/**
	 * Switches to the channel framework path; the context's reader and writer become the streams.
	 */
	public void setContext(TransportConnection tcx, GIOPConnectionContext ctx) {
		useCFW = true;
		giopConnCtx = ctx;
		inputContext = (MessageReader)giopConnCtx.getReadInterface();
		outputContext = (MessageWriter)giopConnCtx.getWriteInterface();
		setStreams(inputContext,outputContext,tcx);
	}
	
	/**
	 * Takes the partner version and code sets from the profile before establishing, so requests
	 * built afterwards see them.
	 */
	public void setContext(TransportConnection transportConnection,
						   GIOPConnectionContext ctx,
	                       GIOPConnectionProfile profile) {
		setPartnerVersion(
				PartnerVersionUtil.unpackMajor(profile.getPartnerVersion()),
		        PartnerVersionUtil.unpackMinor(profile.getPartnerVersion()),
		        profile.getPartnerExtended() );
		// CodeSet negotiation will be completed
		com.ibm.CORBA.iiop.CodeSetComponentInfo codeSetInfo = profile
		.getCodeSetComponentInfo();
		if (codeSetInfo != null) {
			setCodeSets(codeSetInfo);
		}
		setContext(transportConnection, ctx);
	}
	
	/**
	 * Copies code sets, partner version and stream format version from the context's connection
	 * info, then establishes the connection.
	 */
	public void setContext(CallLink callLink, TransportConnection tcx, 
			GIOPConnectionContext ctx)
	{
		this.callLink = callLink;
		// Copy the GIOPConnectionInfo values into the Connection state fields
		setGIOPConnectionInfo(ctx.getGIOPConnectionInfo());
		setContext(tcx,ctx);
	}
	
	private void setGIOPConnectionInfo(GIOPConnectionInfo ctxInfo)
	{
		setCodeSets(ctxInfo.getCharCodeSet(),ctxInfo.getWCharCodeSet());
		setPartnerVersion(ctxInfo.getPartnerMajor(),ctxInfo.getPartnerMinor(),ctxInfo.getPartnerExtended());
		setStreamFormatVersion(ctxInfo.getStreamFormatVersion());
	}
	
	/**
	 * Method getCodeSetComponentInfo
	 *
	 * @return the ORB's CodeSetComponentInfo.
	 *
	 */
	public com.ibm.CORBA.iiop.CodeSetComponentInfo getCodeSetComponentInfo() {
		return orb.getCodeSetComponentInfo();
	}

	/**
	 * Marks the connection ABORT; checkEstablished then refuses further sends with TRANSIENT.
	 */
	public void abortConnection() {
		setState(State.ABORT);
	}

	/**
	 * Write the request buffer, and return a buffer for the reply. If the
	 * connection is still opening, the method waits until it is established.
	 */
	public IIOPReader invoke(IIOPOutputStream b) throws SystemException {
			return send(b, false);
	}

	/**
	 * 
	 * @param request_message
	 * @throws IOException
	 */
	private void write(IIOPOutputStream request_message,
			boolean awaiting_response) throws IOException {
		// Tells the transport whether a reply will follow. On the raw path the whole message is
		// written and flushed to the output stream; on the channel path it goes through the call
		// link and the context.
		if (transportConnection != null) {
			transportConnection.preWrite(awaiting_response);
		}
		if (useCFW) {
			request_message.writeTo(callLink,giopConnCtx);
		} else {
			request_message.writeTo(outputStream);
			outputStream.flush();
		}
	}

	/**
	 * Process a request buffer, returning a reply buffer.
	 * 
	 * @param oneway true if no reply is expected; null is then returned.
	 */
	public IIOPReader send(IIOPOutputStream request_message,
			boolean oneway) throws SystemException {

		
		// Writes a message and, unless oneway is set, blocks for its reply. The call is registered
		// in out_calls before writing, so a reply cannot arrive unmatched; a Fragment message
		// reuses its request's existing descriptor. The entry is removed in the finally block on
		// every path.
		newConnection = false;

		Message msg = (Message)request_message.getMessage();

		int reqId = msg.getRequestId();
		Integer req_id = (Integer) reqId;
		int message_type = msg.getType();

		IIOPReader creader = null;
		if(Trc.enabled()) { Trc.begin1(Trc.FINEST, "reqID=" + reqId + " type=" + msg.getTypeName(),CLASS, "send:2358");}

		OutCallDesc oc = null;
		
		if( message_type == Message.GIOPFragment)
			oc =  (OutCallDesc) out_calls.get(req_id);
		else{
			oc = new OutCallDesc();			
			out_calls.put(req_id, oc);	
		}	

		try {
			try {
				checkEstablished();

				write(request_message, !oneway);
				request_message.lastFragSent();
			} catch (Exception e) {
				// Make sure the error is handled by the correct catch block
				if (e instanceof IIOPOutputStream.SocketWriteTimeOutException) {
					// A write timeout becomes NO_RESPONSE with COMPLETED_NO and keeps the
					// connection. Socket or TRANSIENT errors after an earlier write timeout become
					// COMM_FAILURE with the write-timeout minor code. Any other error fails the
					// connection and throws COMM_FAILURE.
					SystemException se = new NO_RESPONSE(e.getMessage(), 
							1229126405, CompletionStatus.COMPLETED_NO);
					se.initCause(e.getCause());
					throw se;
				} else if ((e instanceof SocketException || e instanceof TRANSIENT) && writeTimeoutOccured) {
					SystemException se = new COMM_FAILURE("Error sending to remote host = " 
							+ getRemoteHost() + " port = " + getRemotePort()
							,1229126405, CompletionStatus.COMPLETED_NO);
					se.initCause(e);
					throw se;
				} else {
					// FAILING is not one of purge_calls' terminal states, so the purge goes ahead
					// and fails every other waiter too.
					setState(State.FAILING);
					purge_calls(Reason.CONN_ABORT);
					SystemException se = new COMM_FAILURE(e.toString(),
							1229124368, CompletionStatus.COMPLETED_NO);
					se.initCause(e);
					throw se;
				}	
			}

			// When threads share a connection, this thread's use ends once its message is written.
			// The last user frees the connection and puts it on freeList. If another thread took
			// it between the checks, it is taken off the list again, so a busy connection is not
			// left listed.
			if (connectionMultiplicity > 1) {
				if (usage.decrementAndGet() == 0) {
					taken.set(false);
					if (usage.get() == 0) {
						freeList.add(this);
						if (usage.get() != 0) {
							freeList.remove(this);
						}
					}
				}
			}

			// One-way: there is nothing to wait for, and the finally block still removes the call.
			if (oneway) {
				if(Trc.enabled()) { Trc.complete(Trc.FINEST, "reqID=" + reqId + ":one-way", CLASS, "send:2418");}
                return null;
			}

			// Tells the transport that a reply is now awaited.
			if(transportConnection != null)
				transportConnection.preReply();
			creader = getCallStream(oc, msg, reqId);
		} finally {
			// remove the pending call from the table
			out_calls.remove(req_id);
		}

		// A reply with fragments to follow has its message read here.
		if(false == useCFW){
			// On the raw path, a first reply part with more fragments to follow has the rest of
			// its header read from the stream, and that first fragment is traced.
			Message readerMsg = (Message)creader.getMessage();
			if(readerMsg.isFragmentToFollow()){
				readerMsg.read((EncoderInputStream)creader);
				if(creader.isFirstFragment())
					creader.logCommTrace();
			}
		}
		
		if(Trc.enabled()) { Trc.complete(Trc.FINEST, "reqID=" + reqId + " type=" + msg.getTypeName(), CLASS, "send:2449");}
		return creader;

	}

	/**
	 * Waits on the call descriptor for its response. The deadline is fixed on entry: a 5000 ms
	 * timeout started at time T ends at T+5000, and after waking 3000 ms in, the next wait is 2000
	 * ms. When the deadline passes, a timed-out NO_RESPONSE is recorded on the call. A timeout of
	 * 0 disables the deadline.
	 */
	private IIOPReader getCallStream(OutCallDesc oc, Message msg, int reqId) {
		// Locate requests use the locate timeout, all others the request timeout.
		int outgoing_request_timeout = msg instanceof LocateRequestMessage ? 
				       				   locateTimeout : 
				       				   requestTimeout;
		
		final boolean FiniteReplyTimeout = (0 != outgoing_request_timeout);
		final long deadline = FiniteReplyTimeout ? 
				                System.currentTimeMillis() + outgoing_request_timeout : 0;
		Object response;
		long waitingTime = outgoing_request_timeout;
		while ((response = oc.getResponse()) == null) {
			try {
				oc.waitForResponse(waitingTime);
			} catch (InterruptedException e) {
			// A user interrupt ends the wait with NO_RESPONSE only if the ORB allows it; otherwise
			// it is logged and the wait resumes.
			if (allowUserInterrupt) {
				oc.setResponse(new NO_RESPONSE("Request " + reqId + " interrupted by user",
						1229126403, CompletionStatus.COMPLETED_MAYBE));
				continue;
			} else {
				if(Trc.enabled()) {Trc.warn(e, CLASS, "getCallStream:2487");}
				}
			}
			if (FiniteReplyTimeout) {
				waitingTime = deadline - System.currentTimeMillis();
				if (waitingTime <= 0) {
					oc.setResponse(new NO_RESPONSE("Request " + reqId + " timed out",
							1229126401, CompletionStatus.COMPLETED_MAYBE));
				}
			}
		}

		/*
		 * If we received a SystemException.. time to throw it !
		 */

		if (response instanceof SystemException) {
			// A SystemException response, for example from purge_calls or a timeout, is thrown to
			// the caller. On the channel path the request is first finished on the context.
			if (useCFW) {
				giopConnCtx.finishRequest(reqId);
			}
			Trc.ffdc((SystemException) response, CLASS, "getCallStream:2511");
			throw (SystemException) response;
		}
		
		return ((IIOPReader) response);
	}

	/**
	 * Writes one part of a possibly fragmented request without waiting for a reply, with the table
	 * updates under this object's lock. The first part of a request or locate request registers an
	 * OutCallDesc and attaches it to the stream. Later parts take the descriptor back from the
	 * stream and stop with its exception if the call has already failed, for example after a
	 * purge.
	 */
	public void sendFragment(IIOPOutputStream request_message, int reqId,
			int Msgtype, boolean fragmented_stream) throws Exception {
		Integer req_id = (Integer) reqId;
		OutCallDesc oc = null;

		newConnection = false;

		try {
			checkEstablished();

			synchronized (this) {
				switch (Msgtype) {
				case Message.GIOPRequest:
				case Message.GIOPLocateRequest:
					if (fragmented_stream) {
						oc = request_message.getCall();
					} else {
						oc = new OutCallDesc();
						out_calls.put(req_id, oc);
						request_message.setCall(oc);
					}
					SystemException se = oc.getResponseException();
					if (se != null) {
						Trc.ffdc(se, CLASS, "sendFragment:2254");
						throw se;
					}
					break;
				// Falls through to default: a cancel only drops the call, and nothing is
				// registered for it.
				case Message.GIOPCancelRequest:
					out_calls.remove(req_id);
				default:
				}
			}

			write(request_message, false);

		} catch (Exception e) {
			// Any failure drops the call before the exception is mapped. A write timeout becomes
			// NO_RESPONSE, socket or TRANSIENT errors become COMM_FAILURE with a minor code chosen
			// by writeTimeoutOccured, and anything else is rethrown unchanged.
			Trc.warn(e, CLASS, "sendFragment:2570");
			out_calls.remove(req_id);
			
			if (e instanceof IIOPOutputStream.SocketWriteTimeOutException) {
				SystemException se = new NO_RESPONSE(e.getMessage(), 
						1229126405, CompletionStatus.COMPLETED_NO);
				se.initCause(e.getCause());
				throw se;
			} else if (e instanceof SocketException || e instanceof TRANSIENT) {
				if (writeTimeoutOccured) {
					SystemException se = new COMM_FAILURE("Error sending fragment to remote host = " 
							+ getRemoteHost() + " port = " + getRemotePort(),
							1229126405, CompletionStatus.COMPLETED_NO);
					se.initCause(e);
					throw se;
				} else {
					SystemException se = new COMM_FAILURE("Error sending fragment to remote host = " 
							+ getRemoteHost() + " port = " + getRemotePort(),
							1229124368, CompletionStatus.COMPLETED_NO);
					se.initCause(e);
					throw se;
				}
			}
		    throw e;
		}
		return ;
	}

	/**
	 * Send the marshaled reply.
	 */
	public void sendReply(IIOPOutputStream response) {
		// Writes a reply and does not throw exceptions: failures, including a connection that is
		// not established, are logged and the reply is dropped. Write-timeout failures are first
		// wrapped in COMM_FAILURE with COMPLETED_YES, so the log records that the request had
		// already run.
		if(Trc.enabled()) {Trc.begin(Trc.FINEST, CLASS, "sendReply:2618");}

		try {
			checkEstablished();

			try {
				write(response, false);
			} catch (Exception e) {
				Trc.ffdc(e, CLASS, "sendReply2624");
				// Make sure the error is handled by the correct catch block
				if (e instanceof IIOPOutputStream.SocketWriteTimeOutException || writeTimeoutOccured) {
					SystemException se = new COMM_FAILURE("Error sending reply to remote host = " 
							+ getRemoteHost() + " port = " + getRemotePort(),
							1229126405, CompletionStatus.COMPLETED_YES);
					se.initCause(e);
					throw se;
				} else { 
					throw e;
				}	
			}

			// need to set the postInitialReplyContexts flag to true
			if (response instanceof ServerResponseImpl
					&& PartnerVersionUtil.requestContextsAreCached(partnerMajor, partnerMinor,
							partnerExtended)
					&& ((ServerResponseImpl) response).replyHasInitialContexts()) {
				// The initial reply contexts stop being resent only after a reply that carried
				// them was written successfully to a partner that caches them;
				// getServiceContextReplyList then returns null.
				setPostInitialReplyContexts();
				}
			
		} catch (Exception e) {
			Trc.warn(e, CLASS, "sendReply:2650");
			return;
		}
		if(Trc.enabled()){Trc.complete(Trc.FINEST, CLASS, "sendReply:2654");}
	}

	/**
	 * This method is responsible for reassembling fragments of a message and
	 * blocking untill a fragment is available.
	 */
	public IIOPInputStream getNextFragment(int requestId, LinkedList fragList) {
		// Blocks until the list for requestId has an element, then removes the head. Markers and
		// errors placed by processInput and purge_calls are turned into exceptions, and each such
		// outcome also removes the list from the fragments table.
		long waitingTime;

		// The deadline is fixed on entry. With fragTimeout 0 it goes unused, and wait(0) waits
		// without limit.
		final long deadline = System.currentTimeMillis() + fragTimeout;
		Integer reqId = (Integer) requestId;

		if (null == fragList) {
			throw new MARSHAL("Request " + requestId + ":read beyond end of data. No fragments available.",
					1229125825,
					CompletionStatus.COMPLETED_MAYBE);
		}
		// Allow the client thread to be interrupted while waiting for
		// fragments.
		if (Thread.interrupted() && allowUserInterrupt) {
			// Thread.interrupted() has already cleared the thread's flag before allowUserInterrupt
			// is checked. When interrupts are allowed, a pending one aborts before any wait.
			fragments.remove(reqId);
			throw new NO_RESPONSE("Request " + requestId + " interrupted by user",
					1229126403, CompletionStatus.COMPLETED_MAYBE);
		}
		
        IIOPInputStream fragment;
		synchronized (fragList) {
			waitingTime = fragTimeout;
			// The loop absorbs spurious wakeups and rechecks the deadline after each wait; with
			// fragTimeout 1000 and 400 ms elapsed, it waits 600 ms more.
			while (fragList.isEmpty()) {
				try {
					fragList.wait(waitingTime);
				} catch (InterruptedException ioe) {
					// The user interrupted the waiting thread (for fragments).
					if (allowUserInterrupt) {
						fragments.remove(reqId);
						throw new NO_RESPONSE("Request " + requestId + " interrupted by user",
								1229126403, CompletionStatus.COMPLETED_MAYBE);
					} else {
						if(Trc.enabled()) {Trc.warn(ioe, CLASS, "getNextFragment:2341");}
					}
				}
				if (finiteFragTimeout) {
					waitingTime = deadline - System.currentTimeMillis();
					if (waitingTime <= 0) {
						fragments.remove(reqId);
					throw new NO_RESPONSE("Request " + requestId + ":fragment timed out",
							1229126402, CompletionStatus.COMPLETED_MAYBE);
					}
				}
			}
			Object o = fragList.removeFirst(); // Do first to ensure correct
												// removal
			if (o == CANCEL_REQUEST) {
				fragments.remove(reqId);
				throw new CancelRequestException();
			} else if (o instanceof SystemException) {
				fragments.remove(reqId);
				throw (SystemException) o;
			} else if (o instanceof String) {
				// A String is the exception id of a user-exception reply, queued by processInput.
				fragments.remove(reqId);
				throw new UNKNOWN((String)o, 
						1229127326, CompletionStatus.COMPLETED_MAYBE);
			} else if (o == END_FRAG) {
				// END_FRAG at the head means the reader asked for more data after the last
				// fragment.
				fragments.remove(reqId);
				throw new MARSHAL("Request " + requestId + ":read beyond end of data. No fragments available.",
						1229125825,
						CompletionStatus.COMPLETED_NO);
			} else {
				fragment = (IIOPInputStream) o;
			}
		}        
		return fragment;
	}

	/*
	 * The following methods are no longer in use and always throw INTERNAL.
	 */	
	
	public String  getImplementation(String s) { 
	
		// These code base query methods stay for the interface; each one records and then throws
		// INTERNAL with COMPLETED_MAYBE.
		INTERNAL in = new INTERNAL(CLASS+"."+"getImplementation"+" no longer in use" ,
				    1229125056, CompletionStatus.COMPLETED_MAYBE);
		Trc.ffdc(in, CLASS, "getImplementation2761");
		throw in;
	}
  
	public FullValueDescription getFVD(String s) {

		INTERNAL in = new INTERNAL(CLASS+"."+"getFVD"+" no longer in use" ,
			    1229125057, CompletionStatus.COMPLETED_MAYBE);
		Trc.ffdc(in, CLASS, "getFVD2772");
		throw in;
	}

	public String[] getBases(String s) {

		INTERNAL in = new INTERNAL(CLASS+"."+"getBases"+" no longer in use" ,
			    1229125058, CompletionStatus.COMPLETED_MAYBE);
		Trc.ffdc(in, CLASS, "getBases2782");
		throw in;
	}

	/**
	 * Sends a header-only CloseConnection (type 5) in the GIOP version of the first message
	 * received, or 1.0 if none has arrived. IOExceptions are logged and ignored; other exceptions
	 * propagate to cleanUp.
	 */
	private void sendCloseConnection() {
		Message msg = new Message(GIOPMajor, GIOPMinor);
		msg.setType(5); // CloseConnection
		IIOPOutputStream sm = (IIOPOutputStream) orb.newOutputStream(this,
				GIOPMajor, GIOPMinor);

		if (useCFW == false) {
			msg.write(sm);
		}
		sm.setMessage(msg);
		try {
			write(sm, NO_RESPONSE_EXPECTED);
		} catch (IOException e) {
			Trc.ffdc(e, CLASS, "sendCloseConnection2807");
			// ignore
		}
	}

	/**
	 * On the channel path the context decides. Otherwise the connection is busy while it reads a
	 * message, runs requests or awaits replies, and also before its first use.
	 */
	public boolean isBusy() {

		if (useCFW) {
			return ((GIOPConnection)giopConnCtx).isBusy();
		}
		else {
			if (isProcessingInput() || requestCount>0 || out_calls.size()>0 || newConnection == true)
				return true;
			else
				return false;
		}
	}

	/**
	 * Closes an idle connection and throws if a message is being read, requests are running or
	 * replies are awaited. Unlike isBusy, it does not refuse a never-used connection. A server
	 * first sends CloseConnection and marks CLOSE_SENT. Both sides then purge with CONN_REBIND,
	 * which from CLOSE_SENT still fails leftover calls with COMPLETED_NO and ends in CLOSED.
	 */
	public synchronized void cleanUp() throws Exception {
		if(Trc.enabled()) {Trc.info(Trc.FINEST, "cleaning up " + this, CLASS, "cleanUp2852");}
		// Might be busy, if just becomming free. Do not cleanup at that point.
		if (isProcessingInput() || requestCount > 0 || out_calls.size() > 0) {
			throw new Exception("Connection is busy");
		}

		try {
			if (isServer) {
				sendCloseConnection();
				setState(State.CLOSE_SENT);
			}
		} catch (Exception e) {
			Trc.ffdc(e, CLASS, "cleanUp2866");
		} finally {
			// both client and server side..need to realease the threads from
			// the purged calls..this would also close the connection
			purge_calls(Reason.CONN_REBIND);
		}
		// Unbinds this connection from the code base profile that getCodeBaseRef bound it to, so
		// that IOR no longer refers to a closed connection.
		if (codeBaseServerIOR!=null && codeBaseServerIOR.getProfile() instanceof com.ibm.rmi.Profile) {
			((com.ibm.rmi.Profile)codeBaseServerIOR.getProfile() ).setConnection(null);
		}
		codeBaseServerIOR = null;
		requestContexts = null;
		replyContexts = null;
		connectionContexts = null;
	}

	/**
	 * Paired with requestEnds around each inline request, so isBusy and cleanUp see it running. It
	 * also reports to the PMI plugin when one is present.
	 */
	public synchronized void requestBegins() {
		if(Trc.enabled()){ Trc.info(Trc.FINEST, CLASS, "requestBegins:2897");}

		if (pmiServer != null)
			pmiServer.newRequest();

		requestCount ++;
	}

	public synchronized void requestEnds() {
		if (Trc.enabled()) {Trc.info(Trc.FINEST, CLASS, "requestEnds:2914");}

		if (pmiServer != null)
			pmiServer.requestCompleted();

		requestCount--;
	}

	/**
	 * Finishes a request whose processing doWork deferred. It runs doRequestWork for it again,
	 * then does the cleanup that doWork skipped.
	 */
	public void doDelayedRequestWork (RequestHandler requestHandler, IIOPReader ireader)
	{
		if (Trc.enabled()) {Trc.begin1(Trc.FINEST, this, CLASS, "doDelayedWork:2929");}
		IIOPOutputStream stream = null;
		Message msg = (Message)ireader.getMessage();
		stream = doRequestWork(requestHandler, (ServerRequestReader)ireader, (RequestMessage)msg);
		requestCleanUp(ireader, stream);
		
		if (Trc.enabled()) {Trc.complete(Trc.FINEST, CLASS, "doDelayedWork:2936");}
	}
	
	/**
	 * Waits out OPENING, then reports any state other than ESTABLISHED as closed.
	 */
	public boolean isClosed()
	{
		waitForStateChange(State.OPENING);
		if (state != State.ESTABLISHED)
			return true;
		else
			return false;
	}
	
	/**
	 * Serves one incoming request or locate request on the current thread. On the raw path the
	 * rest of a fragmented message's header is read first, and a cancel arriving meanwhile ends
	 * the work. Two-way requests on a closed connection are abandoned. The finally block cleans up
	 * unless the request was deferred, in which case doDelayedRequestWork does it later.
	 */
	public void doWork(RequestHandler requestHandler, IIOPReader ireader) {

		if (Trc.enabled()) {Trc.begin1(Trc.FINEST, this, CLASS, "doWork:2956");}

		Integer reqId = ireader.getMessage().getRequestId();
		IIOPOutputStream outputStream = null;
		
		Message msg = (Message)ireader.getMessage();
		try {
			if (!useCFW) {
				// Fragment messages and first parts with more to follow still have header fields
				// waiting in the stream. Reading them may block for fragments and can meet a
				// cancel.
				if (msg.getType() == Message.GIOPFragment || msg.isFragmentToFollow()) {
					try {
						msg.read((EncoderInputStream)ireader);
						if (ireader.isFirstFragment()) {
							ireader.logCommTrace();
						}
					} catch (CancelRequestException cancel) {
						if(Trc.enabled()) {Trc.complete(Trc.FINEST, "REQUEST CANCELLED for Request Id : " + reqId, CLASS, "doWork:2972");}
						return;
					}
				}
			}
			newConnection = false;

			if(Trc.enabled()) {Trc.info(Trc.FINE, "msgType=",Trc.str(msg.getType()), CLASS, "doWork:2989");}

			switch (msg.getType())
			{
			case Message.GIOPRequest:
				ServerRequestReader serverReader = (ServerRequestReader)ireader;
				// One-way requests still run on a closed connection, since they need no reply.
				if (isClosed() && !serverReader.isOneWay()){
					if(Trc.enabled())
						Trc.complete(Trc.FINEST,"Abandon respondTo for Request Id : " + reqId +
								" - connection is closed", CLASS, "doWork:2999");
					return;
				}
				serverReader.runInterceptors();
				// A request that needs a different addressing mode is answered with
				// NEEDS_ADDRESSING_MODE carrying this connection's disposition instead of being
				// dispatched.
				if (((RequestMessage)msg).needsReAddressing()) {
					outputStream = (IIOPOutputStream)
						(serverReader
								.createNeedsAddressingMode(addressingDisposition));
					sendReply(outputStream);
					return;
				}
				outputStream = doRequestWork(requestHandler, serverReader, 
						(RequestMessage) msg);
				if (serverReader.needsDelayedProcessing()) {
					return;
				} else {
					break;
				}
			case Message.GIOPCancelRequest:
				if(Trc.enabled()) {Trc.complete(Trc.FINEST, "Received GIOPCancelRequest", CLASS, "doWork:3041");}
				return;
			case Message.GIOPLocateRequest:
				// No reply is built for a closed connection; cleanup in finally still runs, with
				// no response stream.
				if (isClosed()){
					if(Trc.enabled()) {Trc.complete(Trc.FINEST,"Abandon respondTo for Request Id : " + reqId +
					" - connection is closed", CLASS, "doWork:3029");}
					break;
				}
				outputStream = doLocateRequestWork(requestHandler, ireader,
						(LocateRequestMessage) msg);
				return;
			default:
				if(Trc.enabled()) {Trc.complete(Trc.FINEST,"Unexpected Message type: ", Trc.str(msg.getType()), CLASS, "doWork:3050");}
				return;
				}
		} finally {
			if (!((ireader instanceof ServerRequestReader) &&
				((ServerRequestReader)ireader).needsDelayedProcessing())) {
				requestCleanUp(ireader, outputStream);
			}
		}
	}

	/**
	 * Releases per-request resources: the fragment list, the response stream's buffer, the channel
	 * call link, and the reader when the work queue is in use.
	 */
	private void requestCleanUp(IIOPReader ireader, IIOPOutputStream responseStream) {
		Integer reqId = ireader.getMessage().getRequestId();
		if (fragments.containsKey(reqId)) {
			if(Trc.enabled()) {Trc.info(Trc.FINEST,"Cleaning up fragments for request ID: ", Trc.str(reqId), CLASS, "requestCleanUp:3071");}
			fragments.remove(reqId);
		}
		if (responseStream != null) {
			responseStream.releaseBuffer();
			responseStream.close();
		}
		if (useCFW) {
			callLink.destroy(null);
		}
		if(orb.useWorkQueue()) {
			try {
				ireader.close();
			} catch (IOException x) {
				if(Trc.enabled()) {Trc.info(Trc.FINEST, x, CLASS, "requestCleanUp:3091");}
			}
		}
	}
	
	/**
	 * Dispatches a request and sends its reply. If the LSD plugin knows a direct IOR for the
	 * object key and client address, a LOCATION_FORWARD to it is sent instead. One-way and
	 * deferred requests return without a reply, and a cancel produces a dummy exception response
	 * that is not sent. Handler exceptions become system-exception replies, and unknown throwables
	 * become UNKNOWN. ThreadDeath purges the connection and is rethrown. The response stream is
	 * returned for cleanup.
	 */
	private IIOPOutputStream doRequestWork(
            RequestHandler requestHandler,
            final ServerRequestReader serverRequest,
            RequestMessage msg)
	{
		IIOPOutputStream response = null;
		try {
			if (!serverRequest.hasException() && lsdPlugin != null)
			{
				IOR ior;
				
				// LSDPlugin_02 takes the object key object; other plugins take its bytes.
				if (lsdPlugin instanceof LSDPlugin_02)
				{
					ior = ((LSDPlugin_02)this.lsdPlugin).getDirectIOR(msg.getObjectKeyObject(),
							transportConnection.getRemoteHost(),
							transportConnection.getRemotePort());
				}
				else
				{
					ior = lsdPlugin.getDirectIOR(msg.getObjectKeyObject().getBytes(),
							transportConnection.getRemoteHost(),
							transportConnection.getRemotePort());
				}
				
				if (ior != null)
				{
					final IOR finalIOR = ior;
					// reply status 3: LOCATION_FORWARD
					ReplyMessage reply = new ReplyMessage(null,msg.getRequestId(),3,msg.getGIOPMajor(),msg.getGIOPMinor());
					response = (IIOPOutputStream)AccessController.doPrivileged(new PrivilegedAction() {
						public Object run() {
							return new ServerResponseImpl(serverRequest,reply,finalIOR,true);
						}
					});
					sendReply(response);
					return response;
				}
			}
			if(Trc.enabled()) {Trc.info(Trc.FINE, "Dispatching request to request handler"," - i.e. the ORB", CLASS, "doRequestWork:3147");}

			try {
				response = (IIOPOutputStream)requestHandler.process(serverRequest);
				if(Trc.enabled()) {Trc.info(Trc.FINEST, "Request handler returned ", response, CLASS, "doRequestWork:3152");}
			} catch (Throwable th) {
				Trc.warn("Request handler threw ",th, CLASS, "doRequestWork:3155");
				// Rethrown to the handlers below after logging, so a SystemException still gets a
				// proper exception reply.
				throw th;
			}

			// One-way requests get no reply; the handler's stream is still returned for cleanup.
			if (serverRequest.isOneWay()) {
				if(Trc.enabled()) {Trc.complete(Trc.FINEST, "Request is one-way", CLASS, "doRequestWork:3162");}
				return response;
			} else if (serverRequest.needsDelayedProcessing()) {
				if(Trc.enabled()) {Trc.complete(Trc.FINEST, "This request has been delayed until task completion", CLASS, "doRequestWork:3167");}
				return response;
			}
		} catch (CancelRequestException cancel) {
			// The cancelled request gets a dummy TRANSIENT response, which this method does not
			// send.
			serverRequest.createDummyExceptionResponse(new TRANSIENT("Request Cancelled",
					1330446339, CompletionStatus.COMPLETED_NO));
			if(Trc.enabled()) {Trc.complete(Trc.FINEST,"REQUEST CANCELLED", CLASS, "doRequestWork:3179");}
			return response;
			} catch (SystemException sysEx) {
				Trc.warn(sysEx, CLASS, "doRequestWork:3184");
				// If even the exception reply cannot be built, the method returns without sending
				// anything.
				try {
        		    response = (IIOPOutputStream)serverRequest.createSystemExceptionResponse(sysEx);
        		} catch (Exception ex) {
        			Trc.warn(sysEx, CLASS, "doRequestWork:3189");
        			return response;
        	    }
        	} catch (ThreadDeath td) {
				if(Trc.enabled()) {Trc.warn(td.toString(), td, CLASS, "doRequestWork3199");}

				try {
					// Fails the connection's waiters before the thread dies. Any problem during
					// the purge is ignored, so the ThreadDeath still propagates.
					purge_calls(Reason.CONN_ABORT);
				} catch (Throwable ignored) {
                    //This exists only for safety. The purge is supposed to 
					//handle any problems/error issues gracefully.
				}
				throw td;
			} catch (Throwable th) {
				Trc.warn("Caught an unknown Throwable, ", "marshal SystemException to client", th, CLASS, "doRequestWork:3213");
				SystemException sysEx = new UNKNOWN(
						th.toString(), 
						1229127299, CompletionStatus.COMPLETED_NO);
				sysEx.initCause(th);
				try {
					response = (IIOPOutputStream)serverRequest.createSystemExceptionResponse(sysEx);
				} catch (Exception ex) {
					Trc.warn(th, CLASS, "doRequestWork:3226");
					return response;
				}
        	}

		//sending the reply here
		sendReply(response);
		return response;
		
		
	}

	/**
	 * Answers a LocateRequest. A needs-addressing-mode reply is chosen first. Otherwise the LSD
	 * plugin, then the handler, may name a forward IOR (OBJECT_FORWARD); if neither does, the
	 * reply is OBJECT_HERE. A failure becomes LOC_SYSTEM_EXCEPTION for a SystemException on GIOP
	 * 1.2 or later, and UNKNOWN_OBJECT otherwise. The body, written in mode 1, holds the
	 * exception, the disposition or the forward IOR.
	 */
	private IIOPOutputStream doLocateRequestWork(
            RequestHandler requestHandler,
            IIOPReader request,
            LocateRequestMessage msg)
	{
		LocateReplyMessage reply=null;
		IOR loc = null;
		SystemException sysEx = null;
		int reqId = msg.getRequestId();

		if (msg.needsReAddressing()) {
			reply = new LocateReplyMessage(reqId,5, // LOC_NEEDS_ADDRESSING_MODE
					msg.getGIOPMajor(),msg.getGIOPMinor());
		} else {
			try {	
				if (lsdPlugin != null)
				{
					if (lsdPlugin instanceof LSDPlugin_02)
					{
						loc = ((LSDPlugin_02)this.lsdPlugin).getDirectIOR(msg.getObjectKeyObject(),
																	 transportConnection.getRemoteHost(),
																	 transportConnection.getRemotePort());
					}
					else
					{
						loc = lsdPlugin.getDirectIOR(msg.getObjectKeyObject().getBytes(),
								 transportConnection.getRemoteHost(),
								 transportConnection.getRemotePort());
					}
				}
				
				if (loc == null)
				loc = requestHandler.locate(msg.getObjectKeyObject());
				
				if (loc == null) {
					reply = new LocateReplyMessage(reqId,1, msg.getGIOPMajor(),msg.getGIOPMinor()); // OBJECT_HERE
				} else {
					reply = new LocateReplyMessage(reqId,2, msg.getGIOPMajor(),msg.getGIOPMinor()); // OBJECT_FORWARD
				}
			} catch (Exception e) {
				Trc.ffdc(e, CLASS, "doLocateRequestWork3297");
				if ((e instanceof SystemException) && (!msg.preGIOP12())) {
					sysEx = (SystemException)e;
					reply = new LocateReplyMessage(reqId,4,msg.getGIOPMajor(),msg.getGIOPMinor() ); // LOC_SYSTEM_EXCEPTION
				} else {
					reply = new LocateReplyMessage(reqId,0, msg.getGIOPMajor(),msg.getGIOPMinor()); // UNKNOWN_OBJECT
				}
			}
		}

		//sending the reply here
		final LocateReplyMessage locmsg = reply;
		final LocateRequestMessage lmsg = msg;
		final IIOPReader req = request;
		IIOPOutputStream response = (IIOPOutputStream) AccessController.doPrivileged(new PrivilegedAction(){
			public Object run(){
				return new IIOPOutputStream(req.getConnection().getORB(), 
		req.getConnection(),lmsg.getGIOPMajor(),lmsg.getGIOPMinor());
			}});

		if(useCFW==false) {
			locmsg.write(response);
		}
		response.setMessage(locmsg);
		// The stream's mode is saved before the body is written and restored afterwards.
		byte org = response.getMode();
		response.setMode((byte)1);
		if (sysEx != null) {
			Utility.writeSystemException(sysEx, response);
		} else if (lmsg.needsReAddressing()) {
			response.write_short(addressingDisposition);
		} else {
			if (loc != null)
				loc.write(response);
		}
		response.setMode(org);

		sendReply(response);
		return response;
	}

	/**
	 * Reads one message and routes it. A read IOException purges the connection and nothing is
	 * processed; EOF counts as a normal close and is not recorded as a failure. Other Errors and
	 * Exceptions purge the connection and are rethrown, but ThreadDeath is rethrown without a
	 * purge.
	 */
	public void doReaderWorkOnce() throws Exception{
		try {
			IIOPInputStream stream = null;
			try {	
				stream = createInputStream();
			} catch (IOException e) {
				if (!(e instanceof EOFException)) {
					if(Trc.enabled()) {Trc.ffdc(e, CLASS, "doReaderWorkOnce3376");}
				}
				purge_calls(Reason.CONN_ABORT);
			}
			if(stream != null)
				processInput(stream);
			}	catch (ThreadDeath td) {
				throw td;
			} catch (Error e) {
				if(Trc.enabled()) {Trc.warn(e.toString(), e, CLASS, "doReaderWorkOnce3389");}
				try {
					purge_calls(Reason.CONN_ABORT);
				} catch (Throwable ignored) {
					//This exists only for safety. The purge is supposed to 
					//handle any problems/error issues gracefully.
				}
				// RE-throw after allowing the current condition to be handled
				throw e;
			} catch (Exception e) {
				Trc.ffdc(e, CLASS, "doReaderWorkOnce3402");
				try {
					purge_calls(Reason.CONN_ABORT);
				} catch (Throwable ignored) {
					//This exists only for safety. The purge is supposed to 
					//handle any problems/error issues gracefully.
				}
				// RE-throw after allowing the current condition to be handled
				throw e;    	
			}
	}


	/**
	 * Identity, timestamp, role, state and transport, used in traces such as the one in
	 * setStreams.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(this.getClass().getName());
		sb.append('@');
		sb.append(Integer.toHexString(hashCode()));
		sb.append(": timeStamp=").append(timeStamp);
		sb.append(", isServer=").append(this.isServer);
		sb.append(", ").append(state);
		sb.append(", transportConnection: ").append(this.transportConnection);
		return sb.toString();
	}

	/**
	 * Gate used by send, sendFragment, sendReply and the context builders. It blocks while the
	 * connection is OPENING, then throws TRANSIENT with COMPLETED_NO, naming the state and the
	 * peer, unless the state is ESTABLISHED. The minor code differs after a write timeout.
	 */
	public void checkEstablished() {
		waitForStateChange(State.OPENING);

		if (state != State.ESTABLISHED) {
			if (writeTimeoutOccured) {
				throw new TRANSIENT("Connection state: " + state + " remote host =" + getRemoteHost()
						+ " port = " + getRemotePort(), 1229126405, 
						CompletionStatus.COMPLETED_NO);
			} else {
				throw new TRANSIENT("Connection state: " + state + " remote host =" + getRemoteHost()
						+ " port = " + getRemotePort(), 1229124359, CompletionStatus.COMPLETED_NO);
			}
		} 
	}

	/**
	 * 
	 * @return the current TransportConnection for this connection.
	 * @throws TRANSIENT
	 *             if called when not ESTABLISHED
	 */
	public TransportConnection getTransportConnection() {
		// Throws TRANSIENT unless the connection is established; may block while it is still
		// OPENING.
		checkEstablished();
		return this.transportConnection;
	}

	public String getConnectionParameterString() {
		checkEstablished();
		if (this.transportConnection != null)
			return transportConnection.getConnectionParameterString();
		return "";
	}
	/**
	 * Get application-specific connection data.
	 */
	public Object getConnectionData() {
		checkEstablished();
		if (this.transportConnection != null)
			return transportConnection.getConnectionData();
		return null;
	}

	/**
	 * Returns the remove token the first time it is called, null afterwards.
	 */
	public Object getRemoveToken() {
		// compareAndSet means exactly one caller receives the token, even when callers race.
		if (tokenAddedInRemovelList.compareAndSet(false, true)) {
			return removeToken;
		} else {
			return null;
		}
	}

	private AtomicBoolean tokenAddedInRemovelList = new AtomicBoolean(false);

	public void setRemoveToken(Object token) {
		removeToken = token;
	}

	/**
	 * Built once and cached. getConnectionParameterString may block while the connection is
	 * OPENING, or throw TRANSIENT.
	 */
	private String getConnectionString() {
		if (connectionString == null) {
			StringBuffer sb = new StringBuffer();
			sb.append("P=");
			sb.append(ORB.orbLoadTime);
			sb.append(":");
			sb.append("O=");
			sb.append(orb.thisInstanceNumber);
			sb.append(":");
			sb.append(getConnectionParameterString());
			connectionString = sb.toString();
		}
		return connectionString;
	}

	/**
	 * Synchronized so that a change made by the reading thread is seen by isBusy and cleanUp on
	 * other threads.
	 */
	private synchronized boolean isProcessingInput() {
		return this.processingInput;
	}

	private synchronized void setProcessingInput(boolean v) {
		this.processingInput = v;
	}

	/**
	 * Per-thread record of the connection's use count at that thread's last use; -1 until set.
	 */
	private static class UseMeter {
		long lastUse = -1;
	}

	public GIOPClientLink getGiopClientLink() {
		return giopClientLink;
	}

	public GIOPConnectionContext getGiopConnCtx() {
		return giopConnCtx;
	}
	/**
	 * Only socket transports expose a socket. For any other transport the cast fails and
	 * UnsupportedOperationException is thrown.
	 */
	@Override
	public Socket getSocket() {
		try {
			return ((SocketConnection)transportConnection).getSocket();
		} catch (ClassCastException c) {
			Trc.ffdc("Cannot get socket from transportConnection = " + transportConnection, CLASS, "getSocket:3536");
			throw new UnsupportedOperationException("transport does not use sockets");
		}
	}
	
	/**
	 * Package-private access to the two call tables for classes in this package.
	 */
	Hashtable getFragmentsTable() {
		return fragments;
	}

	ConcurrentHashMap getOutCallsTable() {
		return out_calls;
	}
	/**
	 * Uses the live transport first, otherwise the snapshot from purge_calls, which is -1 (or null
	 * for the host) before any purge.
	 */
	public int getRemotePort() {
		if(transportConnection != null) return transportConnection.getRemotePort();
		return remotePort;
	}

	public String getRemoteHost(){
		if (transportConnection != null) return transportConnection.getRemoteHost();
		return remoteHost;
	}
}
