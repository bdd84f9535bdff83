package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.LSDPlugin_02;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.ConnectionKey;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.org.omg.SendingContext.CodeBaseHelper;
import com.ibm.rmi.CodeSetComponentInfo;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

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
 * Maintain GIOP connections.
 */
public class Connection
        implements CDRConnection, PartnerVersion, ORBConnection {
    private static final String thisClassName = "com.ibm.rmi.iiop.Connection";
    private FVDCodeBaseDelegate cbd = null;

    // Connection states, used by setState() and waitForStateChange():
    //    OPENING     - the connection is created but its streams are not set yet.
    //    ESTABLISHED - normal state during normal connection use.
    //    CLOSE_SENT  - a CloseConnection message was sent.
    //    CLOSE_RECVD - a CloseConnection message was received.
    //    ABORT       - the connection was aborted.
    //    FAILING     - a write on the connection failed.
    //    CLOSED      - connection is closed.
    private static final int OPENING = 1;
    private static final int ESTABLISHED = 2;
    private static final int CLOSE_SENT = 3;
    private static final int CLOSE_RECVD = 4;
    private static final int ABORT = 5;
    private static final int FAILING = 6;
    private static final int CLOSED = 7;

    protected long timeStamp = 0;
    protected boolean isServer = false;
    private final Hashtable /*Integer,LinkedList*/ fragments = new Hashtable();
    private final Hashtable /*Integer,OutCallDesc*/ out_calls = new Hashtable();

    // Tracker for the # of outstanding requests received on this connection
    protected int requestCount = 0;

    protected ServerGIOP server;
    private byte GIOPMajor = 1;
    private byte GIOPMinor = 0;
    private boolean firstMessage = true;

    // True until the connection has carried a request; a new connection counts as busy.
    private boolean newConnection = true;

    // Whether the initial request/reply contexts have already been exchanged.
    private boolean postInitialRequestContexts = false;
    private boolean postInitialReplyContexts = false;

    // Character-code-set variables tcsChar and tcsWChar are at the connection level,
    // guarded by lockCharCodeSet.
    private int tcsChar = 0;
    private int tcsWChar = 0;
    private Object lockCharCodeSet = new Object();

    // Code base IOR of the partner, guarded by lockCodeBaseServerIOR
    private IOR codeBaseServerIOR = null;
    private IOR oldCodeBaseServerIOR = null;
    private Object lockCodeBaseServerIOR = new Object();

    private String connectionString = null;
    private int state;
    private ServiceContext[] requestContexts = null;
    private ServiceContext[] replyContexts = null;
    private ServiceContext[] connectionContexts = null;
    protected InputStream inputStream;
    protected OutputStream outputStream;
    protected boolean versionIdSent = false;

    // buffer used by client and server for input stream readers.
    byte[] buf;
    private int startMsgOffset = 0;
    private int endDataOffset = 0;
    private int bytesAlreadyRead = 0;
    private int bufferSize = 2048;
    private int halfBufferSize = bufferSize / 2;

    private final int requestTimeout;
    private final int locateTimeout;
    private final int fragTimeout;
    private final boolean finiteFragTimeout;
    private final ORB orb;
    private final boolean allowUserInterrupt;

    private TransportConnection transportConnection = null;

    // PMI plugin
    private PMIPlugin pmiServer;

    // LSD Interception
    private LSDPlugin lsdPlugin;

    // Addressing Disposition, guarded by lockAddrDisp
    private short addressingDisposition = 0;
    private Object lockAddrDisp = new Object();

    // Cache of narrowed CodeBase objects per IOR, so that the same
    // instance of CodeBase is returned for a given IOR.
    // A synchronized Table
    private static Hashtable cbs = new Hashtable();

    // partnerVersion number.
    // Initialize to invalid values.
    private short partnerMajor = (short) 0xFFFFFFFF;
    private short partnerMinor = (short) 0xFFFFFFFF;
    private short partnerExtended = (short) 0xFFFFFFFF;

    // Stream format version of the partner; 0 while not yet known.
    private byte streamFormatVersion = 0x00;
    private boolean codeSetNegotiationCompleted = false;
    private boolean processingInput = false;


    public ORB getORB() {
        return orb;
    }

    public LinkedList getFragmentsList(int requestId) {
        return (LinkedList) this.fragments.get(new Integer(requestId));
    }

    /**
     * Get default fragment timeout value in milliseconds.
     * Value of 0 indicates infinite timeout
     */
    public int getFragmentTimeout() {
        return fragTimeout;
    }

    /**
     * Indicates whether user interrupts are allowed
     * during a blocking request invocation.  If
     * so, the client thread that is blocked waiting for
     * the response to such an invocation must stay interruptible.
     */
    public boolean allowUserInterrupt() {
        return allowUserInterrupt;
    }

    public Object removeFragments(Integer keyInt) {
        return fragments.remove(keyInt);
    }


    /**
     * Whether this connection has a finite fragment timeout specified (non-zero),
     * as opposed to having an infinite fragment timeout specified (zero).
     */
    public boolean finiteFragTimeout() {
        return finiteFragTimeout;
    }

    /**
     * Send and wait for a LocateReplyMessage for a given locate request
     */
    public IOR locate(int reqId, IOR ior, byte major, byte minor, short dispo) {
        return _locate(reqId, ior, major, minor, dispo, 0);
    }

    private IOR _locate(int reqId, IOR ior, byte major, byte minor, short dispo, int count) {
        LocateRequestMessage msg =
                new LocateRequestMessage(reqId, ior, major, minor, dispo);
        IIOPOutputStream os =
                (IIOPOutputStream) orb.newOutputStream(this, major, minor);
        msg.write(os);
        os.setMessage(msg);
        IIOPInputStream is = send(os, false);
        LocateReplyMessage locateReply = (LocateReplyMessage) is.getMessage();
        int status = locateReply.getLocateReplyStatus();

        switch (status) {
        case 2: { // OBJECT_FORWARD
            com.ibm.rmi.IOR newIOR = new com.ibm.rmi.IOR(orb);
            newIOR.read(is);
            return newIOR;
        }

        case 1: // OBJECT_HERE
            return null;
        case 5: { // LOC_NEEDS_ADDRESSING_MODE
            short newAdd = locateReply.getAddressingDisposition();

            if (count > 0) {
                throw new INTERNAL(
                        "LocateRequest " + reqId + " received LocateReply.LOC_NEEDS_ADDRESSING_MODE twice",
                        1229125049,
                        CompletionStatus.COMPLETED_NO);
            } else {
                return _locate(reqId, ior, major, minor, newAdd, ++count);
            }
        }

        case 0: { // UNKNOWN_OBJECT
            throw new OBJECT_NOT_EXIST(
                    "LocateRequest " + reqId + " received LocateReply.UNKNOWN_OBJECT",
                    1229126657,
                    CompletionStatus.COMPLETED_NO);
        }

        case 4: { // LOC_SYSTEM_EXCEPTION
            throw locateReply.getSystemException();
        }

        }

        // if we got here, then the locate reply had a bad status
        throw new INTERNAL(
                "LocateRequest " + reqId + " received unknown LocateReply status: " +
                locateReply.getLocateReplyStatus(),
                1229124997,
                CompletionStatus.COMPLETED_NO);
    }

    private final static Object END_FRAG = new Object();
    public final static int CONN_ABORT = 1;
    public final static int CONN_REBIND = 2;
    public final static Object CANCEL_REQUEST = new Object();

    private static long globalTimeCounter = 0;

    public void updateTimeStamp() {
        Class caller;
        if (connectionClass == null)
            caller = connectionClass = loadClass(thisClassName);
        else
            caller = connectionClass;
        synchronized (caller) {
            this.timeStamp = globalTimeCounter++;
        }
    }

    public boolean isMoreStaleThan(ORBConnection other) {
        if (other == null) {
            return true;
        }
        Connection otherConn = (Connection) other;
        if (this.timeStamp < otherConn.timeStamp) {
            return true;
        }
        return false;
    }

    public int localPort() {
        return transportConnection.getLocalPort();
    }

    public String localHost() {
        return transportConnection.getLocalHost();
    }

    /**
     * Establish the state value for this connection.
     */
    private synchronized void setState(int newState) {
        state = newState;
        notifyAll();
    }

    /**
     * Wait for the state value to be something different than given.
     */
    private synchronized void waitForStateChange(int s) {
        while (state == s) {
            try {
                wait();
            } catch (InterruptedException exc) {
                // do nothing, causes loop to retest the while condition
            }
        }
    }

    public void pmiInit() {
        if (orb != null)
            pmiServer = orb.getPMIServer();
    }

    public void lsdInit() {
        if (orb != null)
            lsdPlugin = orb.getLSDPlugin();
    }

    public Connection(ORB orb, ServerGIOP server, boolean isServerSide) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4132L, this, "<init>:591");
        }
        this.orb = orb;
        this.server = server;
        bufferSize = orb.getBufferSize();
        halfBufferSize = bufferSize / 2;
        buf = new byte[bufferSize];
        requestTimeout = orb.getRequestTimeout();
        locateTimeout = orb.getLocateRequestTimeout();
        fragTimeout = orb.getFragmentTimeout();
        finiteFragTimeout = (0 != fragTimeout);
        allowUserInterrupt = orb.getAllowUserInterrupt();
        addressingDisposition = orb.getAddressingDisposition();
        if (isServerSide) {
            isServer = true;
        }
        state = OPENING;
        pmiInit();
        lsdInit();
        updateTimeStamp();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "<init>:628");
        }
    }

    public void setPartnerVersion(short major, short minor, short extended) {
        // Optimized for low contention case.
        // The version will be set on the first interaction at which time
        // partnerMajor will still be -1.  Most interactions will find major
        // != -1 and not require actual synchronization.
        if (partnerMajor == (short) 0xFFFFFFFF) {
            synchronized (this) {
                // Double check synchronized construct.
                // Only set the values once
                if (partnerMajor != (short) 0xFFFFFFFF) {
                    if (partnerMajor != major || partnerMinor != minor || partnerExtended != extended) {
                        String msg =
                                "PartnerVersion conflict: received 0x" + Integer.toHexString(major) + ":" + minor +
                                ":" + Integer.toHexString(extended) + ". Already set to 0x" +
                                Integer.toHexString(partnerMajor) + ":" + partnerMinor + ":" +
                                Integer.toHexString(partnerExtended);
                        ORBRas.orbTrcLogger.trace(4112L, this, "setPartnerVersion:657", msg);
                    }
                    return;
                }
                partnerMajor = major;
                partnerMinor = minor;
                partnerExtended = extended;

                if (ORBRas.isTrcLogging) {
                    String msg =
                            "partnerVersion set to 0x" + Integer.toHexString(major) + ":" + minor + ":" +
                            Integer.toHexString(extended);
                    ORBRas.orbTrcLogger.trace(4112L, this, "setPartnerVersion:643", msg);
                }
            }
        } else {
            if (!(partnerMajor == major && partnerMinor == minor && partnerExtended == extended)) {
                String msg =
                        "PartnerVersion conflict: received 0x" + Integer.toHexString(major) + ":" + minor + ":" +
                        Integer.toHexString(extended) + ". Already set to 0x" + Integer.toHexString(partnerMajor) +
                        ":" + partnerMinor + ":" + Integer.toHexString(partnerExtended);
                ORBRas.orbTrcLogger.trace(4112L, this, "setPartnerVersion:657", msg);
            }
        }
    }

    public short getPartnerMajor() {
        // Optimized for low contention.
        if (partnerMajor == (short) 0xFFFFFFFF) {
            synchronized (this) {
                return partnerMajor;
            }
        } else {
            return partnerMajor;
        }
    }

    public short getPartnerMinor() {
        // Optimized for low contention.
        if (partnerMajor == (short) 0xFFFFFFFF) {
            synchronized (this) {
                return partnerMinor;
            }
        } else {
            return partnerMinor;
        }
    }

    public short getPartnerExtended() {
        // Optimized for low contention.
        if (partnerMajor == (short) 0xFFFFFFFF) {
            synchronized (this) {
                return partnerExtended;
            }
        } else {
            return partnerExtended;
        }
    }

    public byte getStreamFormatVersion() {
        return streamFormatVersion;
    }

    public void setStreamFormatVersion(byte version) {
        // Since this is a write-once value, optimistically don't synchronize
        if (streamFormatVersion == 0x00) {
            streamFormatVersion = version;
            if (ORBRas.isTrcLogging) {
                String msg = "streamFormatVersion=" + version;
                ORBRas.orbTrcLogger.trace(4112L, this, "setStreamFormatVersion:722", msg);
            }
        } else if (streamFormatVersion != version) {
            String msg =
                    "StreamFormatVersion conflict: received=" + version + ", already set=" + streamFormatVersion;
            ORBRas.orbTrcLogger.trace(4112L, this, "setStreamFormatVersion:728", msg);
        }
    }

    public final synchronized ServiceContext[] getServiceContexts(IOR ior, byte major, byte minor) {
        String methodName = "getServiceContexts";
        ArrayList contextList = null;
        boolean needToUpdateConnectionContexts = false;
        boolean codeSetsNegotiated = false;

        // For a bootstrap IOR only the partner version context is sent.
        if (ior.isBootstrap()) {
            return new ServiceContext[] { orb.getPartnerServiceCtx() };
        }

        // Perform CodeSet Negotiation if needed
        if (!codeSetNegotiationCompleted) {
            CodeSetComponentInfo codeSetInfo = (CodeSetComponentInfo) ior.getCodeSetComponentInfo();

            if (codeSetInfo != null) {
                // Create a codeSetContext from the native and conversion
                // CodeSets on the server
                CodeSetComponentInfo.CodeSetContext codeSetCtx =
                        (CodeSetComponentInfo.CodeSetContext) orb.getCodeSetComponentInfo().negotiate(codeSetInfo);

                if (codeSetCtx != null) {
                    setCodeSets(codeSetCtx.char_data, codeSetCtx.wchar_data);

                    com.ibm.CORBA.iiop.CDROutputStream os = orb.newOutputStream();
                    os.putEndian();

                    codeSetCtx.write(os);

                    contextList = new ArrayList();
                    // service context id 1: code sets
                    contextList.add(com.ibm.CORBA.iiop.ORB.createServiceContext(1, os.toByteArray()));
                    os.releaseBuffer();

                    codeSetsNegotiated = true;
                }

                codeSetNegotiationCompleted = true;

                if (ORBRas.isTrcLogging) {
                    String msg = "CodeSet Negotiation Completed";
                    ORBRas.orbTrcLogger.trace(8208L, this, methodName + ":792", msg);
                }
            }
        }

        // Perform connection context management
        if (connectionContexts == null) {
            // Create Service contexts to be sent on this connection
            if (contextList == null) {
                contextList = new ArrayList();
            }

            contextList.add(orb.getPartnerServiceCtx());

            if (major == 1 && minor == 2)
            {
                contextList.add(orb.getStreamFormatVersionCtx());
            }

            if (orb.getCbSupported()) {
                IIOPOutputStream os = (IIOPOutputStream) orb.newOutputStream(this);
                os.putEndian();
                os.write_Object(orb.getCodeBaseServant(this));
                // service context id 6: code base
                contextList.add(com.ibm.CORBA.iiop.ORB.createServiceContext(6, os.toByteArray()));
                os.releaseBuffer();
            }
            needToUpdateConnectionContexts = true;
        } else if (codeSetsNegotiated == true) {
            // we received a codesets negotiation
            for (int i = 0; i < connectionContexts.length; ++i) {
                contextList.add(connectionContexts[i]);
            }
            needToUpdateConnectionContexts = true;
        }

        if (needToUpdateConnectionContexts) {
            connectionContexts = (ServiceContext[]) contextList.toArray(new ServiceContext[contextList.size()]);

            // Any existing requestContexts are obsolete. Clear postInitialRequestContexts
            // and requestContexts so that we check again whether we should
            // send requestContexts or always empty contexts.
            postInitialRequestContexts = false;
            requestContexts = null;
        }

        // Should we send connectionContexts or (possibly empty) requestContexts?
        if (!isPostInitialRequestContexts()) {
            return connectionContexts;
        }

        // We need to send requestContexts...
        if (requestContexts == null) {
            if (orb.alwaysSendConnectionContexts()) {
                requestContexts = connectionContexts;
            } else if (!PartnerVersionUtil.requestContextsAreCached(partnerMajor, partnerMinor, partnerExtended)) {
                // The partner does not cache the contexts, so we send the
                // partner version and stream format version contexts again.
                contextList = new ArrayList();
                contextList.add(orb.getPartnerServiceCtx());
                if (major == 1 && minor == 2) {
                    contextList.add(orb.getStreamFormatVersionCtx());
                }
                requestContexts = (ServiceContext[]) contextList.toArray(new ServiceContext[contextList.size()]);
            } else {
                // The partner caches the request contexts, so none need to be sent.
                requestContexts = new ServiceContext[0];
            }
        }
        return requestContexts;
    }

    public final ServiceContext[] getServiceContextReplyList() {
        if (!orb.alwaysSendConnectionContexts() && isPostInitialReplyContexts()) {
            return null;
        }
        synchronized (replyContextsLock) {
            if (replyContexts == null) {
                if (orb.getCbSupported()) {
                    replyContexts = new ServiceContext[1];

                    IIOPOutputStream os = (IIOPOutputStream) orb.newOutputStream(this);
                    os.putEndian();

                    os.write_Object(orb.getCodeBaseServant(this));

                    // service context id 6: code base
                    replyContexts[0] = com.ibm.CORBA.iiop.ORB.createServiceContext(6,
                                                                                   os.toByteArray());
                    os.releaseBuffer();
                } else {
                    // No code base support: reply contexts stay empty.
                    replyContexts = new ServiceContext[0];
                }
            }
        }
        return replyContexts;
    }

    private final Object replyContextsLock = new Object();

    /**
     * Set the addressing disposition for the last reference obtained on this connection,
     * as specified by the server.
     */
    public void setAddressingDisposition(short dispo) {
        synchronized (lockAddrDisp) {
            addressingDisposition = dispo;
        }
    }

    /**
     * Get the server-specified addressing disposition for the last reference
     * obtained on this connection.
     */
    public short getAddressingDisposition() {
        synchronized (lockAddrDisp) {
            return addressingDisposition;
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

    public void setCodeBaseRef(IOR codeBaseServerIOR) {
        synchronized (lockCodeBaseServerIOR) {
            this.codeBaseServerIOR = codeBaseServerIOR;
            Profile profile = this.codeBaseServerIOR.getProfile();
            if (profile instanceof com.ibm.rmi.Profile && PartnerVersionUtil.useSameConnectionForCallbacks(codeBaseServerIOR.getPartnerExtended())) {
                // We will use the Connection that returned this CodeBaseRef
                // to satisfy callbacks.
                if (ORBRas.isTrcLogging) {
                    String msg = "Adding Connection to codebase IOR profile";
                    ORBRas.orbTrcLogger.trace(8208L, this, "setCodeBaseRef:994", msg);
                }
                ((com.ibm.rmi.Profile) profile).setConnection(this);
            }
        }
    }

    public IOR getCodeBaseRef() {
        synchronized (lockCodeBaseServerIOR) {
            return codeBaseServerIOR;
        }
    }

    public void setCodeSets(int csChar, int csWChar) {
        synchronized (lockCharCodeSet) {
            tcsChar = csChar;
            tcsWChar = csWChar;
        }
    }

    public int getCharCodeSet() {
        synchronized (lockCharCodeSet) {
            return tcsChar;
        }
    }

    public int getWCharCodeSet() {
        synchronized (lockCharCodeSet) {
            return tcsWChar;
        }
    }

    public CodeBase getFVDCodeBase() {
        synchronized (lockCodeBaseServerIOR) {
            // Only create a new code base delegate on
            // first call, or if we have a different IOR in codeBaseServerIOR
            if (cbd == null || oldCodeBaseServerIOR != codeBaseServerIOR) {
                cbd = FVDCodeBaseDelegate.createFVDCodeBaseDelegate(orb, codeBaseServerIOR);
                oldCodeBaseServerIOR = codeBaseServerIOR;
            }
        }

        return cbd;
    }

    /**
     * @return   InputStream from which to read GIOP Messages.
     */
    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * @return   The servergiop responsible for this connection.
     */
    public ServerGIOP getServerGIOP() {
        return server;
    }

    /**
     * @return   whether the version ID is sent or not.
     */
    public boolean isVersionIdSent() {
        return versionIdSent;
    }

    /**
     * This method must be called whenever the version id is sent for later
     * reference
     */
    public void setVersionIdSent() {
        versionIdSent = true;
    }

    /**
     * Used by the connection readers, blocks on the inputStream until
     * a complete message is received.  It then creates an appropriate
     * input stream that is parsed into primitive and complex types by
     * the parser.
     * On a client side this can be a response message (either normal-response or
     * error-response). On a server side this can be either a request or a LocateRequest.
     */
    public IIOPInputStream createInputStream() throws Exception {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "createInputStream:1102");
        }

        byte[] bf = null;
        IIOPInputStream stream = null;
        Message msg = null;

        int length, toBeRead;

        bytesAlreadyRead = endDataOffset - startMsgOffset;

        // The following code has a fast path for the case where we don't need
        // to start a new buffer, and where there is at least one complete message
        // already buffered.

        // 12 bytes: size of the GIOP header
        if (bytesAlreadyRead < 12) {

            // if we're getting close to the end of the buffer
            // then move the partial message to the start of a new buffer.

            if (endDataOffset > 0.8 * halfBufferSize) {
                byte ba[] = buf; // save the current buffer to get the partial msg
                buf = new byte[bufferSize]; // allocate a new empty buffer
                System.arraycopy(ba, startMsgOffset, buf, 0, bytesAlreadyRead);
                startMsgOffset = 0; // the partial msg is now at the start of the new buffer
                endDataOffset = bytesAlreadyRead; // the new end byte is in the place following the partial msg
            }

            // make sure we read in a complete GIOP header.
            // if it fails because of an IOException or SocketException
            // then the caller of createInputStream should purge
            // the connection.

            readMoreData(buf,
                         endDataOffset,
                         12 - bytesAlreadyRead,
                         halfBufferSize - endDataOffset);
        }

        try {
            msg = Message.createMessage(buf, startMsgOffset);

            // Reject messages of a GIOP minor version above the supported one.
            if (msg.getGIOPMinor() > orb.getMaxGIOPMinor()) {
                throw new GIOPVersionException(msg.getGIOPMajor() + "." + msg.getGIOPMinor());
            }
        } catch (GIOPVersionException e) {
            // The requested GIOP version is not supported:
            // respond with a MessageError and rethrow the
            // GIOPVersionException

            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(8208L, this, "createInputStream:1143", e.toString());
            }

            IIOPOutputStream os = new IIOPOutputStream(orb, this);
            msg = new MessageErrorMessage((byte) 1, orb.getMaxGIOPMinor());
            os.setMessage(msg);
            msg.write(os);
            send(os, true);
            throw e;
        }


        length = msg.getSize();

        // The size covers the 12 byte GIOP header; anything smaller is malformed.
        if (length < 12) {
            throw new java.io.IOException("Bad GIOP message size: " + length);
        }

        if (firstMessage) {
            GIOPMajor = msg.getGIOPMajor(); // major version
            GIOPMinor = msg.getGIOPMinor(); // minor version
            firstMessage = false;
        }

        // If the message is too long to fit in our normal buffer, then allocate a
        // new buffer large enough to hold the message.

        if (length > buf.length - startMsgOffset) {
            bf = new byte[length]; // allocate a new buffer to hold the msg
            System.arraycopy(buf, startMsgOffset, bf, 0, bytesAlreadyRead);
        }

        // if the there are not enough bytes in the buffer to hold the whole message,
        // then read the rest of it.
        if (length > bytesAlreadyRead) {
            if (bf == null) {
                if (startMsgOffset + length > 0.8 * halfBufferSize)
                    toBeRead = length - bytesAlreadyRead; // we need to handle this message right away
                else
                    toBeRead = halfBufferSize - endDataOffset; // we've got a healthy buffer and may get more messages

                readMoreData(buf, endDataOffset, length - bytesAlreadyRead, toBeRead);
            } else
                // msg requires a special buffer
                readMoreData(bf, bytesAlreadyRead, length - bytesAlreadyRead, length - bytesAlreadyRead);
        }

        // create the new IIOPInputStream, record the new offsets
        // and return.

        if (bf == null) {
            stream = createStreamObject(buf, startMsgOffset, msg);
            startMsgOffset += length;
        } else {
            stream = createStreamObject(bf, 0, msg);
            endDataOffset = startMsgOffset;
        }


        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "createInputStream:1211");
        }

        return stream;
    }

    /**
     * Create the appropriate IIOPInputStream subclass, either ServerRequestImpl,
     * ClientResponseImpl or IIOPInputStream.
     *
     * @param bf   Buffer holding this message, and perhaps encoded GIOP tokens.
     * @param index Byte offset into buf signifying the start of the message tokens.
     * @param msg  Read-only GIOP message object, used to instantiate the appropriate IIOPInputStream.
     * @return     Input stream representing the GIOP message tokens.
     */
    private IIOPInputStream createStreamObject(byte bf[], int index, Message msg) throws Exception {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "createStreamObject:1226");
        }

        IIOPInputStream result = null;
        switch (msg.getType()) {
            case 0: // Request

                // Give the message a handle to the local orb.
                ((RequestMessage) msg).setOrb((com.ibm.CORBA.iiop.ORB) orb);

                result = new ServerRequestImpl(this, bf, (RequestMessage) msg, index);

                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:1241");
                }

                return result;

            case 1: // Reply
                result = new ClientResponseImpl(this, bf, (ReplyMessage) msg, index);

                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:1252");
                }

                return result;

            case 3: // LocateRequest

                // Give the message a handle to the local orb.
                ((LocateRequestMessage) msg).setOrb((com.ibm.CORBA.iiop.ORB) orb);

                // fall-thru: use default handling for LocateRequest below.

            case 4: // LocateReply
            case 2: // CancelRequest
            case 5: // CloseConnection
            case 6: // MessageError
            case 7: // Fragment
                result = new IIOPInputStream(this, bf, msg, index);

                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:1270");
                }

                return result;

            default:

                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(4100L, this, "createStreamObject:1279");
                }

                throw new INTERNAL(
                        "Bad GIOP message type:0x" + Integer.toHexString(msg.getType()),
                        1229125000,
                        CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Attempt to read at least the number of requested bytes (minBytesRead)
     * or the max requested  bytes (maxBytesRead).
     *
     * @param buffer The array into which bytes will be received
     * @param index  The index into "buffer" at which the new bytes are to be placed
     * @param minBytesRead The minimum number of bytes to be read by this method
     * @param maxBytesRead The maximum number of bytes to be read by this method
     */
    private void readMoreData(byte[] buffer, int index, int minBytesRead, int maxBytesRead) throws java.io.IOException {
        int bytesSoFar = 0, bytesRead = 0, noRead = 0;
        while (bytesSoFar < maxBytesRead) {
            // The call to inputStream.read() could potentially throw InterruptedIOException.
            // When this exception happens, we add the bytes transferred so far
            // to bytesRead.
            try {
                // read as much as possible
                bytesRead += inputStream.read(buffer, (index + bytesSoFar + bytesRead),
                                              (maxBytesRead - bytesSoFar - bytesRead));
            } catch (InterruptedIOException e) {
                bytesRead += e.bytesTransferred;
                continue;
            } catch (SocketException se) {
                // retry a few times before giving up
                if (noRead++ < 5) {
                    continue;
                }
                throw se;
            }
            if (bytesRead < 0) {
                // end of stream - this will cause a purge_calls
                throw new java.io.IOException("bytesRead < 0");
            }
            bytesSoFar += bytesRead;
            bytesRead = 0;
            noRead = 0;

            // now check to see if we've read at least the minimum
            if (bytesSoFar >= minBytesRead) {
                break;
            }
        }

        // Track the data now buffered in buf.
        if (buffer == buf) {
            endDataOffset += bytesSoFar;
            bytesAlreadyRead += bytesSoFar;
        }
    }

    /**
     * Called by the java reader thread to process an incoming stream.
     */
    void processInput(IIOPInputStream stream) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "processInput:1348");
        }

        setProcessingInput(true);
        try {
        handleFirstFragment(stream);
        Message message = (Message) stream.getMessage();
        int messageType = message.getType();
        Integer reqId = new Integer(message.getRequestId());

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L, this, "processInput:1362", "messageType=" + message.getTypeName());
        }

        switch (messageType) {
            case 3: // LocateRequest
            case 0: { // Request
                WorkUnitImpl wu = new WorkUnitImpl(server.getRequestHandler(), this, stream);

                orb.getThreadPool().startWorkerThread(wu);

                break;
            }
            case 4: // LocateReply
            case 1: { // Reply
                OutCallDesc call = (OutCallDesc) out_calls.get(reqId);

                if (null != call && !call.isResponseSet()) {
                    call.setResponse(stream);
                    // Response set -
                    // reader returns immediately for next message
                } else {
                    // No call is waiting for this reply; pass any
                    // exception on to the readers of the fragment list.
                    LinkedList fragList =
                            (LinkedList) fragments
                                    .get(
                                    reqId);
                    if (fragList != null) {
                        synchronized (fragList) {
                            if (messageType == 1) {
                                ReplyMessage replyMessage = (ReplyMessage) message;
                                switch (replyMessage.getReplyStatus()) {
                                    case 2: { // SYSTEM_EXCEPTION
                                        SystemException sysex = replyMessage.getSystemException();
                                        // make sure system exception gets to reader
                                        fragList.addFirst(sysex);

                                        break;
                                    }
                                    case 1: { // USER_EXCEPTION
                                        // Indicate the next entry will be a user exception.
                                        fragList.addFirst(replyMessage.getExceptionId());
                                        break;
                                    }
                                }
                            } else // LocateReply

                            {
                                LocateReplyMessage locateReplyMessage = (LocateReplyMessage) message;

                                // LOC_SYSTEM_EXCEPTION
                                if (locateReplyMessage.getLocateReplyStatus() == 4) {
                                    SystemException sysex = locateReplyMessage.getSystemException();

                                    // make sure system exception gets to reader
                                    fragList.addFirst(sysex);
                                }
                            }
                            fragList.notify();
                        }
                    }
                }
                break;
            }
            case 2: { // CancelRequest
                LinkedList fragList =
                        (LinkedList) fragments
                                .get(
                                reqId);
                if (fragList != null) {
                    synchronized (fragList) {
                        // If the request is still being waited
                        // on, this tells the reader to give up.
                        fragList.addFirst(CANCEL_REQUEST);
                        fragList.notify();
                    }
                }
                break;
            }
            case 7: { // Fragment
                // find the message list, lock it down,
                // add the new stream and notify a waiter.
                LinkedList fragList =
                        (LinkedList) fragments
                                .get(
                                reqId);
                if (fragList != null) {
                    synchronized (fragList) {
                        fragList.add(stream);
                        if (!message.isFragmentToFollow()) {
                            // Set END_FRAG flag on final fragment
                            fragList.add(END_FRAG);
                            fragments.remove(reqId);
                        }
                        fragList.notify();
                    }
                } else {
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.trace(4112L, this, "processInput:1469", "Ignoring orphaned fragment (reqId=" +
                                                                                 reqId + ")");
                    }
                }
                break;
            }
            case 5: // CloseConnection
                purge_calls(2); // purge calls with CONN_REBIND flag.
                break;
            default:
                purge_calls(1); // purge calls with CONN_ABORT flag.
        }

        } finally {
            setProcessingInput(false);
        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "processInput:1490");
        }
    }


    public void handleFirstFragment(IIOPInputStream stream) {
        final Message message = (Message) stream.getMessage();
        Integer reqId = new Integer(message.getRequestId());
        if (message.isFragmentToFollow()) {
            switch (message.getType()) {
                case 4: // LocateReply
                case 1: { // Reply

                    // Only start a fragment list for a reply that is
                    // still awaited by an outstanding call.

                    OutCallDesc call =
                            (OutCallDesc) out_calls.get(
                            reqId);
                    if (call == null || call.isResponseSet()) {
                        return;
                    }
                    break;
                }
                case 7: // Fragment: belongs to an existing list
                    return;
                default:
                    break;
            }
            // add to the new fragments list
            LinkedList fragList = new LinkedList();
            fragments.put(reqId, fragList);

            if (stream instanceof IIOPInputStream) {
                ((IIOPInputStream) stream).setFragmentsList(fragList);
            }
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4112L, this, "handleFirstFragment:1522", "request Id =" + reqId.toString());
            }
        }
    }

    private synchronized void purge_calls(final int reason) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "purge_calls:1544", "reason=" + reason + " connection state is " +
                                                                   state);
        }


        if (state == ABORT || state == CLOSE_RECVD || state == CLOSED) {
            if (state != CLOSED)
                setState(CLOSED);

            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this, "purge_calls:1566");
            }


            return;
        }

        CompletionStatus status =
                CompletionStatus.COMPLETED_NO;
        int minorCode;

        // Set the correct state first because this leads to thread
        // internal exceptions if some other thread checks connection state
        if (reason == CONN_REBIND) {
            setState(CLOSE_RECVD);

            minorCode = 1229124357;
        } else
        {
            setState(ABORT);
            status = CompletionStatus.COMPLETED_MAYBE;
            minorCode = 1229124358;
        }


        SystemException failure =
                new COMM_FAILURE("purge_calls:1587 reason=" +
                                 reason + " state=" + state, minorCode, status);

        // Notify all clients that their responses have arrived
        Enumeration clientEnum = out_calls.elements();

        while (clientEnum.hasMoreElements()) {
            OutCallDesc call = (OutCallDesc) clientEnum.nextElement();
            call.setResponse(failure);
        }

        // Notify all fragment readers that their responses have arrived
        Enumeration fragListEnum = fragments.elements();

        while (fragListEnum.hasMoreElements()) {
            LinkedList fragList = (LinkedList) fragListEnum.nextElement();
            synchronized (fragList) {
                fragList.addFirst(failure);
                fragList.notify();
            }
        }

        // Clean up
        out_calls.clear();
        if (transportConnection != null) {
            transportConnection.removeConnection();
            transportConnection = null;
        }

        setState(CLOSED);

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "purge_calls:1631");
        }
    }

    public void setStreams(InputStream in, OutputStream out, TransportConnection tc) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L, this, "setStreams:1653", "setting streams into " + this +
                                                                  " TransportConnection's connection parameters are:" +
                                                                  tc.getConnectionParameterString());
        }
        this.inputStream = in;
        this.outputStream = out;
        this.transportConnection = tc;
        setState(ESTABLISHED);
    }


    public void abortConnection() {
        setState(ABORT);
    }


    public void delete() {
        delete(CONN_ABORT);
    }

    void delete(int reason) {
        if (transportConnection != null) {
            transportConnection.removeConnection();
            transportConnection = null;
        }
    }

    /**
     * invoke - used by the Client to send a request and get a response.
     * The out->getMessage() will be of type RequestMessage or LocateRequestMessage.
     */
    public IIOPInputStream invoke(IIOPOutputStream out) throws SystemException {
        return send(out, false);
    }

    /**
     * A two-in-one message sending method.  The caller specifies whether
     * a response is expected or not using the 'oneway' argument.  For a
     * oneway message null is returned; otherwise the stream of the reply.
     */
    public IIOPInputStream send(IIOPOutputStream out, boolean oneway) {
        // reqId can be non-zero with oneway

        final Message message = (Message) out.getMessage();
        final int reqId = message.getRequestId();
        final Integer keyId = Integer.valueOf(String.valueOf(reqId));
        final int messageType = message.getType();
        OutCallDesc call = null;
        IIOPInputStream result = null;
        newConnection = false;

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(8196L, this, "send:1738", "reqID=" + reqId + " type=" + message.getTypeName());
        }

        // A fragment of a preexisting call is matched up with its
        // out_calls entry; a new call gets a new OutCallDesc in the table.

        if (messageType == 7) {
            // For fragments other than the first, the message type is Fragment.
            call = (OutCallDesc) out_calls.get(keyId);
        } else {
            // The first fragment of a request.
            call = new OutCallDesc();
            out_calls.put(keyId, call);
        }

        try {
            checkEstablished();

            // Notify the transport connection that a write is about to take place.
            transportConnection.preWrite(!oneway);
            try {
                out.writeTo(outputStream);
                out.lastFragSent();
                outputStream.flush();
            } catch (IOException e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "send:1763", e);
                setState(FAILING);
                purge_calls(1); // Purge with CONN_ABORT flag.
                COMM_FAILURE p =
                        new COMM_FAILURE(e.
                                         toString(), 1229124368, CompletionStatus.COMPLETED_NO);
                throw p;
            }

            if (oneway) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(8196L, this, "send:1776", "reqID=" + reqId + ":one-way");
                }

                // There will be no response.
                return null;
            }

            transportConnection.preReply();

            result = getCallStream(call, message, reqId);

        } finally {
            // remove the call description from the table
            out_calls.remove(new Integer(reqId));
        }

        // Process the reply.
        Message resultMessage = (Message) result.getMessage();
        if (resultMessage.isFragmentToFollow()) {
            resultMessage.read(result);
            if (result.isFirstFragment())
                result.logCommTrace();
        }
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(8196L, this, "send:1802", "reqID=" + reqId + " type=" +
                                                           message.getTypeName());
        }
        return result;
    }

    private IIOPInputStream getCallStream(OutCallDesc call, Message message, int reqId) {
        IIOPInputStream result = null;
        int timeout = (message instanceof LocateRequestMessage) ? locateTimeout : requestTimeout;
        boolean bounded = (0 != timeout);
        long alarm = (bounded) ? System.currentTimeMillis() + timeout : 0;
        long waittime = timeout;
        Object rspobj = null;
        do {
            try {
                rspobj = call.getResponse();
                if (rspobj != null)
                    break;
                call.waitForResponse(waittime);
            } catch (InterruptedException e) {
                if (allowUserInterrupt) {
                    call.setResponse(
                                     new NO_RESPONSE("Request " + reqId +
                                                     " interrupted by user", 1229126403,
                                                     CompletionStatus.COMPLETED_MAYBE));
                    continue;
                }
                // Ignore uninterruptible interrupts
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exception(8208L, this, "getCallStream:1841", e);
                }
            }
            if (bounded) {
                waittime = alarm - System.currentTimeMillis();
                if (waittime <= 0) {
                    call.setResponse(
                                     new NO_RESPONSE("Request " + reqId +
                                                     " timed out", 1229126401, CompletionStatus.COMPLETED_MAYBE));
                }
            }
        } while (true);

        if (rspobj instanceof SystemException) {
            SystemException sysexc = (SystemException) rspobj;
            ORBRas.orbTrcLogger.exception(8208L, this, "getCallStream:1862", sysexc);

            throw sysexc;
        } else {
            result = (IIOPInputStream) rspobj;
            return result;
        }
    }

    /**
     * Send a GIOP fragment as described by the arguments.  Some GIOP versions
     * do not support fragmentation, but it is up to the programmer to know what
     * to do.
     *
     * GIOP.Fragment can be type RequestMessage or LocateRequestMessage.
     */
    public void sendFragment(IIOPOutputStream out, int reqId, int frag, boolean calls_is_expanded)
            throws Exception {
        OutCallDesc call;
        Integer keyId = Integer.valueOf(String.valueOf(reqId));
        SystemException possibleResponseException = null;
        newConnection = false;

        checkEstablished();
        try {
            synchronized (this) {
                switch (frag) {
                    // A Request or LocateRequest
                    case 0:
                    case 3: {
                        // Use the stream's call if the out_calls table already holds it,
                        // otherwise create and register one.
                        if (calls_is_expanded) {
                            call = out.getCall();
                        } else {
                            call = new OutCallDesc();
                            out_calls.put(keyId, call);
                            out.setCall(call);
                        }

                        possibleResponseException = call.getResponseException();
                        if (possibleResponseException != null) {
                            ORBRas.orbTrcLogger.exception(4104L, this, "sendFragment:1910", possibleResponseException);
                            throw possibleResponseException;
                        }
                    }
                    break;
                    // A CancelRequest
                    case 2: {
                        out_calls.remove(keyId);
                    }
                    break;
                } // end of switch
            } // end the synchronized block

            transportConnection.preWrite(false);
            out.writeTo(outputStream);
            outputStream.flush();
        } catch (Exception e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "sendFragment:1924", e);
            out_calls.remove(keyId);
            throw e;
        }
    }

    public void sendReply(com.ibm.CORBA.iiop.CDROutputStream out) throws Exception {
        checkEstablished();

        try {
            transportConnection.preWrite(false);
            out.writeTo(outputStream);
            outputStream.flush();
        } catch (Exception e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "sendReply:1956", e);
            throw e;
        }
    }

    private static CodeBase getCodeBase(ORB orb, IOR ior) {
        if (ior == null) {
            throw new MARSHAL("Can't get codebase for null IOR", 1229125802, CompletionStatus.COMPLETED_NO);
        }
        CodeBase result = (CodeBase) cbs.get(ior);
        if (result != null) {
            return result;
        }
        result = CodeBaseHelper.narrow(orb.string_to_object(ior.stringify()));
        cbs.put(ior, result);
        return result;
    }

    // This method should not be called anymore
    public String getImplementation(String serialID) {
        INTERNAL in =
                new INTERNAL("com.ibm.rmi.iiop.Connection.getImplementation no longer in use", 1229125056, CompletionStatus.COMPLETED_MAYBE);
        ORBRas.orbTrcLogger.exception(4104L, thisClassName, "getImplementation:1994", in);
        throw in;
    }

    // This method should not be called anymore
    public FullValueDescription getFVD(String repId) {
        INTERNAL in =
                new INTERNAL("com.ibm.rmi.iiop.Connection.getFVD no longer in use", 1229125057, CompletionStatus.COMPLETED_MAYBE);
        ORBRas.orbTrcLogger.exception(4104L, thisClassName, "getFVD:2010", in);
        throw in;
    }

    // This method should not be called anymore
    public String[] getBases(String repositoryID) {
        INTERNAL in =
                new INTERNAL("com.ibm.rmi.iiop.Connection.getBases no longer in use", 1229125058, CompletionStatus.COMPLETED_MAYBE);
        ORBRas.orbTrcLogger.exception(4104L, thisClassName, "getBases:2025", in);
        throw in;
    }

    /**
     * Send a CloseConnection message; called from cleanUp().
     */
    private void sendCloseConnection() {
        Message msg = new Message(GIOPMajor, GIOPMinor);
        msg.setType(5); // CloseConnection

        IIOPOutputStream os =
                (IIOPOutputStream) orb.newOutputStream(this, GIOPMajor, GIOPMinor);
        msg.write(os);
        os.setMessage(msg);
        try {
            transportConnection.preWrite(false);
            os.writeTo(outputStream);
            outputStream.flush();
        } catch (IOException ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "sendCloseConnection:2053", ex);
        }
    }

    /**
     * Is this connection currently busy processing?
     *
     * <p>This method is used by the server to determine if the connnection can be closed down, when a
     * shutdown request for idle connections is issued.
     *
     * @return boolean      true if the connection is busy, false if the connection is idle
     */
    public boolean isBusy() {
        // The connection is busy while input is being processed,
        // requests or calls are outstanding,
        if (isProcessingInput() || requestCount > 0 || out_calls.size() > 0) {
            return true;
        } else {
            // or it has not carried a request yet.
            return newConnection;
        }
    }

    /**
     * Clean up this connection: purge the outstanding calls, close the
     * connection and reset the cached contexts.
     */
    public synchronized void cleanUp()
            throws Exception {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L, this, "cleanUp:2092", "cleaning up " + this);
        }

        // If there are requests waiting, or we are currently trying to
        // read data, then don't close this connection.
        if (!isProcessingInput() && requestCount <= 0 && out_calls.size() <= 0) {
            try {
                if (isServer) {
                    sendCloseConnection();
                    setState(CLOSE_SENT);
                }
                purge_calls(2); // Purge with CONN_REBIND flag
            } catch (Exception ex) {
                ORBRas.orbTrcLogger.exception(4104L, this, "cleanUp:2115", ex);
            }

            // Detach this connection from the code base IOR profile
            // before codeBaseServerIOR is cleared.
            if (codeBaseServerIOR != null && codeBaseServerIOR.getProfile() instanceof com.ibm.rmi.Profile) {
                ((com.ibm.rmi.Profile) (codeBaseServerIOR.getProfile())).setConnection(null);
            }

            codeBaseServerIOR = null;

            requestContexts = null;
            replyContexts = null;
            connectionContexts = null;
        } else {
            throw new Exception("Connection is busy");
        }
    }

    public synchronized void requestBegins() {
        // Mark the beginning of a request

        if (pmiServer != null)
            pmiServer.newRequest();

        requestCount++;
    }

    public synchronized void requestEnds() {
        // Mark the completion of processing
        // a request.

        if (pmiServer != null)
            pmiServer.requestCompleted();

        requestCount--;
    }

    /**
     * Wait until the connection has left the OPENING state.
     * @return true unless the connection is established.
     */
    public boolean isClosed() {
        waitForStateChange(OPENING);
        return state != ESTABLISHED;
    }

    /**
     * Respond to one request and release the reply stream.  The
     * input stream argument must already be allocated.
     */
    public void doWork(RequestHandler h, IIOPInputStream istream) {
        IIOPOutputStream out = null;

        try {
            out = respondTo(h, istream);
        } finally {
            Integer reqId = new Integer(istream.getMessage().getRequestId());
            if (fragments.containsKey(reqId)) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(4112L, this, "doWork:2190", "Cleaning up fragments (reqId=" +
                                                                      reqId + ")");
                }
                fragments.remove(reqId);
            }
            if (out != null) {
                try {
                    out.releaseBuffer();
                    out.close();
                } catch (IOException e) {
                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.exception(4104L, this, "doWork:2206", e);
                    }
                }
            }
        }
    }

    /**
     * Process an incoming service request.  All service requests, including
     * Locate requests, are serviced by a worker thread in this way.
     * @param h              The request handler class that we delegate requests to
     * @param istream   The request itself
     */
    public IIOPOutputStream respondTo(RequestHandler h, IIOPInputStream istream) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "respondTo:2226", getConnectionString());
        }
        IIOPOutputStream obj = null;
        Message msg = (Message) istream.getMessage();
        int replyType = 0;

        if (msg.getType() == 7 || msg.isFragmentToFollow()) {
            // fragmented input streams must be read before creating the
            // output stream.
            try {
                msg.read(istream);
                if (istream.isFirstFragment())
                    istream.logCommTrace();
            } catch (CancelRequestException e) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(4112L, this, "respondTo:2249", "REQUEST CANCELLED");
                }
                // The request was cancelled; no reply is written.
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(4100L, this, "respondTo:2256");
                }
                return obj;
            }
        }

        requestBegins();
        newConnection = false;
        if (isClosed()) {
            requestEnds();
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L, this, "respondTo:2276");
            }
            return obj;
        }

        switch (msg.getType()) {
            case 0: { // Request
                ServerRequestImpl out = (ServerRequestImpl) istream;

                out.runInterceptors();

                if (((RequestMessage) msg).needsReAddressing()) {
                    obj = (IIOPOutputStream) out.createNeedsAddressingMode(addressingDisposition);
                } else {
                    try {
                        IOR lsdior = null;
                        if (!out.hasException() && lsdPlugin != null) {
                            if (lsdPlugin instanceof LSDPlugin_02) {
                                lsdior = ((LSDPlugin_02) lsdPlugin).getDirectIOR(((RequestMessage) msg).getObjectKeyObject(),
                                                                                 transportConnection.getRemoteHost(),
                                                                                 transportConnection.getRemotePort());
                            } else {
                                lsdior = lsdPlugin.getDirectIOR(((RequestMessage) msg).getObjectKeyObject().getBytes(),
                                                                transportConnection.getRemoteHost(),
                                                                transportConnection.getRemotePort());
                            }
                        }
                        if (lsdior != null) {
                            // reply status 3: LOCATION_FORWARD
                            ReplyMessage replyMsg = new ReplyMessage(null, msg.getRequestId(), 3, msg.getGIOPMajor(), msg.getGIOPMinor());
                            obj = new ServerResponseImpl(out, replyMsg, lsdior, true);
                        } else {
                            obj = (IIOPOutputStream) h.process(out);

                            if (out.isOneWay()) {
                                requestEnds();
                                if (ORBRas.isTrcLogging) {
                                    ORBRas.orbTrcLogger.exit(4100L, this, "respondTo:2346");
                                }
                                return obj;
                            }
                        }
                    } catch (CancelRequestException e) {
                        out.createDummyExceptionResponse(
                                                         new TRANSIENT("Request Cancelled",
                                                                       1330446339, CompletionStatus.COMPLETED_NO));

                        requestEnds();
                        if (ORBRas.isTrcLogging) {
                            ORBRas.orbTrcLogger.exit(4100L, this, "respondTo:2366", "REQUEST CANCELLED");
                        }
                        return obj;
                    } catch (SystemException e) {
                        ORBRas.orbTrcLogger.exception(4104L, this, "respondTo:2376", e);
                        // Only send a response if we're not closing down the connection
                        try {
                            if (!isClosed()) {
                                obj = (IIOPOutputStream) out.createSystemExceptionResponse(e);
                            }
                        } catch (Exception ex) {
                            ORBRas.orbTrcLogger.exception(4104L, this, "respondTo:2388", ex);
                            requestEnds();
                            return obj;
                        }
                    } catch (ThreadDeath t) {
                        throw t;
                    } catch (Throwable t) {
                        ORBRas.orbTrcLogger.trace(4104L, this, "respondTo:2402",
                                           "Caught an unknown Throwable, marshal SystemException back to client", t);

                        SystemException sysex =
                                new UNKNOWN(
                                t.toString(), 1229127299, CompletionStatus.COMPLETED_MAYBE);

                        try {
                            // Only send a response if we're not closing down the connection
                            if (!isClosed()) {
                                obj = (IIOPOutputStream) out.createSystemExceptionResponse(sysex);
                            }
                        } catch (Exception ex) {
                            ORBRas.orbTrcLogger.exception(4104L, this, "respondTo:2423", ex);
                            requestEnds();
                            return obj;
                        }
                    }
                }
                break;
            }
            case 2: { // CancelRequest
                requestEnds();
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(4100L, this, "respondTo:2446");
                } // handled when the message arrived.
                return obj;
            }
            case 3: { // LocateRequest
                obj = doLocateRequestWork(h, istream, msg);
                break;
            }
            default: {
                requestEnds();
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(4100L, this, "respondTo:2461");
                }
                return obj;
            }
        } //switch

        try {
            sendReply(obj);

            requestEnds();

            obj.releaseBuffer();

            // If the partner caches request contexts and the reply carried the
            // initial contexts, later replies need not send them.
            if (obj instanceof ServerResponseImpl &&
                PartnerVersionUtil.requestContextsAreCached(partnerMajor, partnerMinor, partnerExtended)) {
                if (((ServerResponseImpl) obj).replyHasInitialContexts()) {
                    setPostInitialReplyContexts();
                }
            }
        } catch (Exception e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "respondTo:2488", e);
            requestEnds();
            return obj;
        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "respondTo:2499");
        }
        return obj;
    }

    /**
     * Respond to a locate request.
     * istream must have been allocated and contain the message.
     */
    private IIOPOutputStream doLocateRequestWork(RequestHandler handler,
                                                 IIOPInputStream istream,
                                                 Message msg) {
        IIOPOutputStream obj = null;
        LocateReplyMessage  locmsg;
        LocateRequestMessage reqmsg = (LocateRequestMessage) msg;
        int reqid = msg.getRequestId();
        int replyType;
        IOR target = null;
        SystemException sex = null;

        if (reqmsg.needsReAddressing()) {
            // LOC_NEEDS_ADDRESSING_MODE
            replyType = 5;
            locmsg = new LocateReplyMessage(reqid, replyType, msg.getGIOPMajor(), msg.getGIOPMinor());
        } else {
            try {
                // LSD interception
                if (lsdPlugin != null) {
                    if (lsdPlugin instanceof LSDPlugin_02) {
                        target = ((LSDPlugin_02) lsdPlugin).getDirectIOR(reqmsg.getObjectKeyObject(),
                                                                         transportConnection.getRemoteHost(),
                                                                         transportConnection.getRemotePort());
                    } else {
                        target = lsdPlugin.getDirectIOR(reqmsg.getObjectKeyObject().getBytes(),
                                                        transportConnection.getRemoteHost(),
                                                        transportConnection.getRemotePort());
                    }
                }

                if (target == null) {
                    target = handler.locate(reqmsg.getObjectKeyObject());
                }

                if (target == null) {
                    replyType = 1; // OBJECT_HERE
                } else {
                    replyType = 2; // OBJECT_FORWARD
                }

                locmsg = new LocateReplyMessage(reqid, replyType, msg.getGIOPMajor(), msg.getGIOPMinor());
            } catch (Exception e) {
                ORBRas.orbTrcLogger.exception(4104L, this, "doLocateRequestWork:2571", e);
                if (e instanceof SystemException && !msg.preGIOP12()) {
                    sex = (SystemException) e;
                    replyType = 4; // LOC_SYSTEM_EXCEPTION
                    locmsg = new LocateReplyMessage(reqid, replyType, msg.getGIOPMajor(), msg.getGIOPMinor());
                } else {
                    replyType = 0; // UNKNOWN_OBJECT
                    locmsg =
                            new LocateReplyMessage(reqid, replyType, msg.getGIOPMajor(), msg.getGIOPMinor());
                }
            }
        }
        obj =
                new IIOPOutputStream(istream.getConnection().getORB(), istream.getConnection(), msg.getGIOPMajor(), msg.getGIOPMinor());
        locmsg.write(obj);
        obj.setMessage(locmsg);
        if (sex != null) {
            Utility.writeSystemException(sex, obj);
        } else if (reqmsg.needsReAddressing()) {
            obj.write_short(addressingDisposition);
        } else if (target != null) {
            target.write(obj);
        }

        return obj;
    }

    /**
     * Read one message from the connection and process it.
     * On failure the outstanding calls are purged.
     */
    public void doReaderWorkOnce()
            throws Exception {
        try {
            IIOPInputStream res = null;
            try {
                res = createInputStream();
            } catch (IOException ioe) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(8208L, this, "doReaderWorkOnce:2645", "IOException [" +
                                                                               ioe + "]" + " for " +
                                                                               this);
                } else if (ioe instanceof SocketTimeoutException) {
                    ORBRas.orbTrcLogger.trace(8200L, this, "doReaderWorkOnce:2652", "SocketTimeoutException [" +
                                                                                ioe + "]" + " for " +
                                                                                this);
                }
                purge_calls(1);
            }
            if (res != null) {
                processInput(res);
            }
        } catch (ThreadDeath t) {
            throw t;
        } catch (Error t) {
            // The caller gets the error again.
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4104L, this, "doReaderWorkOnce:2677", t.toString(), t);
            }
            try {
                purge_calls(1);
            } catch (Throwable t2) {
                // ignore; the original error is rethrown
            }
            throw t;
        } catch (Exception e) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exception(4104L, this, "doReaderWorkOnce:2694", e);
            }
            // The caller gets the error again.
            try {
                purge_calls(1);
            } catch (Throwable t) {
                // ignore; the original exception is rethrown
            }
            throw e;
        }
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(this.getClass().getName());
        buf.append('@');
        buf.append(Integer.toHexString(this.hashCode()));

        buf.append(" timeStamp=" + timeStamp);
        buf.append(" isServer=" + isServer);
        buf.append(" state=" + state);
        buf.append(" transportConnection=" + transportConnection);

        return buf.toString();
    }

    private void checkEstablished() {
        waitForStateChange(OPENING);
        if (state != ESTABLISHED) {
            throw new TRANSIENT("Connection state: " + state, 1229124359, CompletionStatus.COMPLETED_NO);
        }
    }

    public TransportConnection getTransportConnection() {
        checkEstablished();
        return transportConnection;
    }

    /**
     * ConnectionKey related methods
     */
    private com.ibm.CORBA.transport.ConnectionKey connKey;

    public void setConnectionKey(ConnectionKey key) {
        connKey = key;
    }

    public ConnectionKey getConnectionKey() {
        return connKey;
    }


    public String getConnectionParameterString() {
        checkEstablished();
        if (transportConnection != null)
            return transportConnection.getConnectionParameterString();
        return "";
    }

    public Object getConnectionData() {
        checkEstablished();
        if (transportConnection != null) {
            return transportConnection.getConnectionData();
        }
        return null;
    }

    private String getConnectionString() {
        if (connectionString == null)
            connectionString =
                    new StringBuffer().append("P=").append(ORB.orbLoadTime).
                            append(":").append("O=").
                            append(orb.thisInstanceNumber).
                            append(":").append(getConnectionParameterString()).
                            toString();
        return connectionString;
    }

    /////////////////////////////////// SYNCHRONIZATION METHODS:
    private synchronized boolean isProcessingInput() {
        return processingInput;
    }

    private synchronized void setProcessingInput(boolean processingInput) {
        this.processingInput = processingInput;
    }

    // Class object used as the lock for the global time counter
    static Class connectionClass;

    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
