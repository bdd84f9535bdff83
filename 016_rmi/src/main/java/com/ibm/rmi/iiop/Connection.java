/*
 * Carries GIOP messages for one transport connection, acting as client, server or both. Outgoing
 * calls go through send or sendFragment: each registers an OutCallDesc in out_calls under its
 * request id, writes through write(), and blocks in getCallStream until the reader thread
 * completes the call in processInput, or until purge_calls fails it. The reader side runs
 * doReaderWorkOnce, which calls createInputStream to cut the next message out of buf and then
 * processInput to route it. Requests go to doWork, then to doRequestWork or doLocateRequestWork,
 * which answer through sendReply, and fragments are queued per request for getNextFragment. The
 * State moves from OPENING through setStreams to ESTABLISHED, and purge_calls closes it;
 * checkEstablished blocks callers until the OPENING phase is over. Service contexts, code sets,
 * the partner version and the codebase IOR are settled once per connection and cached.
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
 * A GIOP connection. Sends requests, replies and fragments over a transport
 * connection and dispatches the incoming messages.
 */
public class Connection
    implements CDRConnection, PartnerVersion, ORBConnection, GIOPConnectionInfo {
  private static final String CLASS = Connection.class.getName();
  private static final boolean NO_RESPONSE_EXPECTED = false, RESPONSE_EXPECTED = true;
  /**
   * Marker added to a fragment queue by processInput after the last fragment of a message.
   * getNextFragment turns it into MARSHAL, and purge_calls treats a queue ending in it as
   * finished, so that queue gets no failure.
   */
  public static final Object END_FRAG = new Object();
  /**
   * Marker pushed to the head of a fragment queue when a CancelRequest arrives for that request
   * id; getNextFragment answers it with CancelRequestException.
   */
  public static final Object CANCEL_REQUEST = new Object();
  /**
   * Shared by every connection in the JVM; nextGlobalTimeStamp returns increasing values starting
   * at 1.
   */
  private static AtomicLong globalTimeCounter = new AtomicLong(0);

  /**
   * Used by the endpoint getters only while transportConnection is null; purge_calls copies the
   * transport's values here before it removes the transport.
   */
  private int localPort = -1;
  private int remotePort = -1;
  private String remoteHost;
  private String localHost;

  public volatile boolean inWriteBlock = false;

  public volatile boolean stuckInWriteBlock = false;

  /**
   * Public and volatile so another thread can set it; this class only reads it. When it is set,
   * send, sendFragment, sendReply, purge_calls and checkEstablished report the write-timeout minor
   * code instead of their usual one.
   */
  public volatile boolean writeTimeoutOccured = false;

  /**
   * Lets getRemoveToken hand out the token only once: the first compareAndSet from false wins, and
   * every later call gets null.
   */
  private AtomicBoolean tokenAddedInRemovelList = new AtomicBoolean(false);

  protected ORB orb;

  /**
   * Copied from the ORB. When it is above 1, send hands the connection back to freeList as soon as
   * its usage count falls to zero after a write.
   */
  private int connectionMultiplicity;

  /**
   * isMoreStaleThan compares this value, and the lower stamp counts as staler; volatile, so
   * threads comparing connections see the latest value.
   */
  protected volatile long timeStamp = 0;
  /**
   * Read together with the thread's UseMeter under countMutex in considerForCurrentThread.
   */
  private long useCount = 0;

  /**
   * Holds a per-thread UseMeter. usedOnCurrentThread returns true when the current thread has none
   * stored, and considerForCurrentThread subtracts the stored lastUse.
   */
  private ThreadLocal threadLocal = new ThreadLocal();

  private static class CountLock {}

  /**
   * Private lock object that guards only the read of useCount in considerForCurrentThread.
   */
  private Object countMutex = new CountLock();

  protected boolean isServer = false;

  /**
   ** Fragment queues (<code>LinkedList</code>s) keyed by Integer request Id.
   */
  private final Hashtable fragments;

  /**
   ** <code>OutCallDesc</code>s keyed by Integer request Id.
   ** Outgoing invocations that are waiting for their response on this
   ** connection. If the connection fails while any of these are in
   ** progress, they receive a COMM_FAILURE.
   ** see purge_calls()
   */
  private final ConcurrentHashMap out_calls = new ConcurrentHashMap();

  /**
   * Number of incoming requests currently being worked on.
   * <p>
   * <em>GuardedBy:</em> <code>self</code>
   */
  protected int requestCount = 0;

  /**
   ** ServerGIOP whose request handler serves incoming requests.
   */
  protected ServerGIOP server;

  /**
   * Outgoing GIOP version; createInputStream copies it from the first incoming message, and
   * sendCloseConnection uses it. It stays 1.0 until a message has been read.
   */
  private byte GIOPMajor = 1;
  private byte GIOPMinor = 0;

  private boolean firstMessage = true;

  // While true, the connection counts as busy.
  private boolean newConnection = true;

  /**
   * Set once the initial contexts have been exchanged, after which getServiceContexts and
   * getServiceContextReplyList switch to their reduced lists; setConnectionContexts clears the
   * request flag again.
   */
  private boolean postInitialRequestContexts = false;
  private boolean postInitialReplyContexts = false;

  /**
   * 0 means not yet negotiated. setCodeSets writes each value only while it is 0, so the first
   * code set wins and later different ones are only warned about.
   */
  private int tcsChar = 0; // set to unknown
  private int tcsWChar = 0; // set to unknown

  /**
   * The codebase IOR is held in one of three forms: pooled buffers, a plain byte array, or a
   * parsed IOR. Each setter keeps its own form and clears the others, getCodeBaseRef and
   * getCodeBaseRefBytes rebuild a missing form on demand, and all of this runs under
   * codeBaseServerIORLock.
   */
  private WsByteBuffer[] codeBaseServerIORBytes;
  private byte[] codeBaseServerIORByteArray;
  /**
   * The array last passed to setCodeBaseRefByteArray, and the thread that passed it.
   * codeBaseServerIORByteArray keeps only the first array, so getCodeBaseRef on that same thread
   * puts this latest one back in its place.
   */
  private byte[] resetcodeBaseServerIORByteArray;
  private long resetcodeBaseServerIORByteArrayThreadId = -1;
  private IOR codeBaseServerIOR = null;
  /**
   * Built lazily by getFVDCodeBase and cleared by every codebase setter, so it always wraps the
   * current reference.
   */
  private FVDCodeBaseDelegate codeBaseDelegate = null;
  private final Object codeBaseServerIORLock = new Object();

  private static class codeBaseServerIORByteArrayLock {}

  /**
   * Used only for wait and notify: checkCodeBaseInformation waits on it and
   * setCodeBaseRefByteArray notifies it.
   */
  private final codeBaseServerIORByteArrayLock codeBaseByteArrayLock = new codeBaseServerIORByteArrayLock();

  private String connectionString = null;

  /**
   * Assigned OPENING by the constructor and afterwards changed only through setState, which wakes
   * every thread in waitForStateChange.
   */
  private State state;

  /**
   * requestContexts is the reduced list sent once the initial exchange is over. connectionContexts
   * is the full per-connection list built by getServiceContexts, and replyContexts is built once
   * by getServiceContextReplyList. cleanUp clears all three.
   */
  private ServiceContext[] requestContexts = null;

  private ServiceContext[] replyContexts = null;

  private ServiceContext[] connectionContexts = null;

  protected InputStream inputStream;
  protected OutputStream outputStream;
  protected boolean versionIdSent = false;

  /**
   * Read buffer for the non-CFW path. Bytes from startMsgOffset to endDataOffset have been
   * received but not yet consumed, and bytesAlreadyRead counts those that belong to the message
   * being parsed. halfBufferSize limits how far createInputStream reads ahead.
   */
  byte[] buf;
  private int startMsgOffset = 0;
  private int endDataOffset = 0;
  private int bytesAlreadyRead = 0;
  private int bufferSize = 2048; // default buffer size
  private int halfBufferSize = bufferSize / 2;

  /**
   * In milliseconds, as they are added to System.currentTimeMillis(); 0 means no limit.
   * finiteFragTimeout caches whether fragTimeout is non-zero.
   */
  private final int requestTimeout;
  private final int locateTimeout;
  private int fragTimeout = 0; // 0 - no timeout
  private final boolean finiteFragTimeout;
  private final boolean allowUserInterrupt;

  /**
   * Null until setStreams, and until then the endpoint getters fall back to the saved host and
   * port fields.
   */
  private TransportConnection transportConnection = null;
  private Object removeToken;

  private PMIPlugin pmiServer;

  private LSDPlugin lsdPlugin;
  /**
   * Initial value comes from the ORB; doLocateRequestWork and doWork send it back to clients that
   * need re-addressing.
   */
  private short addressingDisposition = 0;

  /**
   * All three stay -1 until the first setPartnerVersion call with a real major version.
   */
  private short partnerMajor = -1;

  private short partnerMinor = -1;

  private short partnerExtended = -1;

  /**
   * 0 means unset; setStreamFormatVersion keeps the first non-zero value.
   */
  private byte streamFormatVersion = 0;

  private final Object codesetLock = new Object();
  private final Object addrDispLock = new Object();

  private final Object replyContextsLock = new Object();

  /**
   * Set once a code set negotiation has been tried against an IOR that has a code set component,
   * so getServiceContexts stops retrying.
   */
  private boolean codeSetNegotiationCompleted = false;

  /**
   * Channel reader and writer installed by setContext; setStreams also uses them as inputStream
   * and outputStream.
   */
  private MessageReader inputContext;

  private MessageWriter outputContext;

  /**
   * False while readMoreData blocks for the first byte of a new message. isBusy and cleanUp treat
   * a true value as busy, and the synchronized accessors make the change visible to their threads.
   */
  private boolean processingInput = false;
  /**
   * True once setContext has installed a channel context. From then on writes go through callLink
   * and giopConnCtx, message headers are not written into the stream here, and purge_calls leaves
   * out_calls and the fragment queues alone.
   */
  private boolean useCFW = false;
  private GIOPConnectionContext giopConnCtx;
  private CallLink callLink;
  private GIOPClientLink giopClientLink;
  /**
   * Derived from the partner's extended version in setPartnerVersion; false until the version is
   * known.
   */
  private boolean fragHasCompleteMsgHdr = false;


  /**
   * Tells setCodeBaseRef whether it may release the pooled codebase buffers when it replaces them.
   */
  private boolean toReleaseCodeBaseServerIORBytes;

  public ORB getORB() {
    return orb;
  }

  /**
   * Returns null when no fragment queue exists for the id, for example after the last fragment has
   * removed it.
   */
  public LinkedList getFragmentsList(int requestId) {
    return (LinkedList) fragments.get(requestId);
  }



  /**
   * Starts with a retry count of 0, so _locate follows at most one LOC_NEEDS_ADDRESSING_MODE
   * answer.
   */
  public IOR locate(int requestId, IOR iorObj, IOR ref, byte GIOPMajor, byte GIOPMinor, short addressing_disp) {
    return _locate(requestId, iorObj, ref, GIOPMajor, GIOPMinor, addressing_disp, 0);
  }

  /**
   * Sends a LocateRequest and blocks for the LocateReply. It returns null when the object is here
   * and the forwarded IOR on OBJECT_FORWARD, and throws on unknown object, system exception or an
   * unknown status. On NEEDS_ADDRESSING_MODE it resends once with the disposition the server asked
   * for: the first call has retryCount 0, the recursive call has 1, and a second such reply throws
   * INTERNAL.
   */
  private IOR _locate(int requestId, IOR iorObj, IOR iorRef, byte GIOPMajor, byte GIOPMinor, short addressing_disp, int retryCount) {
    LocateRequestMessage locrequest = new LocateRequestMessage(requestId, iorObj, iorRef, GIOPMajor, GIOPMinor,
        addressing_disp);

    IIOPOutputStream output = (IIOPOutputStream) orb.newOutputStream(this, GIOPMajor, GIOPMinor);
    // Only without CFW is the message written into the stream before being attached; every CFW
    // path in this class just attaches it through setMessage.
    if (!useCFW) {
      // Write will just keep track of outputIndex for later patching

      output.setMode((byte) 1);
      locrequest.write(output);

      output.setMode((byte) 0);
    }
    output.setMessage(locrequest);

    // Not one-way, so this blocks in getCallStream until the reply arrives, the timeout expires or
    // the connection fails.
    IIOPReader input = send(output, false);

    LocateReplyMessage locreply = (LocateReplyMessage) input.getMessage();

    switch (locreply.getLocateReplyStatus()) {
    case 0: // UNKNOWN_OBJECT
      throw new OBJECT_NOT_EXIST("LocateRequest " + requestId + " received LocateReply.UNKNOWN_OBJECT",
          1229126657, CompletionStatus.COMPLETED_NO);
    case 1: // OBJECT_HERE
      return null;
    case 2: // OBJECT_FORWARD
      // The forwarded IOR follows the LocateReply header in the same reply stream.
      com.ibm.rmi.IOR ref = new com.ibm.rmi.IOR(orb);
      ref.read((EncoderInputStream) input);
      return ref;
    case 5: // LOC_NEEDS_ADDRESSING_MODE
      short addrDisp = locreply.getAddressingDisposition();
      if (0 < retryCount) {
        throw new INTERNAL("LocateRequest " + requestId + " received LocateReply.LOC_NEEDS_ADDRESSING_MODE twice",
            1229125049, CompletionStatus.COMPLETED_NO);
      }

      return _locate(requestId, iorObj, iorRef, GIOPMajor, GIOPMinor, addrDisp, ++retryCount);
    case 4: // LOC_SYSTEM_EXCEPTION
      throw locreply.getSystemException();
    default:
      throw new INTERNAL("LocateRequest " + requestId + " received unknown LocateReply status: "
          + locreply.getLocateReplyStatus(), 1229124997, CompletionStatus.COMPLETED_NO);
    }
  }

  private static long nextGlobalTimeStamp() {
    return globalTimeCounter.incrementAndGet();
  }

  private static long getGlobalTimeStamp() {
    return globalTimeCounter.get();
  }

  public boolean usedOnCurrentThread() {
    return null == threadLocal.get();
  }

  private Collection freeList = null;

  @Override
  public void setFreeList(Collection freeList) {
    this.freeList = freeList;
  }

  @Override
  public Collection getFreeList() {
    return this.freeList;
  }



  private AtomicBoolean taken = new AtomicBoolean(false);

  @Override
  public boolean checkAndGrab() {
    return taken.compareAndSet(false, true);
  }

  @Override
  public boolean isServer() {
    return isServer;
  }

  private AtomicInteger usage = new AtomicInteger(0);

  @Override
  public int getUsage() {
    return usage.get();
  }

  @Override
  public int incrementUseCount() {
    return usage.incrementAndGet();
  }

  @Override
  public int decrementUseCount() {
    return usage.decrementAndGet();
  }

  /**
   * Scores this connection for the current thread. total is useCount minus the thread's lastUse if
   * it has a meter; a total of 0 returns Long.MIN_VALUE, otherwise the result is usage times
   * total. Example: useCount 10, lastUse 4 and usage 3 give a total of 6 and a suitability of 18.
   * With no meter and useCount 0 the result is Long.MIN_VALUE.
   */
  @Override
  public long considerForCurrentThread() {
    if (Trc.enabled(3)) {
      Trc.begin(Trc.FINEST, CLASS, "considerForCurrentThread:657");
    }

    long suitability = 0;

    /*
     * This user (the current thread) already has a time stamp...
     */
    UseMeter meter = (UseMeter) threadLocal.get();

    if (null != meter) {
      suitability -= meter.lastUse;
    }

    long total = 0;
    synchronized (countMutex) {
      total = suitability + useCount;
      if (total == 0) {
        suitability = Long.MIN_VALUE;
        return suitability;
      }
    }

    int use = usage.get();
    suitability = use * total;
    if (Trc.enabled(3)) {
      Trc.complete(Trc.FINEST, "suitability = " + suitability, CLASS, "considerForCurrentThread:680");
    }

    return suitability;
  }

  @Override
  public boolean isMoreStaleThan(ORBConnection other) {
    if (other == null) {
      return true;
    } else {
      if (this.timeStamp < ((Connection) other).timeStamp) {
        return true;
      }

      return false;
    }
  }

  @Override
  public synchronized int getLocalPort() {
    return transportConnection != null ? transportConnection.getLocalPort() : localPort;
  }

  @Override
  public synchronized String getLocalHost() {
    return transportConnection != null ? transportConnection.getLocalHost() : localHost;
  }

  /**
   * notifyAll wakes every thread blocked in waitForStateChange so that it can check the new state.
   */
  private synchronized void setState(State state) {
    this.state = state;
    notifyAll();
  }

  /**
   * Loops while the state equals the given one. Interrupts are swallowed, so only a real state
   * change ends the wait.
   */
  private synchronized void waitForStateChange(State state) {
    while (this.state == state) {
      try {
        wait();
      } catch (InterruptedException e) {
        // Do nothing.
      }
    }
  }

  // Notify the PMI for Server requests

  public void pmiInit() {
    if (orb != null) {
      pmiServer = orb.getPMIServer();
    }
  }

  // Set up things for LSD

  public void lsdInit() {
    if (orb != null) {
      lsdPlugin = orb.getLSDPlugin();
    }
  }

  /**
   * Copies the buffer size, timeouts, interrupt policy, addressing disposition and multiplicity
   * from the ORB once. The state starts as OPENING, so checkEstablished and isClosed block until
   * setStreams runs.
   */
  public Connection(ORB orb, ServerGIOP server, boolean isServer) {
    if (Trc.enabled(3)) {
      Trc.begin(Trc.FINEST, CLASS, "<init>:802");
    }

    this.orb = (com.ibm.CORBA.iiop.ORB) orb;
    this.server = server;
    this.fragments = new Hashtable();
    bufferSize = orb.getBufferSize();
    halfBufferSize = bufferSize / 2;
    buf = new byte[bufferSize];
    requestTimeout = orb.getRequestTimeout();
    locateTimeout = orb.getLocateRequestTimeout();
    fragTimeout = orb.getFragmentTimeout();
    finiteFragTimeout = (0 != fragTimeout);
    allowUserInterrupt = orb.getAllowUserInterrupt();
    addressingDisposition = orb.getAddressingDisposition();
    if (isServer) {
      this.isServer = true;
    }
    state = State.OPENING;
    pmiInit(); // init PMI
    lsdInit(); // init LSD
    connectionMultiplicity = orb.getConnectionMultiplicity();

    if (Trc.enabled(3)) {
      Trc.complete(Trc.FINEST, CLASS, "<init>:839");
    }
  }

  /**
   * Only the first call with a major other than -1 stores a version. The unsynchronized test skips
   * the lock once a version is stored, and the second test inside the lock stops two racing first
   * calls from both writing.
   */
  public void setPartnerVersion(short major, short minor, short exVersion) {
    // we don't want to accidentally set the values twice.
    // Give the typical case (doing nothing) a break, then go to sync.
    if (this.partnerMajor == -1 && major != -1) {
      synchronized (this) {
        if (this.partnerMajor == -1) {
          this.partnerMajor = major;
          this.partnerMinor = minor;
          this.partnerExtended = exVersion;


          // Set here, so partnerSendCompleteMsgHeader answers false until a partner version is
          // known.
          fragHasCompleteMsgHdr = PartnerVersionUtil.hasCompleteHeaderInFirstFragment(partnerExtended);

          if (Trc.enabled(3)) {
            Trc.info(Trc.FINEST, "partnerVersion=0x", Trc.hex(major), ":", Trc.hex(minor), ":", Trc.hex(exVersion),
                CLASS, "setPartnerVersion:857");
          }
          return;
        }
      }
    }
    // Reached by every call that did not store a version, including calls with major -1; a
    // differing value is only traced.
    if (this.partnerMajor != major || this.partnerMinor != minor || this.partnerExtended != exVersion) {
      if (Trc.enabled(3)) {
        Trc.info(Trc.FINEST, "PartnerVersion conflict: received 0x", Trc.hex(major), ":", Trc.hex(minor), ":",
            Trc.hex(exVersion), ". Already set to 0x", Trc.hex(partnerMajor), ":", Trc.hex(partnerMinor), ":",
            Trc.hex(partnerExtended), CLASS, "setPartnerVersion:872");
      }
    }
  }

  public boolean partnerSendCompleteMsgHeader() {
    return fragHasCompleteMsgHdr;
  }

  @Override
  public short getPartnerMajor() {
    // While the version is unset the read happens under the monitor, so a value stored inside
    // setPartnerVersion's synchronized block becomes visible; once it is set, the fields are read
    // directly.
    if (partnerMajor == -1) {
      synchronized (this) {
        return partnerMajor;
      }
    }
    return partnerMajor;
  }

  @Override
  public short getPartnerMinor() {
    if (partnerMajor == -1) {
      synchronized (this) {
        return partnerMinor;
      }
    }
    return partnerMinor;
  }

  @Override
  public short getPartnerExtended() {
    if (partnerMajor == -1) {
      synchronized (this) {
        return partnerExtended;
      }
    }
    return partnerExtended;
  }



  @Override
  public byte getStreamFormatVersion() {
    return streamFormatVersion;
  }

  public void setStreamFormatVersion(byte version) {
    // Not synchronized: the first value is kept, a differing later one is only traced.
    if (streamFormatVersion == 0) {
      streamFormatVersion = version;
      if (Trc.enabled(3)) {
        Trc.info(Trc.FINEST, "streamFormatVersion=" + version, CLASS, "setStreamFormatVersion:936");
      }
    } else {
      if (streamFormatVersion != version) {
        if (Trc.enabled(3)) {
          Trc.info(Trc.FINEST, "StreamFormatVersion conflict: received=" + version + ",  already set="
              + streamFormatVersion, CLASS, "setStreamFormatVersion:940");
        }
      }
    }
  }

  /**
   * Negotiates against the target IOR's code set component. On success it records the result on
   * the connection and adds a CodeSets context with id 1. Negotiation is marked complete whenever
   * the IOR has a component, even if negotiate returned null, so getServiceContexts does not try
   * again.
   */
  private void addCodesetsContextIfPossible(ArrayList runtimeContexts, IOR ior) {
    CodeSetComponentInfo codesetInfo = (CodeSetComponentInfo) ior.getCodeSetComponentInfo();
    if (null != codesetInfo) {
      com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext csContext = (CodeSetComponentInfo.CodeSetContext) orb.getCodeSetComponentInfo().negotiate(codesetInfo);
      if (null != csContext) // if null, problem reported by negotiate
      {
        int charCodeset = csContext.getCharCodeSet();
        int wcharCodeset = csContext.getWCharCodeSet();
        setCodeSets(charCodeset, wcharCodeset); // set on connection

      com.ibm.CORBA.iiop.CDROutputStream codesetStream = orb.newOutputStream();

      // The encapsulated data starts with the byte-order flag, as CDR encapsulations require.
      codesetStream.putEndian();

      csContext.write(codesetStream);

      // service context id 1: CodeSets
      ServiceContext codesetCtx = com.ibm.CORBA.iiop.ORB.createServiceContext(1,
          codesetStream.toByteArray());

      runtimeContexts.add(codesetCtx);

      // The context already holds its own array from toByteArray, so the stream's buffer can go
      // back.
      codesetStream.releaseBuffer();
      }

      codeSetNegotiationCompleted = true;

      if (Trc.enabled(3)) {
        Trc.info(Trc.FINEST, "CodeSet Negotiation Completed", CLASS, "negotiateCodesets:978");
      }
    }

    return;
  }

  /**
   * The partner version context is always added; the stream format version context is added only
   * for GIOP versions that advertise it.
   */
  private void addInitialContexts(ArrayList runtimeContexts, byte GIOPMajor, byte GIOPMinor) {
    ServiceContext sc = orb.getPartnerServiceCtx();
    runtimeContexts.add(sc);
    GIOPVersion gVer = GIOPVersion.getGIOPVersion(GIOPMajor, GIOPMinor);
    if (gVer.advertiseCustomMarshalStreamFormatVersion()) {
      sc = orb.getStreamFormatVersionCtx();
      runtimeContexts.add(sc);
    }
  }

  /**
   * When the ORB supports codebase, marshals the codebase servant for this connection into a
   * context with id 6. checkEstablished runs first, so this blocks while the connection is opening
   * and throws TRANSIENT if it is not established.
   */
  private void addCodeBaseContext(ArrayList runtimeContexts) {
    if (orb.getCbSupported()) {
      IIOPOutputStream codebaseOut = (IIOPOutputStream) orb.newOutputStream(this);
      codebaseOut.setMode((byte) 1);

      codebaseOut.putEndian();

      checkEstablished();
      codebaseOut.write_Object(orb.getCodeBaseServant(this));

      // service context id 6: SendingContextRunTime (codebase)
      ServiceContext cbCtx = com.ibm.CORBA.iiop.ORB.createServiceContext(6, codebaseOut.toByteArray());

      runtimeContexts.add(cbCtx);

      codebaseOut.releaseBuffer();
    }
  }

  /**
   * Resetting the flag and requestContexts means the next request sends the new full list, and the
   * reduced list is derived again afterwards.
   */
  private void setConnectionContexts(ArrayList runtimeContexts) {
    connectionContexts = new ServiceContext[runtimeContexts.size()];
    runtimeContexts.toArray(connectionContexts);
    // The next request sends the connection contexts again.
    postInitialRequestContexts = false;
    requestContexts = null;

  }

  /**
   * Returns the service contexts to send with a request on this connection.
   */
  public final synchronized ServiceContext[] getServiceContexts(IOR iorObj, byte GIOPMajor, byte GIOPMinor) {
    if (iorObj.isBootstrap()) {
      return new ServiceContext[] { orb.getPartnerServiceCtx() };
    }

    if (connectionContexts == null) {
      ArrayList runtimeContexts = new ArrayList();

      /* These next ones will only be added once per connection. */

      addInitialContexts(runtimeContexts, GIOPMajor, GIOPMinor);
      addCodesetsContextIfPossible(runtimeContexts, iorObj);
      addCodeBaseContext(runtimeContexts);

      // ok...now we've done it. Now set it on the connection!
      setConnectionContexts(runtimeContexts);
      return connectionContexts;
    } else {
      if (true != codeSetNegotiationCompleted) {
        if (null != iorObj.getCodeSetComponentInfo()) {
          // neg has not completed, but we have the iorObj and means to complete it

          ArrayList runtimeContexts = new ArrayList(Arrays.asList(connectionContexts));

          addCodesetsContextIfPossible(runtimeContexts, iorObj);

          // ok...now we've done it. Now set it on the connection!
          setConnectionContexts(runtimeContexts);
          return connectionContexts;
        }
      }
    }
    if (isPostInitialRequestContexts() == true) {
      if (requestContexts == null) {

        if (orb.alwaysSendConnectionContexts()) {
          requestContexts = connectionContexts;
        } else {
          // Partners that do not cache request contexts still need the partner and stream format
          // contexts on every request; caching partners get an empty array.
          if (!PartnerVersionUtil.requestContextsAreCached(partnerMajor, partnerMinor, partnerExtended)) {
            ArrayList runtimeContexts = new ArrayList();
            addInitialContexts(runtimeContexts, GIOPMajor, GIOPMinor);
            requestContexts = new ServiceContext[runtimeContexts.size()];
            runtimeContexts.toArray(requestContexts);
          } else {
            requestContexts = new ServiceContext[0];
          }
        }
      }
      return requestContexts;
    } else {
      return connectionContexts;
    }
  }

  /**
   * Once a reply has carried the initial contexts, this returns null unless the ORB always sends
   * connection contexts. Otherwise it builds the list once under replyContextsLock: a single
   * codebase context (id 6) or an empty array.
   */
  public final ServiceContext[] getServiceContextReplyList() {
    if (!orb.alwaysSendConnectionContexts()) {

      if (isPostInitialReplyContexts() == true) {
        return null;
      }
    }

    synchronized (replyContextsLock) {
      // CodeBaseServant creation takes connection as a parm

      if (replyContexts == null) {
        if (orb.getCbSupported()) {
          replyContexts = new ServiceContext[1];

          IIOPOutputStream codebaseOut = (IIOPOutputStream) orb.newOutputStream(this);
          codebaseOut.setMode((byte) 1);
          codebaseOut.putEndian();
          checkEstablished();
          codebaseOut.write_Object(orb.getCodeBaseServant(this));

          replyContexts[0] = com.ibm.CORBA.iiop.ORB.createServiceContext(6,
              codebaseOut.toByteArray());
          codebaseOut.releaseBuffer();
        } else {
          replyContexts = new ServiceContext[0];
        }
      }
    }

    return replyContexts;
  }

  /**
   * Guarded by addrDispLock; doLocateRequestWork and doWork read the field directly without it.
   */
  public void setAddressingDisposition(short addressingDisposition) {
    synchronized (addrDispLock) {
      this.addressingDisposition = addressingDisposition;
    }
  }

  public short getAddressingDisposition() {
    synchronized (addrDispLock) {
      return this.addressingDisposition;
    }
  }

  public boolean isPostInitialRequestContexts() {
    return postInitialRequestContexts;
  }

  public boolean isPostInitialReplyContexts() {
    return postInitialReplyContexts;
  }

  public void setPostInitialRequestContexts() {
    postInitialRequestContexts = true;
  }

  public void setPostInitialReplyContexts() {
    postInitialReplyContexts = true;
  }

  /**
   * Makes the pooled buffers the only form of the codebase reference, clearing the array, parsed
   * IOR and delegate. toReleaseBytes decides whether setCodeBaseRef may release these buffers
   * later.
   */
  public void setCodeBaseRefBytes(WsByteBuffer[] bytes, boolean toReleaseBytes) {
    synchronized (codeBaseServerIORLock) {
      codeBaseServerIORByteArray = null;
      codeBaseServerIORBytes = bytes;
      toReleaseCodeBaseServerIORBytes = toReleaseBytes;
      codeBaseServerIOR = null;
      codeBaseDelegate = null;
    }
  }

  /**
   * The first array stays in codeBaseServerIORByteArray, but the latest array and its calling
   * thread are always recorded in the reset fields. The notify happens on the separate monitor
   * that checkCodeBaseInformation waits on, after codeBaseServerIORLock has been left.
   */
  public void setCodeBaseRefByteArray(byte[] bytes) {
    if (Trc.enabled(2)) {
      Trc.info(Trc.FINEST, "CodeBase Array - " + bytes, CLASS, "setCodeBaseRefBytes:1226");
    }
    synchronized (codeBaseServerIORLock) {
      resetcodeBaseServerIORByteArrayThreadId = Thread.currentThread().getId();
      if (codeBaseServerIORByteArray == null) {
        codeBaseServerIORByteArray = bytes;
      }
      resetcodeBaseServerIORByteArray = bytes;
      codeBaseServerIORBytes = null;
      codeBaseServerIOR = null;
      codeBaseDelegate = null;
    }
    synchronized (codeBaseByteArrayLock) {
      codeBaseByteArrayLock.notifyAll();
    }
  }

  /**
   * Builds the buffer form when it is missing, from the array or by first marshalling the parsed
   * IOR into one. Returns null when none of the three forms is set.
   */
  public WsByteBuffer[] getCodeBaseRefBytes() {
    synchronized (codeBaseServerIORLock) {
      if (codeBaseServerIORBytes == null) {
        if (codeBaseServerIORByteArray == null && codeBaseServerIOR != null) {
          com.ibm.CORBA.iiop.CDROutputStream out = orb.newOutputStream();
          codeBaseServerIOR.write(out);
          codeBaseServerIORByteArray = out.toByteArray();
          out.releaseBuffer();
        }
        if (codeBaseServerIORByteArray != null) {
          WsByteBuffer[] bytes = new WsByteBuffer[1];
          bytes[0] = WsByteBufferPoolManagerImpl.getRef().wrap(codeBaseServerIORByteArray);
          codeBaseServerIORBytes = bytes;
        }
      }
      return codeBaseServerIORBytes;
    }
  }

  @Override
  public void setCodeBaseRef(IOR iorObj) {
    synchronized (codeBaseServerIORLock) {
      if (codeBaseServerIOR != null) {
        if (!codeBaseServerIOR.isEquivalent(iorObj)) {
          Trc.warn("codeBaseRef conflict: ", iorObj.stringify(), " replacing ",
              codeBaseServerIOR.stringify(), CLASS, "setCodeBaseRef:1283");
        }
      }
      codeBaseServerIORByteArray = null;

      if (codeBaseServerIORBytes != null) {
        if (toReleaseCodeBaseServerIORBytes) {
          WsByteBufferUtils.releaseBufferArray(codeBaseServerIORBytes);
        }

        codeBaseServerIORBytes = null;
      }
      codeBaseServerIOR = iorObj;
      codeBaseDelegate = null;
    }
  }

  @Override
  public IOR getCodeBaseRef() {
    if (Trc.enabled(3)) {
      Trc.begin(Trc.FINEST, CLASS, "getCodeBaseRef:1306");
    }
    synchronized (codeBaseServerIORLock) {
      // Only on the thread that last set an array does the latest array replace the first one kept
      // in the main field.
      if (resetcodeBaseServerIORByteArrayThreadId == Thread.currentThread().getId()) {
        codeBaseServerIORByteArray = resetcodeBaseServerIORByteArray;
      }

      if (codeBaseServerIOR == null) {
        if (codeBaseServerIORBytes == null && codeBaseServerIORByteArray == null && !useCFW) {
          checkCodeBaseInformation();
        }
        GIOPConnectionInfo gci = giopConnCtx == null ? null : giopConnCtx.getGIOPConnectionInfo();
        // Skipping gci when it is this connection prevents endless recursion, because
        // getCodeBaseRef(bytes) here just calls back into this method.
        if (gci != null && gci != this) {
          if (codeBaseServerIORBytes == null) {
            codeBaseServerIORBytes = getCodeBaseRefBytes();
          }
          codeBaseServerIOR = gci.getCodeBaseRef(codeBaseServerIORBytes);
        }
        if (codeBaseServerIOR == null) {
          if (codeBaseServerIORByteArray == null) {
            codeBaseServerIORByteArray = WsByteBufferUtils.asByteArray(codeBaseServerIORBytes);
          }

          // The stream is built inside doPrivileged, so the caller's protection domain does not
          // restrict its creation.
          EncoderInputStream eis = (EncoderInputStream) AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
              return new EncoderInputStream(orb, codeBaseServerIORByteArray, codeBaseServerIORByteArray.length);
            }
          });
          eis.consumeEndian();

          com.ibm.rmi.IOR iorObj = new com.ibm.rmi.IOR(orb);
          iorObj.read(eis);
          if (Trc.enabled(3)) {
            Trc.info(Trc.FINEST, iorObj.stringify(), CLASS, "getCodeBaseRef:1351");
          }

          codeBaseServerIOR = iorObj;

          if (gci != null) {
            gci.cacheCodeBaseRef(iorObj, codeBaseServerIORBytes);
          }
        }


        Profile profile = codeBaseServerIOR.getProfile();
        if ((profile instanceof com.ibm.rmi.Profile)
            && PartnerVersionUtil.useSameConnectionForCallbacks(codeBaseServerIOR.getPartnerExtended())) {
          if (Trc.enabled(3)) {
            Trc.info(Trc.FINEST, "Adding Connection to codebase IOR profile", CLASS, "getCodeBaseRef:1364");
          }
          ((com.ibm.rmi.Profile) profile).setConnection(this);
        }
      }
      if (Trc.enabled(3)) {
        Trc.complete(Trc.FINEST, CLASS, "getCodeBaseRef:1369");
      }
      return codeBaseServerIOR;
    }
  }

  /**
   * Waits up to the request timeout, or 180000 ms when that is 0, for setCodeBaseRefByteArray. The
   * field is checked again under the wait lock so a notify that arrived in between is not waited
   * for. An interrupt ends the wait early, and MARSHAL is thrown if the bytes are still missing.
   */
  private void checkCodeBaseInformation() {
    if (codeBaseServerIORByteArray == null) {
      // wait up to the request timeout, or 180 seconds when there is none
      final long fullTimeout = (requestTimeout != 0) ? requestTimeout : 180000L;

      synchronized (codeBaseByteArrayLock) {
        if (codeBaseServerIORByteArray == null) {
          if (Trc.enabled(3)) {
            Trc.info(Trc.FINEST, "codeBaseServerIORByteArray has not been set .. Begin waiting", CLASS,
                "checkCodeBaseInformation");
          }
          try {
            codeBaseByteArrayLock.wait(fullTimeout);
          } catch (InterruptedException Ie) {}
        }
      }
      if (codeBaseServerIORByteArray == null) {
        throw new MARSHAL("SENDING_RUNTIME_CONTEXT is not set .. Timed out after " + fullTimeout + " ms");
      }
    }
    return;
  }

  @Override
  public IOR getCodeBaseRef(WsByteBuffer[] bytes) {
    return getCodeBaseRef();
  }

  @Override
  public void cacheCodeBaseRef(IOR iorObj, WsByteBuffer[] bytes) {
    setCodeBaseRef(iorObj);
  }


  /**
   ** Negotiates the code sets with the partner's code set component
   ** and sets the result on this connection.
   */
  private com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext setCodeSets(
      com.ibm.CORBA.iiop.CodeSetComponentInfo partner) {
    com.ibm.CORBA.iiop.CodeSetComponentInfo.CodeSetContext context = (CodeSetComponentInfo.CodeSetContext) orb.getCodeSetComponentInfo().negotiate(
        partner);
    if (context != null) {
      setCodeSets(context.getCharCodeSet(), context.getWCharCodeSet());
    }
    return context;
  }

  @Override
  public void setCodeSets(int charSet, int wcharSet) {
    synchronized (codesetLock) {
      if (tcsChar == 0) {
        tcsChar = charSet;
      } else {
        if (tcsChar != charSet) {
          Trc.warn("charSet conflict: received ", Trc.str(charSet), " already set to ", Trc.str(tcsChar), CLASS,
              "setCodeSets:1448");
        }
      }
      if (tcsWChar == 0) {
        tcsWChar = wcharSet;
      } else {
        if (tcsWChar != wcharSet) {
          Trc.warn("wcharSet conflict: received ", Trc.str(wcharSet), " already set to ", Trc.str(tcsWChar), CLASS,
              "setCodeSets:1455");
        }
      }
    }
  }

  @Override
  public int getCharCodeSet() {
    synchronized (codesetLock) {
      return tcsChar;
    }
  }

  @Override
  public int getWCharCodeSet() {
    synchronized (codesetLock) {
      return tcsWChar;
    }
  }

  @Override
  public CodeBase getFVDCodeBase() {
    synchronized (codeBaseServerIORLock) {
      if (codeBaseDelegate == null) {
        codeBaseDelegate = FVDCodeBaseDelegate.createFVDCodeBaseDelegate(orb, getCodeBaseRef());
      }

      return codeBaseDelegate;
    }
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

  // Create an IIOPInputStream
  // Move message bytes into a buffer in msgBuffer.
  public IIOPInputStream createInputStream() throws Exception {
    if (Trc.enabled(3)) {
      Trc.begin(Trc.FINEST, CLASS, "createInputStream:1532");
    }

    bytesAlreadyRead = endDataOffset - startMsgOffset;

    // If the main input buffer here does not contain the entire message,
    // a sub-array equal in size to the message will be allocated in streamCopy
    // before bytes are read from the socket. Otherwise, the message will
    // be streamed directly from the main buffer.
    byte[] streamCopy = null;

    // If there are not enough bytes in the buffer for the 12 byte GIOP header,
    // first make room in the buffer if it is too full and then stream in enough
    // bytes to create the Message header info.

    if (bytesAlreadyRead < 12) {
      // Compacts when little room is left. Example: bufferSize 2048 gives halfBufferSize 1024, so
      // once endDataOffset passes 819.2 the unread bytes move to the start of a fresh array.
      if (endDataOffset > 0.8 * halfBufferSize) {
        byte[] newBuf = new byte[bufferSize];

        // Make room in the buffer for more data..dont want to have to keep doing this on next read as well
        System.arraycopy(buf, startMsgOffset, newBuf, 0, bytesAlreadyRead);
        buf = newBuf;
        startMsgOffset = 0;
        endDataOffset = bytesAlreadyRead;

      }

      // Needs at least the rest of the header but may read ahead up to halfBufferSize. Example: 5
      // bytes buffered means at least 7 more are read. With nothing buffered the first byte is
      // read alone, so the wait for a new message does not count as processing input.
      readMoreData(this.buf, endDataOffset, 12 - bytesAlreadyRead, halfBufferSize
          - endDataOffset, (0 == bytesAlreadyRead));
    }

    Message miniMessage = null;
    try {
      // createMessage parses only the fixed header; a minor version above the ORB's maximum is
      // rejected.
      miniMessage = Message.createMessage(buf, startMsgOffset);
      if (miniMessage.getGIOPMinor() > orb.getMaxGIOPMinor()) {
        throw new GIOPVersionException(miniMessage.getGIOPMajor() + "." + miniMessage.getGIOPMinor());
      }

    } catch (GIOPVersionException e) {
      if (Trc.enabled()) {
        Trc.warn("Exception=" + e, CLASS, "createInputStream:1572");
      }
      // The peer is told the supported version through a MessageError before the exception reaches
      // doReaderWorkOnce.
      sendGIOPExceptionMessage(e);
      throw e;
    }

    final int fullMessageLength = miniMessage.getSize();

    // Only the first incoming message fixes the version used for this connection's own
    // CloseConnection.
    if (firstMessage) {
      // GIOPMajor used for outgoing messages
      GIOPMajor = miniMessage.getGIOPMajor();
      GIOPMinor = miniMessage.getGIOPMinor();

      firstMessage = false;
    }

    // Create a buffer for this message
    byte[] msgBuffer = buf;
    int streamPointer = startMsgOffset;

    // Does the end of the message lie outside of the main buffer?
    if ((startMsgOffset + fullMessageLength) > buf.length) {
      streamCopy = new byte[fullMessageLength];
      // Copy the bytes which have already been read into the buffer
      System.arraycopy(buf, startMsgOffset, streamCopy, 0, bytesAlreadyRead);
    }

    if (fullMessageLength > bytesAlreadyRead) {
      if (streamCopy == null) {
        int bytesToRead = 0;

        // If the message ends near or beyond the read-ahead zone, exactly the rest is read;
        // otherwise reading goes on up to halfBufferSize to batch following messages. Example:
        // startMsgOffset 0, size 100, endDataOffset 12 reads at least 88 and at most 1012 bytes.
        if ((startMsgOffset + fullMessageLength) > 0.8 * halfBufferSize) {
          bytesToRead = fullMessageLength - bytesAlreadyRead;
        } else {
          bytesToRead = halfBufferSize - endDataOffset;
        }

        readMoreData(buf, endDataOffset, fullMessageLength - bytesAlreadyRead, bytesToRead, false);
      }

      // The main buffer is not big enough, read the rest into the copy
      else {
        int leftToRead = fullMessageLength - bytesAlreadyRead;
        // Exactly the missing bytes go into the copy, so no bytes of the next message are taken
        // from the socket into it.
        readMoreData(streamCopy, bytesAlreadyRead, leftToRead, leftToRead, false);
      }
    }

    IIOPInputStream input = null;

    // Is the stream data in a temporary buffer?
    if (streamCopy == null) {
      msgBuffer = buf;
      streamPointer = startMsgOffset;
      input = createStreamObject(msgBuffer, streamPointer, miniMessage);
      // Update the startMsgOffset to the next message
      startMsgOffset += fullMessageLength;
    }

    else {
      msgBuffer = streamCopy;
      streamPointer = 0;
      input = createStreamObject(msgBuffer, streamPointer, miniMessage);
      // The bytes from startMsgOffset on were copied, so drop them from the main buffer
      endDataOffset = startMsgOffset;

    }


    if (Trc.enabled(3)) {
      Trc.complete(Trc.FINEST, CLASS, "createInputStream:1634");
    }

    return input;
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
   * Wraps the buffered message by type: ServerRequestImpl for requests, ClientResponseImpl for
   * replies, a plain IIOPInputStream for the other known types, and INTERNAL for unknown types.
   * Each constructor runs in doPrivileged, and an IOException it throws is unwrapped and rethrown.
   */
  private IIOPInputStream createStreamObject(final byte[] buffer, final int startMsgPointer, final Message miniMessage)
      throws Exception {

    if (Trc.enabled(3)) {
      Trc.begin(Trc.FINEST, CLASS, "createStreamObject:1660");
    }

    final Connection conn = this;

    switch (miniMessage.getType()) {
    case 0: // Request
      // For portable interceptor usage
      ((RequestMessage) miniMessage).setOrb((com.ibm.CORBA.iiop.ORB) orb);

      try {
        ServerRequestImpl srvReq = (ServerRequestImpl) AccessController.doPrivileged(new PrivilegedExceptionAction() {
          @Override
          public Object run() throws IOException {
            return new ServerRequestImpl(conn, buffer, (RequestMessage) miniMessage, startMsgPointer);
          }
        });

        if (Trc.enabled(3)) {
          Trc.complete(Trc.FINEST, CLASS, "createStreamObject:1685");
        }
        return srvReq;

      } catch (PrivilegedActionException e) {
        throw e.getException();
      }

    case 1: // Reply
      try {
        ClientResponseImpl clientResponse = (ClientResponseImpl) AccessController.doPrivileged(new PrivilegedExceptionAction() {
          @Override
          public Object run() throws IOException {
            return new ClientResponseImpl(conn, buffer, (ReplyMessage) miniMessage, startMsgPointer);
          }
        });
        if (Trc.enabled(3)) {
          Trc.complete(Trc.FINEST, CLASS, "createStreamObject:1706");
        }


        return clientResponse;

      } catch (PrivilegedActionException e) {
        throw e.getException();
      }

    case 2: // CancelRequest
    case 5: // CloseConnection
    case 6: // MessageError
      break;

    case 3: // LocateRequest
      // For portable interceptor usage
      ((LocateRequestMessage) miniMessage).setOrb((com.ibm.CORBA.iiop.ORB) orb);
      break;

    case 4: // LocateReply
    case 7: // Fragment
      break;

    default:
      if (Trc.enabled(3)) {
        Trc.complete(Trc.FINEST, CLASS, "createStreamObject:1736");
      }
      throw new INTERNAL("Bad GIOP message type:0x" + Integer.toHexString(miniMessage.getType()), 1229125000,
          CompletionStatus.COMPLETED_NO);
    }

    IIOPInputStream iiop;
    try {
      iiop = (IIOPInputStream) AccessController.doPrivileged(new PrivilegedExceptionAction() {
        @Override
        public Object run() throws IOException {
          IIOPInputStream iiop = new IIOPInputStream(conn, buffer, miniMessage, startMsgPointer);
          return iiop;
        }
      });
    } catch (PrivilegedActionException e) {
      throw e.getException();
    }

    if (Trc.enabled(3)) {
      Trc.complete(Trc.FINEST, CLASS, "createStreamObject:1731");
    }

    return iiop;

  }

  /**
   * Reads until at least minBytesToRead have arrived, each read asking for the room left up to
   * maxBytesToRead. Example: min 7, max 1000 and a first read of 3 give a second read of up to
   * 997. A negative count means end of stream and throws EOFException. Only reads into buf move
   * endDataOffset and bytesAlreadyRead.
   */
  private void readMoreData(byte[] buffer, int offsetIn, int minBytesToRead, int maxBytesToRead, boolean exactTimeout)
      throws IOException {
    boolean readASingleByte = exactTimeout;
    int bytes_read = 0;
    int totalRead = 0;
    int exceptionCount = 0;
    int ioExceptionCount = 0;
    int offset = offsetIn;

    do {
      try {
        offset = offsetIn + totalRead;
        int maxBytesToRead_updated = maxBytesToRead - totalRead;
        if (readASingleByte) {
          try {
            // while blocked waiting for the first byte the connection
            // does not count as processing input
            setProcessingInput(false);
            bytes_read = inputStream.read(buffer, offset, 1);
          } finally {
            setProcessingInput(true);
          }
        } else {
          bytes_read = inputStream.read(buffer, offset, maxBytesToRead_updated);
        }
        // a successful read resets the retry counters
        exceptionCount = 0;
        ioExceptionCount = 0;
      } catch (SocketTimeoutException Ste) {
        // SocketTimeoutException is an InterruptedIOException, so it must be caught first to be
        // rethrown at once instead of retried.
        throw Ste;
      } catch (InterruptedIOException Iioe) {
        ioExceptionCount = ioExceptionCount + 1;
        // Bytes an interrupted read still transferred are counted; other interrupted reads and
        // socket errors are retried until five come in a row.
        bytes_read = Iioe.bytesTransferred;
        if (ioExceptionCount >= 5) {
          throw Iioe;
        }
      } catch (SocketException se) {
        bytes_read = 0;
        exceptionCount = exceptionCount + 1;
        if (exceptionCount >= 5) {
          throw se;
        } // declare problem and give up.
      }
      if (bytes_read < 0) {
        if (Trc.enabled(3)) {
          Trc.info(Trc.FINEST, CLASS, "readMoreData:1798", " Reached the end of the stream -- ConnId:" + this.hashCode());
        }

        throw new EOFException("Reached the end of the stream");
      }

      totalRead += bytes_read;
      // Once any byte has arrived, later reads in this call are no longer limited to one byte.
      readASingleByte = readASingleByte && (0 == totalRead);
    } while (totalRead < minBytesToRead);

    if (buffer == buf) {
      // Advance indexes by the total number of bytes actually read
      endDataOffset += totalRead;
      bytesAlreadyRead += totalRead;
    }
  }

  // Reports an unsupported GIOP version to the peer with a one-way MessageError.
  public void sendGIOPExceptionMessage(final GIOPVersionException e) {
    final ORB orb = this.orb;

    IIOPOutputStream output = (IIOPOutputStream) AccessController.doPrivileged(new PrivilegedAction() {
      @Override
      public Object run() {

        return new IIOPOutputStream(orb, Connection.this);
      }
    });

    Message localMsg = new MessageErrorMessage((byte) 1, orb.getMaxGIOPMinor());
    output.setMessage(localMsg);

    if (!useCFW) {
      localMsg.write(output);
    }

    send(output, true);
  }

  /**
   * Precondition: the request is still in out_calls, which means its send has not returned. The
   * waiting caller then gets a COMM_FAILURE COMPLETED_MAYBE carrying the reason's message and the
   * current state.
   */
  public void notifyErrorResponse(int requestId, Exception reason) {


    OutCallDesc call = (OutCallDesc) out_calls.get(requestId);
    CompletionStatus reasonCompleted = CompletionStatus.COMPLETED_MAYBE;
    call.setResponse(new COMM_FAILURE("notifyErrorResponse:1855" + ", reason=" + reason.getMessage() + ", state="
        + state, 1229124358, reasonCompleted));
  }

  // Process an incoming message.
  public void processInput(IIOPInputStream input) {
    processInput((IIOPReader) input);
  }

  public void processInput(IIOPReader input) {

    if (Trc.enabled(3)) {
      Trc.begin(Trc.FINEST, CLASS, "processInput:1920");
    }

    // if this is the first fragment, create a fifoQueue
    handleFirstFragment(input);

    // Get the message type and Id
    Message msg = (Message) input.getMessage();

    int msgType = msg.getType();

    Integer requestId = msg.getRequestId();


    int r = 0;

    if (Trc.enabled(3)) {
      Trc.info(Trc.FINEST, "messageType=" + msg.getTypeName(), CLASS, "processInput:1930");
    }

    /*
     * Requests are dispatched to the request handler, replies are handed to
     * the waiting caller (or its fragment queue), cancels and fragments go to
     * the fragment queues, a CloseConnection or any other message closes the
     * connection.
     */

    switch (msgType) {

    case 1: // Reply
    case 4: // LocateReply
      OutCallDesc call = (OutCallDesc) out_calls.get(requestId); // leave in queue until the end

      // A reply for a caller that is gone or already answered matters only to a fragment reader.
      // An exception status is pushed to the head of that queue, so the next getNextFragment
      // throws it.
      if (null == call || call.isResponseSet()) {

        LinkedList fifoQueue = (LinkedList) fragments.get(requestId);

        if (fifoQueue != null) {
          synchronized (fifoQueue) {
            if (msgType == 1) {
              ReplyMessage rmsg = (ReplyMessage) msg;
              switch (rmsg.getReplyStatus()) {
              case 2: // SYSTEM_EXCEPTION
                fifoQueue.addFirst(rmsg.getSystemException());
                break;
              case 1: // USER_EXCEPTION
                fifoQueue.addFirst(rmsg.getExceptionId());
                break;
              }
            } else // GIOP LRM

            {
              LocateReplyMessage lrm = (LocateReplyMessage) msg;
              if (lrm.getLocateReplyStatus() == 4) fifoQueue.addFirst(lrm.getSystemException());

            }

            // notify, not notifyAll: one thread reads each request's fragments.
            fifoQueue.notify(); // wake the reader of the fragments
          } // end of sync block

        } // fifoQueue not found

        break;
      }


      // Wakes the sender blocked in getCallStream; the call stays in out_calls until that send
      // returns.
      call.setResponse(input);
      break;

    case 0: // Request
    case 3: // LocateRequest
      // Marks that a reply will follow, so under CFW the call link is kept here and destroyed
      // later by requestCleanUp.
      r = 1;// responseExpected

      // With a work queue the request runs on a pool thread. Otherwise it runs on this reader
      // thread, counted by requestBegins and requestEnds so that isBusy and cleanUp see it.
      if (orb.useWorkQueue()) {
        WorkUnitImpl task = new WorkUnitImpl(server.getRequestHandler(), this, input);
        orb.getThreadPool().startWorkerThread(task);
      } else {

        requestBegins();
        try {
          doWork(server.getRequestHandler(), input);
        } finally {
          requestEnds();
        }
      }

      break;

    case 2: // CancelRequest
      // Tell the thread reading the fragments of this request that it was cancelled.
      LinkedList ccrList = (LinkedList) fragments.get(requestId);

      if (ccrList != null) {
        synchronized (ccrList) {
          ccrList.addFirst(CANCEL_REQUEST);
          ccrList.notify();
        }
      }

      break;

    case 5: // CloseConnection
      // The peer closed the connection in an orderly way, so pending calls fail with COMPLETED_NO.
      purge_calls(Reason.CONN_REBIND);
      break;

    case 7: // Fragment
      LinkedList fifoQueue = (LinkedList) fragments.get(requestId);
      if (fifoQueue != null) // can happen if an illegal fragment is received
      {
        synchronized (fifoQueue) {
          // The last fragment also gets END_FRAG and its queue leaves the table, so later
          // fragments with the same id are treated as orphaned.
          fifoQueue.add(input);

          // check last fragment flag
          if (!msg.isFragmentToFollow()) {
            fifoQueue.add(END_FRAG);
            fragments.remove(requestId);
          }

          fifoQueue.notify();
        }
      } else {
        if (Trc.enabled(3)) {
          Trc.info(Trc.FINEST, "Ignoring orphaned fragment (reqId=", Trc.str(requestId), ")", CLASS, "processInput:2044");
        }
      }
      break;

    case 6: // MessageError
    default:
      // Abort connection and cancel all calls...

      purge_calls(Reason.CONN_ABORT);
      break;
    }

    // Under CFW, every message other than a request ends its call link here.
    if (useCFW && r == 0) {
      callLink.destroy(null);
    }

    if (Trc.enabled(3)) {
      Trc.complete(Trc.FINEST, CLASS, "processInput:2062");
    }
  }

  /**
   * Creates a fresh queue whenever a message says more fragments follow, replacing any queue
   * already under that id. Replies qualify only while their caller still waits unanswered, and
   * Fragment messages never start a queue.
   */
  public void handleFirstFragment(IIOPReader input) {
    // get the request message
    Message msg = (Message) input.getMessage();

    Integer requestId = msg.getRequestId();

    // Should a fragment queue be set up?
    if (msg.isFragmentToFollow()) {

      switch (msg.getType()) {
      case 1: // Reply
      case 4: // LocateReply
        OutCallDesc call = (OutCallDesc) out_calls.get(requestId);

        // if call not found or response already set
        // we should not put this into the fragments hashtable
        if (null == call || call.isResponseSet()) {

          return;
        }

        break;

      case 7: // Fragment

        return;
      }

      LinkedList ll = new LinkedList();
      fragments.put(requestId, ll);

      // The queue is handed to the stream that reads this message so it can reach the fragments
      // still to come.
      if (input instanceof IIOPInputStream) {
        ((IIOPInputStream) input).setFragmentsList(ll);
      }

      if (Trc.enabled(3)) {
        Trc.info(Trc.FINEST, "request Id =" + requestId.toString(), CLASS, "handleFirstFragment:1828");
      }

    }
  }

  /**
   * Close the connection.
   */
  public void purge_calls() {
    // FAILING is not CONN_REBIND, so this behaves as an abort: pending calls get COMPLETED_MAYBE.
    purge_calls(Reason.FAILING);
  }


  /**
   * Shuts the connection down once. If the state is already ABORT, CLOSE_RECVD or CLOSED, it only
   * moves to CLOSED. Otherwise CONN_REBIND leads to CLOSE_RECVD with COMPLETED_NO, and any other
   * reason to ABORT with COMPLETED_MAYBE. CLOSE_SENT and FAILING do not count as closed, so
   * cleanUp and send can set them just before calling this.
   */
  private synchronized void purge_calls(Reason reason) {
    if (Trc.enabled(3)) {
      Trc.begin2(Trc.FINEST, reason, state, CLASS, "purge_calls:2122");
    }

    if (state == State.ABORT || state == State.CLOSE_RECVD || state == State.CLOSED) {

      if (state != State.CLOSED) {
        setState(State.CLOSED);
      }

      if (Trc.enabled(3)) {
        Trc.complete(Trc.FINEST, CLASS, "purge_calls:2139");
      }

      return;
    }

    CompletionStatus reasonCompleted;
    int MinorCode;

    if (reason == Reason.CONN_REBIND)
    {
      setState(State.CLOSE_RECVD);
      reasonCompleted = CompletionStatus.COMPLETED_NO;
      MinorCode = 1229124357;
    } else {
      setState(State.ABORT);
      reasonCompleted = CompletionStatus.COMPLETED_MAYBE;
      if (writeTimeoutOccured) {
        MinorCode = 1229126405;
      } else {
        MinorCode = 1229124358;
      }
    }

    COMM_FAILURE Ce = new COMM_FAILURE("purge_calls:2164 " + reason + ", " + state, MinorCode, reasonCompleted);


    // Without CFW, every waiting call and every unfinished fragment queue receives the same
    // COMM_FAILURE, and out_calls is emptied afterwards.
    if (!useCFW) {
      for (Enumeration r = out_calls.elements(); r.hasMoreElements();) {
        try {
          OutCallDesc call = (OutCallDesc) r.nextElement();
          if (call != null) {
            call.setResponse(Ce);
          }
        } catch (NoSuchElementException e) {
          if (Trc.enabled(3)) {
            Trc.info(Trc.FINEST, e.getMessage(), CLASS, "purge_calls:2183");
          }
        }
      }

      for (Enumeration e = fragments.elements(); e.hasMoreElements();) {
        LinkedList ll = (LinkedList) e.nextElement();
        synchronized (ll) {
          Object o = null;

          try {
            // A queue whose last element was END_FRAG gets no failure; any other queue gets the
            // failure at its head and its reader is woken.
            o = ll.removeLast();
          } catch (NoSuchElementException exc) {}

          if (o != END_FRAG) {
            ll.addFirst(Ce);
            ll.notify();
          }
        } // end sync block
      } // purge fragments

      out_calls.clear();
    } // if useCFW false

    // The endpoints are saved before the transport is removed so that error messages and getters
    // can still name them.
    if (transportConnection != null) {
      localPort = transportConnection.getLocalPort();
      remotePort = transportConnection.getRemotePort();
      remoteHost = transportConnection.getRemoteHost();
      localHost = transportConnection.getLocalHost();
      transportConnection.removeConnection();
    }
    setState(State.CLOSED);

    if (Trc.enabled(3)) {
      Trc.complete(Trc.FINEST, CLASS, "purge_calls:2232");
    }
  } // purge_calls

  /**
   * Switching to ESTABLISHED wakes every thread blocked in checkEstablished or isClosed.
   */
  @Override
  public void setStreams(InputStream inp, OutputStream out, TransportConnection tc) {
    if (Trc.enabled(3)) {
      Trc.info(Trc.FINEST, "setting streams into " + this + ",  transport conn params:"
          + tc.getConnectionParameterString(), CLASS, "setStreams:2253");
    }
    inputStream = inp;
    outputStream = out;

    transportConnection = tc;

    setState(State.ESTABLISHED);
  }

  /**
   * Switches to CFW mode; the channel's reader and writer become the connection's streams.
   */
  public void setContext(TransportConnection tc, GIOPConnectionContext giopConnCtx) {
    useCFW = true;
    this.giopConnCtx = giopConnCtx;
    inputContext = (MessageReader) giopConnCtx.getReadInterface();
    outputContext = (MessageWriter) giopConnCtx.getWriteInterface();
    setStreams(inputContext, outputContext, tc);
  }

  /**
   * The partner version and code sets come from the channel profile before the streams are set, so
   * they are known once the connection is established.
   */
  public void setContext(TransportConnection tc, GIOPConnectionContext giopConnCtx, GIOPConnectionProfile pi) {
    setPartnerVersion(PartnerVersionUtil.unpackMajor(pi.getPartnerVersion()),
        PartnerVersionUtil.unpackMinor(pi.getPartnerVersion()), pi.getPartnerExtended());

    com.ibm.CORBA.iiop.CodeSetComponentInfo codeSets = pi.getCodeSetComponentInfo();
    if (codeSets != null) {
      setCodeSets(codeSets);
    }

    setContext(tc, giopConnCtx);
  }

  /**
   * Copies the code sets, partner version and stream format version that the channel already
   * negotiated.
   */
  public void setContext(CallLink callLink, TransportConnection tc, GIOPConnectionContext giopConnCtx) {
    this.callLink = callLink;
    setGIOPConnectionInfo(giopConnCtx.getGIOPConnectionInfo());
    setContext(tc, giopConnCtx);
  }

  private void setGIOPConnectionInfo(GIOPConnectionInfo connInfo) {
    setCodeSets(connInfo.getCharCodeSet(), connInfo.getWCharCodeSet());
    setPartnerVersion(connInfo.getPartnerMajor(), connInfo.getPartnerMinor(), connInfo.getPartnerExtended());
    setStreamFormatVersion(connInfo.getStreamFormatVersion());
  }

  // Get native code set components from the local ORB.
  public com.ibm.CORBA.iiop.CodeSetComponentInfo getCodeSetComponentInfo() {
    return orb.getCodeSetComponentInfo();
  }

  /**
   * Only the state changes. A later purge_calls sees ABORT and just moves to CLOSED, and
   * checkEstablished throws TRANSIENT from now on.
   */
  @Override
  public void abortConnection() {
    setState(State.ABORT);
  }

  public IIOPReader invoke(IIOPOutputStream output) throws org.omg.CORBA.SystemException {
    return send(output, false);
  }

  /**
   * preWrite tells the transport whether a reply will follow. Without CFW the stream is flushed so
   * the message leaves at once.
   */
  private void write(IIOPOutputStream output, boolean responseExpected) throws IOException {
    if (transportConnection != null) {
      transportConnection.preWrite(responseExpected);
    }

    if (useCFW) {
      output.writeTo(callLink, giopConnCtx);
    } else {
      output.writeTo(outputStream);
      outputStream.flush();
    }
  }

  /**
   * Sends the message held by the output stream. Unless the message is
   * one-way, waits for the response and returns it. The request is
   * registered in out_calls while this method runs.
   */
  public IIOPReader send(IIOPOutputStream output, boolean oneWay) {

    IIOPReader reply = null;
    Integer requestId = null;
    OutCallDesc call = null;


    // From now on isBusy can report this connection idle.
    newConnection = false;

    Message msg = (Message) output.getMessage();

    requestId = msg.getRequestId();

    int type = msg.getType();

    if (Trc.enabled(3)) {
      Trc.begin1(Trc.FINEST, "reqID=" + requestId + " type=" + msg.getTypeName(), CLASS, "send:2394");
    }

    // A Fragment continues a message whose call was registered earlier, so no new entry is made
    // and the lookup may return null.
    if (type == 7) {
      // A fragment continues a request already registered in out_calls.
      call = (OutCallDesc) out_calls.get(requestId);

    } else {
      call = new OutCallDesc();
      out_calls.put(requestId, call);
    }

    try {

      try {
        checkEstablished();
        write(output, !oneWay);
        output.lastFragSent();

      } catch (Exception se) {
        // A socket write timeout becomes NO_RESPONSE, and a socket or TRANSIENT error after a
        // write timeout becomes COMM_FAILURE; in both cases the connection stays open.
        if (se instanceof IIOPOutputStream.SocketWriteTimeOutException) {
          SystemException e = new NO_RESPONSE(se.getMessage(), 1229126405, CompletionStatus.COMPLETED_NO);
          e.initCause(se.getCause());
          throw e;
        } else if ((se instanceof SocketException || se instanceof TRANSIENT) && writeTimeoutOccured) {
          SystemException e = new COMM_FAILURE("Error sending to remote host = " + getRemoteHost() + " port = "
              + getRemotePort(), 1229126405, CompletionStatus.COMPLETED_NO);
          e.initCause(se);
          throw e;
        } else {
          // Any other write failure moves the state to FAILING and then purges. FAILING does not
          // count as closed, so purge_calls fails every other pending call too.
          setState(State.FAILING);
          purge_calls(Reason.CONN_ABORT);
          SystemException e = new COMM_FAILURE(se.toString(), 1229124368, CompletionStatus.COMPLETED_NO);
          e.initCause(se);
          throw e;
        }
      }

      // With multiplicity above 1, the caller's share of the connection ends once the message is
      // written, not when the reply arrives. When usage reaches zero, taken is cleared and the
      // connection joins freeList. The check after add takes it off again if another thread raised
      // usage in between. Example: usage 1 drops to 0 and the connection is added.
      if (connectionMultiplicity > 1) {
        int remaining = usage.decrementAndGet();
        if (remaining == 0) {
          taken.set(false);
          if (usage.get() == 0) {
            freeList.add(this);
            if (usage.get() != 0) {
              freeList.remove(this);
            }
          }
        }
      }

      if (!oneWay) {

        if (transportConnection != null) {
          transportConnection.preReply();
        }

        reply = getCallStream(call, msg, requestId);

      } else {
        if (Trc.enabled(3)) {
          Trc.complete(Trc.FINEST, "reqID=" + requestId + ":one-way", CLASS, "send:2454");
        }

        return null;
      }
    } finally {

      /*
       * Every request put in out_calls is removed when send() exits.
       */
      out_calls.remove(requestId);
    }

    // Without CFW, a reply with more fragments to follow has its message read from the reply
    // stream here, and the first fragment is trace-logged.
    if (false == useCFW) {
      Message m = (Message) reply.getMessage();
      if (m.isFragmentToFollow()) {
        m.read((EncoderInputStream) reply);

        if (reply.isFirstFragment()) {
          reply.logCommTrace();
        }
      }
    }

    if (Trc.enabled(3)) {
      Trc.complete(Trc.FINEST, "reqID=" + requestId + " type=" + msg.getTypeName(), CLASS, "send:2485");
    }

    return reply;
  }

  /**
   * Waits for processInput or purge_calls to set the response. LocateRequests use the locate
   * timeout and other messages the request timeout; 0 means no deadline. After each wake the
   * remaining time is recomputed, and at or below zero a NO_RESPONSE becomes the response.
   * Example: a 5000 ms timeout and a wake after 2000 ms leave 3000 ms. A SystemException response
   * is thrown; anything else is returned as the reader.
   */
  private IIOPReader getCallStream(OutCallDesc call, Message msg, int requestId) {
    Object resp = null;
    int thisTimeout = (msg instanceof LocateRequestMessage) ? locateTimeout : requestTimeout;
    boolean timed_out = (thisTimeout != 0);

    long deadline = timed_out ? System.currentTimeMillis() + thisTimeout : 0;
    long timeout = thisTimeout;
    while ((resp = call.getResponse()) == null) {
      try {
        call.waitForResponse(timeout);
      } catch (InterruptedException ie) {
        // Only when the ORB allows user interrupts does an interrupt end the wait; otherwise it is
        // traced and waiting goes on.
        if (allowUserInterrupt) {
          call.setResponse(new NO_RESPONSE("Request " + requestId + " interrupted by user", 1229126403,
              CompletionStatus.COMPLETED_MAYBE));
          continue; // wake up
        }

        if (Trc.enabled(3)) {
          Trc.warn(ie, CLASS, "getCallStream:2523");
        }
      }

      if (timed_out) {
        timeout = deadline - System.currentTimeMillis();

        if (timeout <= 0) {
          call.setResponse(new NO_RESPONSE("Request " + requestId + " timed out", 1229126401,
              CompletionStatus.COMPLETED_MAYBE));
        }
      }
    }

    if (resp instanceof SystemException) {


      // Under CFW the channel is told the request is over before the exception reaches the caller.
      if (useCFW) {
        giopConnCtx.finishRequest(requestId);
      }

      Trc.ffdc((SystemException) resp, CLASS, "getCallStream:2547");
      throw (SystemException) resp;
    }


    return (IIOPReader) resp;
  }

  /**
   * Sends a fragment or a fragmented request message.
   */
  public void sendFragment(IIOPOutputStream output, int messageId, int messageType, boolean isFromReader)
      throws Exception {

    OutCallDesc call = null;
    Integer requestId = messageId;

    newConnection = false;

    try {
      checkEstablished();

      // Holding the connection monitor keeps registration from interleaving with purge_calls,
      // which runs under the same monitor.
      synchronized (this) {
        switch (messageType) {
        case 0: // Request
        case 3: // LocateRequest
          if (isFromReader) {
            call = output.getCall();
          } else {
            call = new OutCallDesc();
            out_calls.put(requestId, call);
            output.setCall(call); // make this call accessible
          }

          // stop sending if the call already has an exception response
          SystemException responseException = call.getResponseException();
          if (responseException != null) {
            Trc.ffdc(responseException, CLASS, "sendFragment:2254");
            throw responseException;
          }
          break;
        case 2: // CancelRequest
          out_calls.remove(requestId);
          break;
        }
      } // end sync

      write(output, false); // no response expected

    } catch (Exception e) {
      Trc.warn(e, CLASS, "sendFragment:2606");

      out_calls.remove(requestId);

      if (e instanceof IIOPOutputStream.SocketWriteTimeOutException) {
        SystemException toThrow = new NO_RESPONSE(e.getMessage(), 1229126405,
            CompletionStatus.COMPLETED_NO);
        toThrow.initCause(e.getCause());
        throw toThrow;
      }

      else if (e instanceof SocketException || e instanceof TRANSIENT) {
        if (writeTimeoutOccured) {
          SystemException toThrow = new COMM_FAILURE("Error sending fragment to remote host = " + getRemoteHost()
              + " port = " + getRemotePort(), 1229126405, CompletionStatus.COMPLETED_NO);
          toThrow.initCause(e);
          throw toThrow;
        } else {
          SystemException toThrow = new COMM_FAILURE("Error sending fragment to remote host = " + getRemoteHost()
              + " port = " + getRemotePort(), 1229124368, CompletionStatus.COMPLETED_NO);
          toThrow.initCause(e);
          throw toThrow;
        }
      }
      // Other exceptions, including an exception response found on the call, are rethrown
      // unchanged.
      throw e;
    }
  }

  // Send a server reply message.
  // Just marshal the IIOPOutputStream in queue and send
  // it to the client.
  public void sendReply(IIOPOutputStream output) {
    if (Trc.enabled(3)) {
      Trc.begin(Trc.FINEST, CLASS, "sendReply:2654");
    }

    try {
      checkEstablished();

      try {

        write(output, false); // no response expected
      } catch (Exception se) {

        Trc.ffdc(se, CLASS, "sendReply:2660");

        if ((se instanceof IIOPOutputStream.SocketWriteTimeOutException) || writeTimeoutOccured) {
          SystemException toThrow = new COMM_FAILURE("Error sending reply to remote host = " + getRemoteHost()
              + " port = " + getRemotePort(), 1229126405, CompletionStatus.COMPLETED_YES);
          toThrow.initCause(se);
          throw toThrow;
        } else {
          throw se;
        }
      }


      // Once a reply that carried the initial contexts has reached a partner that caches contexts,
      // later replies leave them out.
      if (output instanceof ServerResponseImpl
          && PartnerVersionUtil.requestContextsAreCached(partnerMajor, partnerMinor, partnerExtended)) {
        // after one reply with the initial contexts, no more are necessary.

        if (((ServerResponseImpl) output).replyHasInitialContexts()) {
          setPostInitialReplyContexts();
        }
      }

    } catch (Exception e) {
      Trc.warn(e, CLASS, "sendReply:2686");
      return;
    }

    if (Trc.enabled(3)) {
      Trc.complete(Trc.FINEST, CLASS, "sendReply:2690");
    }
  } // sendReply(IIOPOutputStream)

  /**
   ** Waits up to the fragment timeout for the next fragment of the request
   ** <code>requestId</code> to be queued in <code>ll</code> by the reader
   ** thread and returns it.
   **/

  public IIOPInputStream getNextFragment(int requestId, LinkedList ll) {

    long timeout;
    long deadline = System.currentTimeMillis() + fragTimeout;
    Object frag;
    Integer fragkey = requestId;

    if (null == ll) {
      throw new MARSHAL("Request " + requestId + ":read beyond end of data. No fragments available.",
          1229125825,
          CompletionStatus.COMPLETED_MAYBE);
    }

    // Thread.interrupted() is evaluated first, so the interrupt flag is cleared even when user
    // interrupts are not allowed.
    if (Thread.interrupted() && allowUserInterrupt) // resets the interrupted flag of the thread
    {
      fragments.remove(fragkey);
      throw new NO_RESPONSE("Request " + requestId + " interrupted by user", 1229126403,
          CompletionStatus.COMPLETED_MAYBE);
    }

    synchronized (ll) {
      // Waits until the reader thread adds something. Example: fragTimeout 3000 sets a deadline
      // 3000 ms after entry, and each wake waits only for the time left.
      for (timeout = fragTimeout; ll.isEmpty();) {
        try {
          ll.wait(timeout);
        } catch (InterruptedException ie) {
          if (allowUserInterrupt) {
            fragments.remove(fragkey);
            throw new NO_RESPONSE("Request " + requestId + " interrupted by user", 1229126403,
                CompletionStatus.COMPLETED_MAYBE);
          }

          if (Trc.enabled(3)) {
            Trc.warn(ie, CLASS, "getNextFragment:2341");
          }

        }

        if (finiteFragTimeout) {
          timeout = deadline - System.currentTimeMillis();

          if (timeout <= 0) {
            fragments.remove(fragkey);
            throw new NO_RESPONSE("Request " + requestId + ":fragment timed out", 1229126402,
                CompletionStatus.COMPLETED_MAYBE);
          }
        }
      }

      frag = ll.removeFirst();

      // Test if a cancel request has occurred
      if (frag == CANCEL_REQUEST) {
        fragments.remove(fragkey);
        throw new CancelRequestException();
      }

      // a system exception reply, or the failure queued by purge_calls
      if (frag instanceof SystemException)

      {
        fragments.remove(fragkey);
        SystemException e = (SystemException) frag;
        throw e;
      }

      // A String is the exception id of a user exception reply, queued by processInput.
      if (frag instanceof String) // exception id of a user exception reply
      {
        fragments.remove(fragkey);
        throw new UNKNOWN((String) frag, 1229127326, CompletionStatus.COMPLETED_MAYBE);
      }

      if (frag == END_FRAG) {
        fragments.remove(fragkey);
        throw new MARSHAL("Request " + requestId + ":read beyond end of data. No fragments available.",
            1229125825,
            CompletionStatus.COMPLETED_NO);
      }

    } // end of synch block

    return (IIOPInputStream) frag;

  }

  /**
   * Always throws INTERNAL after recording an FFDC; getFVD and getBases below behave the same way.
   */
  @Override
  public String getImplementation(String repositoryId) {
    INTERNAL ie = new INTERNAL(CLASS + "." + "getImplementation" + " no longer in use", 1229125056,
        CompletionStatus.COMPLETED_MAYBE);
    Trc.ffdc(ie, CLASS, "getImplementation:2797");
    throw ie;
  }

  @Override
  public FullValueDescription getFVD(java.lang.String repositoryId) {
    INTERNAL ie = new INTERNAL(CLASS + "." + "getFVD" + " no longer in use", 1229125057,
        CompletionStatus.COMPLETED_MAYBE);
    Trc.ffdc(ie, CLASS, "getFVD:2808");
    throw ie;
  }


  @Override
  public String[] getBases(String repositoryId) {
    INTERNAL ie = new INTERNAL(CLASS + "." + "getBases" + " no longer in use", 1229125058,
        CompletionStatus.COMPLETED_MAYBE);
    Trc.ffdc(ie, CLASS, "getBases:2818");
    throw ie;
  }

  /**
   * Uses the version of the first incoming message, or 1.0 if none has been read. Nothing is
   * registered in out_calls, and an IOException is only recorded.
   */
  private void sendCloseConnection() {
    Message closeMsg = new Message(GIOPMajor, GIOPMinor);
    closeMsg.setType(5); // CloseConnection
    IIOPOutputStream output = (IIOPOutputStream) orb.newOutputStream(this, GIOPMajor, GIOPMinor);
    if (!useCFW) {
      closeMsg.write(output);
    }
    output.setMessage(closeMsg);
    try {
      write(output, false);
    } catch (IOException e) {
      Trc.ffdc(e, CLASS, "sendCloseConnection:2843");
    }
  }

  @Override
  public boolean isBusy() {
    if (useCFW) {
      return ((GIOPConnection) giopConnCtx).isBusy();
    }
    if (!isProcessingInput() && requestCount <= 0 && out_calls.size() <= 0 && !newConnection) {
      return false;
    }
    return true;
  }

  @Override
  public synchronized void cleanUp() throws Exception {
    if (Trc.enabled(3)) {
      Trc.info(Trc.FINEST, "cleaning up " + this, CLASS, "cleanUp:2889");
    }
    if (!isProcessingInput() && requestCount <= 0 && out_calls.size() <= 0) {
      try {
        if (isServer) {
          sendCloseConnection();
          setState(State.CLOSE_SENT);
        }
      } catch (Exception e) {
        Trc.ffdc(e, CLASS, "cleanUp:2903");
      } finally {
        purge_calls(Reason.CONN_REBIND);
      }
      if (codeBaseServerIOR != null && codeBaseServerIOR.getProfile() instanceof com.ibm.rmi.Profile) {
        ((com.ibm.rmi.Profile) codeBaseServerIOR.getProfile()).setConnection(null);
      }
      codeBaseServerIOR = null;
      requestContexts = null;
      replyContexts = null;
      connectionContexts = null;
      return;
    }
    throw new Exception("Connection is busy");
  }

  /**
   * Synchronized, since requests can begin and end on different threads at once; the count feeds
   * isBusy and cleanUp.
   */
  public synchronized void requestBegins() {
    if (Trc.enabled(3)) {
      Trc.info(Trc.FINEST, CLASS, "requestBegins:2934");
    }
    if (pmiServer != null) {
      pmiServer.newRequest();
    }
    requestCount++;
  }

  public synchronized void requestEnds() {
    if (Trc.enabled(3)) {
      Trc.info(Trc.FINEST, CLASS, "requestEnds:2951");
    }
    if (pmiServer != null) {
      pmiServer.requestCompleted();
    }
    requestCount--;
  }

  /**
   * Finishes a request that doWork left for later because it needed delayed processing, then does
   * the cleanup that doWork skipped.
   */
  public void doDelayedRequestWork(RequestHandler handler, IIOPReader input) {
    if (Trc.enabled(3)) {
      Trc.begin1(Trc.FINEST, this, CLASS, "doDelayedWork:2966");
    }
    Message msg = (Message) input.getMessage();
    requestCleanUp(input, doRequestWork(handler, (ServerRequestReader) input, (RequestMessage) msg));
    if (Trc.enabled(3)) {
      Trc.complete(Trc.FINEST, CLASS, "doDelayedWork:2973");
    }
  }

  /**
   * Blocks while the connection is OPENING; any state other than ESTABLISHED counts as closed.
   */
  public boolean isClosed() {
    waitForStateChange(State.OPENING);
    return state != State.ESTABLISHED;
  }

  /**
   * Handles one incoming Request or LocateRequest on the current thread. Without CFW, a fragmented
   * message is first read in full, and a cancel during that read ends the work silently. The
   * finally block runs cleanup unless the request was delayed.
   */
  public void doWork(RequestHandler handler, IIOPReader input) {
    if (Trc.enabled(3)) {
      Trc.begin1(Trc.FINEST, this, CLASS, "doWork:2993");
    }
    Integer requestId = input.getMessage().getRequestId();
    IIOPOutputStream output = null;
    Message msg = (Message) input.getMessage();
    try {
      if (!useCFW && (msg.getType() == 7 || msg.isFragmentToFollow())) {
        try {
          msg.read((EncoderInputStream) input);
          if (input.isFirstFragment()) {
            input.logCommTrace();
          }
        } catch (CancelRequestException e) {
          if (Trc.enabled(3)) {
            Trc.complete(Trc.FINEST, "REQUEST CANCELLED for Request Id : " + requestId, CLASS, "doWork:3009");
          }
          return;
        }
      }
      newConnection = false;
      if (Trc.enabled(3)) {
        Trc.info(Trc.FINE, "msgType=", Trc.str(msg.getType()), CLASS, "doWork:3026");
      }
      switch (msg.getType()) {
      case 0: // Request
        ServerRequestReader request = (ServerRequestReader) input;
        // Two-way requests on a closed connection are dropped because no reply could be sent;
        // one-way requests still run.
        if (isClosed() && !request.isOneWay()) {
          if (Trc.enabled(3)) {
            Trc.complete(Trc.FINEST, "Abandon respondTo for Request Id : " + requestId + " - connection is closed",
                CLASS, "doWork:3036");
          }
          return;
        }
        request.runInterceptors();
        // The client used an addressing mode this side cannot resolve, so it gets a reply asking
        // for the connection's disposition and the handler is not called.
        if (((RequestMessage) msg).needsReAddressing()) {
          output = (IIOPOutputStream) request.createNeedsAddressingMode(addressingDisposition);
          sendReply(output);
          return;
        }
        output = doRequestWork(handler, request, (RequestMessage) msg);
        return;
      case 2: // CancelRequest
        if (Trc.enabled(3)) {
          Trc.complete(Trc.FINEST, "Received GIOPCancelRequest", CLASS, "doWork:3078");
        }
        return;
      case 3: // LocateRequest
        if (isClosed()) {
          if (Trc.enabled(3)) {
            Trc.complete(Trc.FINEST, "Abandon respondTo for Request Id : " + requestId + " - connection is closed",
                CLASS, "doWork:3066");
          }
          // break instead of return, but either way only the finally block follows.
          break;
        }
        output = doLocateRequestWork(handler, input, (LocateRequestMessage) msg);
        return;
      default:
        if (Trc.enabled(3)) {
          Trc.complete(Trc.FINEST, "Unexpected Message type: ", Trc.str(msg.getType()), CLASS, "doWork:3087");
        }
        return;
      }
    } finally {
      // a delayed request is cleaned up by doDelayedRequestWork
      if (input instanceof ServerRequestReader && ((ServerRequestReader) input).needsDelayedProcessing()) {
        return;
      }
      requestCleanUp(input, output);
    }
  }

  /**
   * Removes any leftover fragment queue for the request and releases and closes the reply stream.
   * Under CFW it ends the call link, and with a work queue it also closes the input.
   */
  private void requestCleanUp(IIOPReader input, IIOPOutputStream output) {
    Integer requestId = input.getMessage().getRequestId();
    if (fragments.containsKey(requestId)) {
      if (Trc.enabled(3)) {
        Trc.info(Trc.FINEST, "Cleaning up fragments for request ID: ", Trc.str(requestId), CLASS,
            "requestCleanUp:3108");
      }
      fragments.remove(requestId);
    }
    if (output != null) {
      output.releaseBuffer();
      output.close();
    }
    if (useCFW) {
      callLink.destroy(null);
    }
    if (orb.useWorkQueue()) {
      try {
        input.close();
      } catch (IOException e) {
        if (Trc.enabled(3)) {
          Trc.info(Trc.FINEST, e, CLASS, "requestCleanUp:3128");
        }
      }
    }
  }

  /**
   * Unless the request already failed, the location service plugin is asked first; a direct IOR
   * from it gets the client a forward reply and the handler is not called. Otherwise the handler
   * builds the response. One-way and delayed requests return without a reply. SystemExceptions and
   * other Throwables become exception replies that are sent, while ThreadDeath aborts the
   * connection and is rethrown.
   */
  private IIOPOutputStream doRequestWork(RequestHandler handler, final ServerRequestReader request,
      RequestMessage msg) {
    IIOPOutputStream output = null;
    try {
      if (!request.hasException() && lsdPlugin != null) {
        IOR directIOR;
        if (lsdPlugin instanceof LSDPlugin_02) {
          directIOR = ((LSDPlugin_02) lsdPlugin).getDirectIOR(msg.getObjectKeyObject(),
              transportConnection.getRemoteHost(), transportConnection.getRemotePort());
        } else {
          directIOR = lsdPlugin.getDirectIOR(msg.getObjectKeyObject().getBytes(),
              transportConnection.getRemoteHost(), transportConnection.getRemotePort());
        }
        if (directIOR != null) {
          // forward the client to the IOR from the location service
          final IOR forwardIOR = directIOR;
          final ReplyMessage reply = new ReplyMessage(null, msg.getRequestId(), 3, msg.getGIOPMajor(),
              msg.getGIOPMinor());
          output = (IIOPOutputStream) AccessController.doPrivileged(new PrivilegedAction() {
            @Override
            public Object run() {
              return new ServerResponseImpl(request, reply, forwardIOR, true);
            }
          });
          sendReply(output);
          return output;
        }
      }
      if (Trc.enabled(3)) {
        Trc.info(Trc.FINE, "Dispatching request to request handler", " - i.e. the ORB", CLASS,
            "doRequestWork:3184");
      }
      try {
        output = (IIOPOutputStream) handler.process(request);
        if (Trc.enabled(3)) {
          Trc.info(Trc.FINEST, "Request handler returned ", output, CLASS, "doRequestWork:3189");
        }
      } catch (Throwable t) {
        Trc.warn("Request handler threw ", t, CLASS, "doRequestWork:3192");
        // Rethrown into the outer handlers below, which turn it into an exception reply.
        throw t;
      }
      if (request.isOneWay()) {
        if (Trc.enabled(3)) {
          Trc.complete(Trc.FINEST, "Request is one-way", CLASS, "doRequestWork:3199");
        }
        return output;
      }
      if (request.needsDelayedProcessing()) {
        if (Trc.enabled(3)) {
          Trc.complete(Trc.FINEST, "This request has been delayed until task completion", CLASS,
              "doRequestWork:3204");
        }
        return output;
      }
    } catch (CancelRequestException e) {
      // The dummy response is not assigned to output, so no reply goes out for a cancelled
      // request.
      request.createDummyExceptionResponse(new TRANSIENT("Request Cancelled", 1330446339,
          CompletionStatus.COMPLETED_NO));
      if (Trc.enabled(3)) {
        Trc.complete(Trc.FINEST, "REQUEST CANCELLED", CLASS, "doRequestWork:3216");
      }
      return output;
    } catch (SystemException e) {
      Trc.warn(e, CLASS, "doRequestWork:3221");
      try {
        output = (IIOPOutputStream) request.createSystemExceptionResponse(e);
      } catch (Exception e1) {
        Trc.warn(e, CLASS, "doRequestWork:3226");
        return output;
      }
    } catch (ThreadDeath death) {
      if (Trc.enabled()) {
        Trc.warn(death.toString(), death, CLASS, "doRequestWork:3237");
      }
      try {
        purge_calls(Reason.CONN_ABORT);
      } catch (Throwable t) {}
      throw death;
    } catch (Throwable t) {
      Trc.warn("Caught an unknown Throwable, ", "marshal SystemException to client", t, CLASS,
          "doRequestWork:3251");
      SystemException unknown = new UNKNOWN(t.toString(), 1229127299, CompletionStatus.COMPLETED_NO);
      unknown.initCause(t);
      try {
        output = (IIOPOutputStream) request.createSystemExceptionResponse(unknown);
      } catch (Exception e1) {
        Trc.warn(t, CLASS, "doRequestWork:3264");
        return output;
      }
    }
    sendReply(output);
    return output;
  }

  /**
   * Answers NEEDS_ADDRESSING_MODE (5) with the connection's disposition when re-addressing is
   * needed. Otherwise an IOR from the location service or the handler gives OBJECT_FORWARD (2) and
   * no IOR gives OBJECT_HERE (1). A SystemException gives LOC_SYSTEM_EXCEPTION (4) from GIOP 1.2
   * on; before 1.2, and for other exceptions, the answer is UNKNOWN_OBJECT (0).
   */
  private IIOPOutputStream doLocateRequestWork(RequestHandler handler, final IIOPReader request,
      final LocateRequestMessage lmsg) {
    int requestId = lmsg.getRequestId();
    IOR ior = null;
    SystemException sysEx = null;
    LocateReplyMessage reply;
    if (lmsg.needsReAddressing()) {
      reply = new LocateReplyMessage(requestId, 5, lmsg.getGIOPMajor(), lmsg.getGIOPMinor());
    } else {
      try {
        if (lsdPlugin != null) {
          if (lsdPlugin instanceof LSDPlugin_02) {
            ior = ((LSDPlugin_02) lsdPlugin).getDirectIOR(lmsg.getObjectKeyObject(),
                transportConnection.getRemoteHost(), transportConnection.getRemotePort());
          } else {
            ior = lsdPlugin.getDirectIOR(lmsg.getObjectKeyObject().getBytes(),
                transportConnection.getRemoteHost(), transportConnection.getRemotePort());
          }
        }
        if (ior == null) {
          ior = handler.locate(lmsg.getObjectKeyObject());
        }
        if (ior == null) {
          reply = new LocateReplyMessage(requestId, 1, lmsg.getGIOPMajor(), lmsg.getGIOPMinor());
        } else {
          reply = new LocateReplyMessage(requestId, 2, lmsg.getGIOPMajor(), lmsg.getGIOPMinor());
        }
      } catch (Exception e) {
        Trc.ffdc(e, CLASS, "doLocateRequestWork:3335");
        if (e instanceof SystemException && !lmsg.preGIOP12()) {
          sysEx = (SystemException) e;
          reply = new LocateReplyMessage(requestId, 4, lmsg.getGIOPMajor(), lmsg.getGIOPMinor());
        } else {
          reply = new LocateReplyMessage(requestId, 0, lmsg.getGIOPMajor(), lmsg.getGIOPMinor());
        }
      }
    }
    IIOPOutputStream output = (IIOPOutputStream) AccessController.doPrivileged(new PrivilegedAction() {
      @Override
      public Object run() {
        return new IIOPOutputStream(request.getConnection().getORB(), request.getConnection(),
            lmsg.getGIOPMajor(), lmsg.getGIOPMinor());
      }
    });
    if (!useCFW) {
      reply.write(output);
    }
    output.setMessage(reply);
    // The body is written in mode 1 and the stream's previous mode is restored before sending.
    byte mode = output.getMode();
    output.setMode((byte) 1);
    if (sysEx != null) {
      Utility.writeSystemException(sysEx, output);
    } else if (lmsg.needsReAddressing()) {
      output.write_short(addressingDisposition);
    } else if (ior != null) {
      ior.write(output);
    }
    output.setMode(mode);
    sendReply(output);
    return output;
  }

  @Override
  public void doReaderWorkOnce() throws Exception {
    try {
      IIOPInputStream input = null;
      try {
        input = createInputStream();
      } catch (IOException e) {
        if (!(e instanceof EOFException) && Trc.enabled()) {
          Trc.warn(e, CLASS, "doReaderWorkOnce:3414");
        }
        purge_calls(Reason.CONN_ABORT);
      }
      if (input != null) {
        processInput(input);
      }
      return;
    } catch (ThreadDeath death) {
      throw death;
    } catch (Error e) {
      if (Trc.enabled()) {
        Trc.warn(e.toString(), e, CLASS, "doReaderWorkOnce:3429");
      }
      try {
        purge_calls(Reason.CONN_ABORT);
      } catch (Throwable t) {}
      throw e;
    } catch (Exception e) {
      Trc.ffdc(e, CLASS, "doReaderWorkOnce:3442");
      try {
        purge_calls(Reason.CONN_ABORT);
      } catch (Throwable t) {}
      throw e;
    }
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(getClass().getName());
    sb.append('@');
    sb.append(Integer.toHexString(hashCode()));
    sb.append(": timeStamp=").append(timeStamp);
    sb.append(", isServer=").append(isServer);
    sb.append(", ").append(state);
    sb.append(", transportConnection: ").append(transportConnection);
    return sb.toString();
  }

  /**
   * Blocks while OPENING, then throws TRANSIENT COMPLETED_NO for any state other than ESTABLISHED,
   * using the write-timeout minor code if a write timed out.
   */
  public void checkEstablished() {
    waitForStateChange(State.OPENING);
    if (state != State.ESTABLISHED) {
      if (writeTimeoutOccured) {
        throw new TRANSIENT("Connection state: " + state + " remote host =" + getRemoteHost() + " port = "
            + getRemotePort(), 1229126405, CompletionStatus.COMPLETED_NO);
      }
      throw new TRANSIENT("Connection state: " + state + " remote host =" + getRemoteHost() + " port = "
          + getRemotePort(), 1229124359, CompletionStatus.COMPLETED_NO);
    }
  }

  /**
   * Like the next two accessors, this blocks while opening and throws TRANSIENT if the connection
   * is not established.
   */
  public TransportConnection getTransportConnection() {
    checkEstablished();
    return transportConnection;
  }

  @Override
  public String getConnectionParameterString() {
    checkEstablished();
    return (transportConnection != null ? transportConnection.getConnectionParameterString() : "");
  }

  public Object getConnectionData() {
    checkEstablished();
    return (transportConnection != null ? transportConnection.getConnectionData() : null);
  }

  /**
   * Per-thread record read by considerForCurrentThread; -1 until a use is recorded.
   */
  private static class UseMeter {
    long lastUse = -1;
  }

  @Override
  public Object getRemoveToken() {
    if (tokenAddedInRemovelList.compareAndSet(false, true)) {
      return removeToken;
    } else {
      return null;
    }

  }

  @Override
  public void setRemoveToken(Object removeToken) {
    this.removeToken = removeToken;
  }

  /**
   * Built once from the ORB load time, the ORB instance number and the transport parameters; the
   * first call blocks until the connection is established.
   */
  private String getConnectionString() {
    if (connectionString == null) {
      final StringBuilder tmp = new StringBuilder();
      tmp.append("P=").append(ORB.orbLoadTime).append(":");
      tmp.append("O=").append(orb.thisInstanceNumber).append(":");
      // getConnectionParameterString ensures that the connection is established.
      tmp.append(getConnectionParameterString());
      connectionString = tmp.toString();
    }
    return connectionString;
  }

  /**
   * Synchronized so the reader thread's changes are seen by threads calling isBusy or cleanUp.
   */
  private synchronized boolean isProcessingInput() {
    return processingInput;
  }

  private synchronized void setProcessingInput(boolean processingInput) {
    this.processingInput = processingInput;
  }

  @Override
  public Socket getSocket() {
    try {
      SocketConnection sc = (SocketConnection) transportConnection;
      return sc.getSocket();
    } catch (ClassCastException cce) {

      Trc.ffdc("Cannot get socket from transportConnection = " + transportConnection, CLASS, "getSocket:3576");
      throw new UnsupportedOperationException("transport does not use sockets");
    }
  }

  /**
   * Package-private access to the shared tables; callers must keep the same locking on fragment
   * queues as this class does.
   */
  Hashtable getFragmentsTable() {
    return fragments;
  }

  ConcurrentHashMap getOutCallsTable() {
    return out_calls;
  }

  /**
   * Constants compared by identity; the number in each name appears only in toString. OPENING is
   * set at construction and ESTABLISHED by setStreams. CLOSE_SENT comes from cleanUp and FAILING
   * from send. CLOSE_RECVD, ABORT and CLOSED come from purge_calls, and abortConnection also sets
   * ABORT.
   */
  public static class State {
    public final static State OPENING = new State("OPENING (1)");
    public final static State ESTABLISHED = new State("ESTABLISHED (2)");
    public final static State CLOSE_SENT = new State("CLOSE_SENT (3)");
    public final static State CLOSE_RECVD = new State("CLOSE_RECVD (4)");
    public final static State ABORT = new State("ABORT (5)");
    public final static State FAILING = new State("FAILING (6)");
    public final static State CLOSED = new State("CLOSED (7)");
    private final String type;

    private State(String type) {
      this.type = "State: " + type;
    }

    @Override
    public String toString() {
      return type;
    }

  }

  /**
   * Why purge_calls runs: CONN_REBIND marks an orderly close and leads to COMPLETED_NO, while
   * every other reason is handled as an abort with COMPLETED_MAYBE.
   */
  public static class Reason {
    public final static Reason CONN_ABORT = new Reason("CONN_ABORT (1)");
    public final static Reason CONN_REBIND = new Reason("CONN_REBIND (2)");

    public final static Reason FAILING = new Reason("FAILING (6)");
    private final String type;

    private Reason(String type) {
      this.type = "Reason: " + type;
    }

    @Override
    public String toString() {
      return type;
    }

  }

  public GIOPClientLink getGiopClientLink() {
    return giopClientLink;
  }

  public GIOPConnectionContext getGiopConnCtx() {
    return giopConnCtx;
  }

  /**
   * Before setStreams there is no transport, so the saved field is used; it is -1 until
   * purge_calls has copied the transport's port.
   */
  public int getRemotePort() {
    return this.transportConnection != null ? this.transportConnection.getRemotePort() : this.remotePort;
  }

  public String getRemoteHost() {
    return this.transportConnection != null ? this.transportConnection.getRemoteHost() : this.remoteHost;
  }

}
