/*
 * Acts as the client-side delegate for one remote CORBA object reference: it keeps the reference's
 * IOR and builds each request through the ORB's ClientGIOP. It sends requests and turns replies
 * into results or exceptions. It follows location forwards, addressing-mode requests and retryable
 * system exceptions, with an optional workload-management plugin choosing targets through the PI
 * current. When a retry cannot reuse the already marshalled request, invoke stores the request per
 * thread and throws RemarshalException. The stub then calls createRequest again, which picks up
 * that request's retry IOR and count. It also builds the per-connection service contexts, consumes
 * the ones in replies, runs client receive interceptors and caches is_a answers.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.CDROutputStream;
import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.CodeSetComponentInfo;
import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.iiop.CDRConnection;
import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.ClientResponseImpl;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.IIOPInputStream;
import com.ibm.rmi.pi.ClientRequestInfoImpl;
import com.ibm.rmi.pi.CurrentImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.util.PartnerVersionUtil;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.Vector;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.Request;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.UserException;
import org.omg.CORBA.WrongTransaction;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * One instance serves one object reference. setOrb must run after unmarshal so that the
 * workload-management plugin and the locate flag are set up, because both only happen while ior is
 * non-null.
 */
public class ClientDelegate extends ClientSubcontract implements com.ibm.CORBA.iiop.ClientSubcontract  {

    /**
     * Assigned by setOrb; nearly every method reads it, so requests cannot be built before setOrb
     * has run.
     */
    protected ORB orb;

    /**
     * The reference as unmarshalled. It is returned by marshal and used by equivalence, hash,
     * toString and get_codebase, and it is the retry target for system-exception retries without a
     * plugin.
     */
    protected IOR ior;

    /**
     * Address used for requests without a plugin. It starts equal to ior and is replaced by
     * location forwards in invoke and by locate results in _createRequest.
     */
    protected IOR locatedIOR;

    /**
     * Built once by getServiceContexts: the partner context, plus the stream-format-version
     * context for GIOP 1.2. Sent alone once the connection is marked post-initial.
     */
    private ServiceContext[] contexts = null;         

    /**
     * contexts followed by optional code-set and sending-context entries. Returned until the
     * connection is marked post-initial, and rebuilt whenever getServiceContexts sees a different
     * connection.
     */
    private ServiceContext[] firstContexts = null;    

    /**
     * Connection that firstContexts and codeSets were last built for; getServiceContexts compares
     * by reference.
     */
    private Connection ctxConnection = null;

    /**
     * Result of negotiating the ORB's code sets against the target IOR's component. Pushed into
     * the connection each time the first contexts are returned.
     */
    private CodeSetComponentInfo.CodeSetContext codeSets = null;

    /**
     * Repository-id retry state for MARSHAL with minor 0: 0 means not tried, 1 means one remarshal
     * issued, 2 means no more. It is kept per delegate across calls, and nothing in this class
     * sets it back to 0.
     */
    private int suidRetry;

    /**
     * Non-null only when the ORB supplies a plugin and its initialize accepted this delegate. When
     * set, targets are tracked in piCurrent instead of locatedIOR.
     */
    private WLMPlugin WLMClient = null;

    /**
     * Holds the per-delegate target IOR for the plugin path; assigned only when the plugin's
     * initialize succeeds.
     */
    private CurrentImpl piCurrent;

    /**
     * When true, the next _createRequest sends a locate first and adopts the answer as locatedIOR.
     * Taken from ORB configuration and cleared after a locate succeeds.
     */
    private boolean needLocateRequest = false;

    /**
     * True when the last locate returned an IOR equivalent to ior; it then suppresses further
     * locates on retry.
     */
    private boolean isDirect = false; 

    /**
     * Static list shared by every delegate: a repository id's position in it is the number stored
     * in isATrues and isAFalses.
     */
    private static Vector isACache = new Vector();

    /**
     * Positions in isACache that the server answered true for this object. Only the first numTrues
     * entries are valid; the array grows in addDestStringToCache.
     */
    private int[] isATrues = new int[10];

    private int numTrues = 0;

    /**
     * Same as isATrues but for false answers, with numFalses valid entries.
     */
    private int[] isAFalses = new int[10];

    private int numFalses = 0;

    /**
     * When non-null, createRequest stamps a start time and the stub-facing invoke reports the
     * elapsed time to it.
     */
    private PMIPlugin pmiServer;

    /**
     * Maps a thread to the request whose retry needs remarshalling. invoke writes the entry just
     * before throwing RemarshalException, and the next createRequest on that thread removes it.
     */
    private Hashtable threadCache = new Hashtable(1);

    /**
     * Maximum extra attempts for retryable system exceptions; read from the ORB in setRetries.
     */
    private int requestRetriesCount = 0;

    /**
     * Milliseconds to sleep before a retry; 0 or less means no sleep.
     */
    private int requestRetriesDelay = 0;

    /**
     * Captured from Object.toString for trace identity, because toString here is overridden to
     * stringify the IOR.
     */
    private final String traceThis = super.toString();

    /**
     * Returns the reference as received, not the located or plugin-chosen address.
     */
    public IOR marshal() {
        return ior;
    }

    /**
     * Resetting locatedIOR and isDirect discards earlier forwards and locate results for the new
     * reference.
     */
    public void unmarshal(IOR ior) {
        this.ior = ior;
        this.locatedIOR = ior;
        isDirect = false;
        if (ORBRas.isTrcLogging)
          ORBRas.orbTrcLogger.trace(8208L, traceThis,
            "unmarshal:%C%", 
            "ior and locatedIOR=",
            (ior==null)? null: ior.stringify(),
            ior
          );
    }

    /**
     * With a plugin, the IOR piCurrent holds for this delegate wins; when that is null, or with no
     * plugin, the locatedIOR field is returned.
     */
    public final IOR locatedIOR() {
        IOR thisIOR = null;
        if (null != WLMClient) {
            thisIOR = piCurrent.getIOR(this);
            if (ORBRas.isTrcLogging)
               ORBRas.orbTrcLogger.trace(8208L, traceThis,
                  "locatedIOR:%C%", 
                  "<piCurrent.getIOR",
                  thisIOR
                );
        }
        return (thisIOR == null) ? locatedIOR : thisIOR;
    }
  
    /**
     * Wires the delegate to its ORB. When a reference is present it tries to attach the
     * workload-management plugin once and sets the locate flag; then it always reloads PMI and
     * retry settings.
     */
    public void setOrb(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, traceThis, "setOrb (ORB):%C%");
        if (ior != null) {
            if (WLMClient == null) {
                WLMClient = orb.getWLMPlugin();
                if (null != WLMClient) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, traceThis,
                          "setOrb (ORB):%C%",
                          ">WLMClient.initialize"
                        );
                    // A false return drops the plugin, so every later path takes the non-plugin
                    // branches that use locatedIOR.
                    if (WLMClient.initialize(this, ior))
                        piCurrent = orb.getInterceptorManager().getPICurrent();
                    else
                        WLMClient = null;
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, traceThis,
                          "setOrb (ORB):%C%",
                          "<WLMClient.initialize",
                          piCurrent
                        );
                }
            } else {
                // Reached when setOrb runs again on a delegate that already has a plugin;
                // initialize is not repeated.
                ORBRas.orbTrcLogger.trace(4104L, traceThis,
                  "setOrb (ORB):%C%",
                  "WLMClient already initialized"
                );
            }
            // A locate is only needed when the current address is not already known to be
            // equivalent to ior.
            if (!isDirect)  
                needLocateRequest = orb.getLocateRequest();
        }
     
        // Read on every setOrb call, even when ior is null.
        pmiServer = orb.getPMIServer();
        setRetries();
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, traceThis, "setOrb (ORB):%C%");
    }

    private final void setRetries() {
        requestRetriesCount = orb.getRequestRetriesCount();
        requestRetriesDelay = orb.getRequestRetriesDelay();
    }

    /**
     * Loops until the reply needs no new target. Each pass sends the request and runs receive
     * interceptors, then picks a new IOR from a location forward, an addressing-mode request, a
     * retryable system exception or an interceptor ForwardRequest. If there is none, the response
     * is returned. Otherwise the same request is reinvoked or the stub is asked to remarshal.
     * Example: COMM_FAILURE with COMPLETED_NO, requestRetriesCount 2, request count 0: count
     * becomes 1, newIOR is ior, it sleeps if a delay is set, then reinvokes.
     */
    public ClientResponse invoke(ClientRequest r) throws RemarshalException {
        Throwable unknownEx = null; 
        ClientResponse resp = null;
        ClientRequestImpl ri = (ClientRequestImpl) r;
        int retryCount = 0;
        IOR retryIOR = null;
        boolean needsAddrMode = false;
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, traceThis, "invoke:%C%");
        while(true) {
            IOR newIOR = null;
            // Cleared every pass so a throwable from an earlier attempt is not handed to the
            // interceptors again.
            unknownEx = null;
            try {
                try {
                    // Anything raised here or by the send is captured in unknownEx instead of
                    // propagating, so the receive interceptors still run.
                    ri.throwInterceptorException();
                    resp = r.invoke();
                } catch (Throwable t) {
                    unknownEx = t;      
                    ORBRas.orbTrcLogger.trace(4104L, traceThis,
                      "invoke:%C%" , 
                      "Caught Throwable_1",
                      t
                    );
                    // ThreadDeath skips the interceptors and propagates at once.
                    if (t instanceof ThreadDeath)      
                        throw (ThreadDeath) t;
                }
                // Rethrows the pending throwable, or the one an interceptor substituted, as a
                // runtime exception, a ForwardRequest or UNKNOWN. The code below therefore only
                // sees responses obtained without an exception.
                intercept(r, resp, unknownEx); 
                // A one-way call has no reply to inspect; the plugin is only told the call
                // finished, and null is returned.
                if (r.isOneWay()) {
                    if (WLMClient != null) {
                        IOR thisIOR = piCurrent.getIOR(this);
                        if (ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.trace(8208L, traceThis,
                              "invoke:%C%",  
                              ">WLMClient.postInvoke", 
                              thisIOR
                            );
                        WLMClient.postInvoke(this, thisIOR);
                    }
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.exit(4100L, traceThis,
                          "invoke:%C%", 
                          "one-way"
                        );
                    return null;
                }
                // Partner version and codebase reference are stored on the connection before the
                // reply is examined.
                consumeServiceContexts(resp);
                try {
                    Connection conn = ((IIOPInputStream)resp).getConnection();
                    // Marks the connection post-initial only after a clean exchange: no forward,
                    // no addressing-mode request, and no system exception unless it completed.
                    // Bootstrap references never mark it. From then on getServiceContexts sends
                    // the short list; a failure here is only traced.
                    if (conn != null)
                        if (!conn.isPostInitialRequestContexts())
                            if (!resp.isLocationForward())
                                if (!((ClientResponseImpl)resp)
                                    .isNeedsAddressingMode())
                                    if ((!resp.isSystemException()) ||
                                        (resp.getSystemException()
                                        .completed == 
                                        CompletionStatus.COMPLETED_YES))
                                        if (!this.ior.isBootstrap())
                                            conn.setPostInitialRequestContexts();
                } catch (Throwable t) {
                        ORBRas.orbTrcLogger.trace(4104L, traceThis,
                          "invoke:%C%", 
                          "Caught Throwable_2",
                          t
                        );
                    if (t instanceof ThreadDeath)      
                        throw (ThreadDeath) t;
                }
                // The forward target is recorded so later requests also use it: in piCurrent with
                // a plugin, otherwise in locatedIOR.
                if (resp.isLocationForward()) {
                    newIOR = resp.getForwardedIOR();
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, traceThis,
                          "invoke:%C%", 
                          "isLocationForward to", 
                          (newIOR==null)? null: newIOR.stringify(),
                          newIOR
                        );
                    if (WLMClient != null) {
                        if (ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.trace(8208L, traceThis,
                              "invoke:%C%",  
                              ">piCurrent.setIOR"
                            );
                        piCurrent.setIOR(this, newIOR);
                    } else
                        locatedIOR = newIOR;
                } else if (((ClientResponseImpl) resp).isNeedsAddressingMode()) {
                    ((IIOPInputStream)resp).getConnection().setAddressingDisposition(((ClientResponseImpl)resp).getAddressingDisposition());
                    // The new disposition is already on the connection. The same target is kept,
                    // and this flag forces the remarshal path below so the request is rebuilt.
                    needsAddrMode = true; 
                    newIOR =  locatedIOR(); 
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, traceThis,
                          "invoke:%C%", 
                          "isNeedsAddressingMode" , newIOR);
                } else if (resp.isSystemException()) {
                    // Without a plugin, a retry happens only when both the count check and
                    // exceptionIsRetryable pass; otherwise newIOR stays null and the response with
                    // its exception is returned.
                    SystemException sex = resp.getSystemException();
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, traceThis,
                          "invoke:%C%", 
                          "isSystemException" , sex.toString());
                    if (WLMClient == null) {
                        if ((r.getRetryCount() < requestRetriesCount) &&
                                exceptionIsRetryable(sex)) {
                            r.incRetryCount();
                            // The retry restarts from the original reference rather than the
                            // located one, and a locate is requested again unless the last one was
                            // direct.
                            newIOR = this.ior;
                            if (this.ior!=null)
                                if (!isDirect)  
                                    needLocateRequest = orb.getLocateRequest();
                            // NO_PERMISSION is retried at once without the configured delay.
                            if (requestRetriesDelay>0 && !(sex instanceof NO_PERMISSION)) {
                                if (ORBRas.isTrcLogging)
                                    ORBRas.orbTrcLogger.trace(8208L, 
                                      traceThis, "invoke:%C%",
                                      "Sleeping: Delay("+requestRetriesDelay+")"
                                   );
                                _CDSleep(requestRetriesDelay);
                            }
                        }
                    } else { 
                        // With a plugin, the plugin picks the next target from the current one and
                        // the exception. A null answer returns the failing response without
                        // calling postInvoke.
                        IOR thisIOR = piCurrent.getIOR(this);
                        if (ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.trace(8208L, traceThis,
                              "invoke:%C%",  
                              ">WLMClient.handleRemoteException", 
                              thisIOR
                            );
                        newIOR = WLMClient.handleRemoteException(this, thisIOR,
                                                                 sex);
                      if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, traceThis,
                          "invoke:%C%", 
                          "<WLMClient.handleRemoteException", 
                          (newIOR==null)? null: newIOR.stringify(),
                          newIOR
                        );
                        if (newIOR == null) {
                            if (ORBRas.isTrcLogging)
                               ORBRas.orbTrcLogger.exit(4100L,
                                 traceThis, "invoke:%C%"
                               );
                            return resp;
                        }
                        if (ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.trace(8208L, traceThis,
                              "invoke:%C%",  
                              ">piCurrent.setIOR", 
                              newIOR
                            );
                        piCurrent.setIOR(this, newIOR);
                    }
                }
            } catch (ForwardRequest fr) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L, traceThis,
                      "invoke:%C%", 
                      fr.toString()
                    );
                // An interceptor forward only changes this retry's target; neither locatedIOR nor
                // piCurrent is updated.
                newIOR = orb.objectToIOR(fr.forward);
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L, traceThis,
                      "invoke:%C%", 
                      "ForwardRequest to",
                      (newIOR==null)? null: newIOR.stringify(),
                      newIOR);
            }
            // No new target, so the call is finished: the plugin gets postInvoke and the response
            // is returned, possibly carrying a system or user exception.
            if (newIOR == null) {
                if (WLMClient != null) {
                    IOR thisIOR = piCurrent.getIOR(this);
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, traceThis,
                          "invoke:%C%",  
                          ">WLMClient.postInvoke", 
                          thisIOR
                        );
                    WLMClient.postInvoke(this, thisIOR);
                }
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit(4100L, traceThis,
                      "invoke:%C%"
                    );
                return (ClientResponse) resp;
            }
            // Reinvoking in place cannot be used when a locate is pending (createRequest performs
            // it), the addressing mode changed, marshalling is unfinished or fragments were
            // already sent. The request then records its retry IOR and is cached for this thread,
            // and the stub's retry calls createRequest, which resumes from it.
            if (needLocateRequest || needsAddrMode
                || !ri.isMarshalComplete()
                || (ri.isFragmentable() && ri.isFirstFragSent())) { 
                r.setRetryIOR(newIOR);
                threadCache.put(Thread.currentThread(), r);
                throw new RemarshalException();
            }
            // Resends the already marshalled request to the new target and loops to examine the
            // new reply.
            r.reInvoke(newIOR);
        }
    }

    /**
     * Stub-facing entry point. It runs the loop above and converts the response into a return
     * stream or into SystemException, UnknownException, ApplicationException or
     * RemarshalException.
     */
    public InputStream invoke(org.omg.CORBA.Object self, OutputStream request)
    throws ApplicationException, RemarshalException {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, traceThis, "invoke:%C%", 
              (self==null)? null: self.getClass(),
              (request==null)? null: request.getClass()
            );
        ClientRequest r = (ClientRequest) request;
        ClientResponse reply = invoke(r);
        // The elapsed time runs from the start stamped in createRequest until the reply was
        // handled.
        if (pmiServer != null) {
            long endTime = System.currentTimeMillis();
            pmiServer.postRequestMarshalling(endTime - r.getMarshalStartTime());
        }
        // One-way calls release the request buffer and return null.
        if (r.isOneWay()) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, traceThis,
                  "invoke:%C%", 
                  "one-way"
                );
            ((ClientRequestImpl) request).releaseBuffer();
            return null;
        }
        if (reply.isSystemException()) {
            SystemException ex = reply.getSystemException();
            ORBRas.orbTrcLogger.trace(4104L, traceThis, "invoke:%C%", "Received SystemException ", ex);
            // UnknownExceptionInfo service context
            ServiceContext context =
                reply.getServiceContext(9);
            // The context carries a marshalled Java throwable. It is decoded with the reply's GIOP
            // version and connection and thrown wrapped in UnknownException. If decoding fails,
            // the original system exception is thrown instead.
            if (context != null) {
                byte[] b = context.getContextData();
                Connection conx = null;
                try {
                    conx = ((IIOPInputStream)reply).getConnection();
                } catch (Throwable t ) {
                    ORBRas.orbTrcLogger.trace(4104L, traceThis, "invoke:%C%", 
                      "Caught Throwable ", t
                    );
                    if (t instanceof ThreadDeath)      
                        throw (ThreadDeath) t;
                }
                CDRInputStream strm = com.ibm.CORBA.iiop.ORB.createCDRInputStream(
                    (com.ibm.CORBA.iiop.ORB) orb, b, b.length, conx );
                ((com.ibm.rmi.iiop.CDRInputStream) strm).setGIOPVersion(reply.getGIOPMajor(), 
                                    reply.getGIOPMinor(), true);
                // The context data begins with its own byte-order flag, so it is read before the
                // value.
                strm.consumeEndian();
                Throwable toThrow = null;
                try {
                    toThrow = (Throwable) strm.read_value();
                    if (toThrow != null)
                        ORBRas.orbTrcLogger.trace(4104L, traceThis, 
                          "invoke:%C%" , 
                          "Throwable from UnknownExceptionInfo ", toThrow
                        );
                    // Copies a non-empty system exception message onto the decoded throwable; a
                    // null throwable makes the reflective set fail, which is only traced.
                    if (ex.getMessage() != null &&
                        ex.getMessage().length() > 0)
                        setDetailMessage(toThrow, ex.getMessage());
                } catch (ThreadDeath td) {
                    ORBRas.orbTrcLogger.trace(4104L, traceThis, "invoke:%C%", "Caught ThreadDeath", td);
                    throw td;
                } catch (Throwable t) {
                    ORBRas.orbTrcLogger.trace(4104L, traceThis, "invoke:%C%", "Caught Throwable ", t);
                    throw ex;
                }
                throw new UnknownException(toThrow);
            } else if (ex instanceof MARSHAL             &&
                        ex.minor                         == 0  && suidRetry < 2) {
                // Gives one remarshal per delegate when the partner's version calls for old
                // repository ids, moving suidRetry to 1. Any other outcome, including a failure to
                // get the connection, sets it to 2, so the MARSHAL is thrown from then on.
                PartnerVersion conn = null;
                try {
                    conn = ((IIOPInputStream)reply).getConnection();
                } catch (Exception e) {
                    ORBRas.orbTrcLogger.exception(4104L,
                      traceThis, "invoke:%C%", e
                    );
                    suidRetry = 2;
                }
                if (conn != null) {
                    if (suidRetry == 0 && PartnerVersionUtil.useOldRepID(conn.getPartnerMajor(), conn.getPartnerMinor())) {
                        suidRetry = 1;
                        throw new RemarshalException();
                    } else
                        suidRetry = 2;
                }
            }
            throw ex;
        }
        // The reply stream is handed to the stub positioned for reading the user exception, whose
        // id is only peeked.
        if (reply.isUserException())
            throw new ApplicationException(reply.peekUserExceptionId(),(InputStream) reply);
        // A forward reply reaching this point makes the stub marshal the call again.
        if (reply.isLocationForward())
            throw new RemarshalException();
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, traceThis, "invoke:%C%");
        ((ClientRequestImpl) request).releaseBuffer();
        return (InputStream) reply;
    }

    /**
     * Sets Throwable's private detailMessage field reflectively inside doPrivileged and restores
     * the field's previous accessibility. Any failure is traced and leaves the message unchanged.
     */
    private void setDetailMessage(final Throwable t, final String msg) {
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                try {
                    // The Throwable class object is looked up once and kept in the static
                    // throwableClass.
                    Field f = (throwableClass == null ? (throwableClass = classForName("java.lang.Throwable")) : throwableClass).getDeclaredField("detailMessage");
                    boolean isAccessible = f.isAccessible();
                    f.setAccessible(true);
                    f.set(t, msg);
                    f.setAccessible(isAccessible);
                } catch(Exception e) {
                    ORBRas.orbTrcLogger.trace(4104L, traceThis, "setDetailMessage:%C%",
                      "Caught Exception ", e
                    );
                }
                return null;
            }   
        });
    }

    /**
     * Runs the client receive interception points when any are registered. A send-time throwable,
     * a reply system exception or a reply user exception selects receive_exception. A forward or a
     * one-way call selects receive_other, and anything else selects receive_reply. If an
     * interceptor throws, the loop repeats with that throwable as the pending exception. Finally
     * any pending throwable is rethrown; a user exception from the reply is not rethrown.
     */
    private void intercept(ClientRequest req, ClientResponse resp, Throwable t) throws ForwardRequest {
        InterceptorManager mgr = orb.getInterceptorManager();
        if (mgr.haveClientInterceptors()) {
            ClientRequestImpl realReq = (ClientRequestImpl) req;
            ClientRequestInfoImpl ri = realReq.getClientRequestInfo();
            ri.setReply(resp);
            Throwable ex = t;
            do {
                // resp is null when the send itself threw, so only the captured throwable is
                // considered then.
                if (ex == null && resp != null) {
                    if (resp.isSystemException()) {
                        ex = resp.getSystemException();
                    } else if (resp.isUserException()) {
                        // A placeholder used only to route the user exception to
                        // receive_exception; it is never thrown.
                        ex = new UserException() {
                        };
                    }
                }
                try {
                    if (ex == null) {
                        if (resp != null && resp.isLocationForward()) {
                            // For a forward carried in the reply, the info's forward target is set
                            // to null before receive_other runs.
                            ri.setLocationForward(null);
                            mgr.iterateReceiveOther(ri);
                        } else if (req.isOneWay()) {
                            mgr.iterateReceiveOther(ri);
                        } else {
                            mgr.iterateReceiveReply(ri);
                        }
                    } else if (ex instanceof ForwardRequest) {
                        ri.setLocationForward(((ForwardRequest) ex).forward);
                        mgr.iterateReceiveOther(ri);
                    } else {
                        ri.setException(ex);
                        mgr.iterateReceiveException(ri);
                    }
                    break;
                } catch (Throwable t2) {
                    // A replacing system exception inherits the completion status of the one it
                    // replaces, or COMPLETED_YES when it replaces a user exception. Example: a
                    // COMPLETED_NO TRANSIENT replaced by NO_PERMISSION yields NO_PERMISSION with
                    // COMPLETED_NO.
                    if ((ex != null) && (t2 instanceof SystemException)) {
                        if (ex instanceof SystemException) {
                            ((SystemException) t2).completed = ((SystemException) ex).completed;
                        } else if (ex instanceof UserException) {
                            ((SystemException) t2).completed = CompletionStatus.COMPLETED_YES;
                        }
                    }
                    ex = t2;
                    // The replacement becomes what is rethrown after the loop, not the original
                    // throwable.
                    t = t2;
                }
            } while (true);
        }
        if (t != null) {
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else if (t instanceof ForwardRequest) {
                throw (ForwardRequest) t;
            } else {
                ORBRas.orbTrcLogger.trace(4104L, traceThis, "intercept:%C%", t.toString(), t);
                // Checked throwables other than ForwardRequest cannot be rethrown directly, so
                // they are wrapped in UNKNOWN with COMPLETED_MAYBE.
                throw new UNKNOWN(
                    "Unexpected exception found while rethrowing pending " +
                    "exception after processing client-side response interceptor: " +
                    t.getMessage(),
                    1229127331,
                    CompletionStatus.COMPLETED_MAYBE);
            }
        }
    }

    /**
     * Synchronized so the two cached arrays and the connection stay consistent. Example: GIOP 1.2,
     * an IOR with a code-set component and codebase support give contexts of length 2 and
     * firstContexts of length 4. The entries are partner, stream format, code sets (id 1) and
     * sending context (id 6). Under GIOP 1.0 or 1.1 the base list has only the partner context.
     */
    public final synchronized ServiceContext[] getServiceContexts(Connection ctxConnection, IOR ior, byte major,byte minor) {
        if (contexts == null) {
            int ctxLength = (major == 1 && minor == 2) ? 2 : 1;
            contexts = new ServiceContext[ctxLength];
            contexts[0] = orb.getPartnerServiceCtx();
            if (ctxLength > 1) {
                contexts[1] = orb.getStreamFormatVersionCtx();
            }
            // Forces firstContexts to be built on the very first call.
            this.ctxConnection = null;
        }
        if (this.ctxConnection != ctxConnection) {
            // Code sets are negotiated again each time the connection changes, against the given
            // IOR's component.
            com.ibm.rmi.CodeSetComponentInfo csci = (com.ibm.rmi.CodeSetComponentInfo) ior.getCodeSetComponentInfo();
            codeSets = (com.ibm.rmi.CodeSetComponentInfo.CodeSetContext) orb.getCodeSetComponentInfo()
                    .negotiate(csci);
            boolean cbSupported = orb.getCbSupported();
            int length = contexts.length;
            if (csci != null) {
                length++;
            }
            if (cbSupported) {
                length++;
            }
            firstContexts = new ServiceContext[length];
            int i;
            for (i = 0; i < contexts.length; i++) {
                firstContexts[i] = contexts[i];
            }
            if (csci != null) {
                CDROutputStream os = orb.newOutputStream();
                // The byte-order flag comes first so the receiver can consume it before reading
                // the encapsulation.
                os.putEndian();
                codeSets.write(os);
                // CodeSets service context
                firstContexts[i] = com.ibm.CORBA.iiop.ORB.createServiceContext(1, os.toByteArray());
                os.releaseBuffer();
                i++;
            }
            if (cbSupported) {
                CDROutputStream os = orb.newOutputStream();
                os.putEndian();
                // The sending-context payload is the ORB's servant IOR for this particular
                // connection.
                orb.getServantIOR(ctxConnection).write(os);
                // SendingContextRunTime service context
                firstContexts[i] = com.ibm.CORBA.iiop.ORB.createServiceContext(6, os.toByteArray());
                os.releaseBuffer();
            }
            // Recording the connection only after both optional entries are built means a failure
            // above leaves the next call to rebuild them.
            this.ctxConnection = ctxConnection;
        }
        // Until invoke marks the connection post-initial, every request on it gets the long list,
        // and the negotiated code sets are pushed to the connection again each time.
        if (!ctxConnection.isPostInitialRequestContexts()) {
            if (codeSets != null) {
                ctxConnection.setCodeSets(((com.ibm.rmi.CodeSetComponentInfo.CodeSetContext) codeSets).char_data,
                        ((com.ibm.rmi.CodeSetComponentInfo.CodeSetContext) codeSets).wchar_data);
            }
            return firstContexts;
        }
        // After the first clean exchange only the partner and, for GIOP 1.2, stream-format
        // contexts are sent.
        return contexts;
    }

    /**
     * Scans the reply's contexts and records only two kinds on the reply's connection; every other
     * id is ignored.
     */
    public final void consumeServiceContexts(ClientResponse resp) {
        ServiceContext[] respContexts = resp.getServiceContextList();
        for (int i = 0; i < respContexts.length; i++) {
            switch (respContexts[i].getId()) {
                // SendingContextRunTime: codebase reference of the partner
                case 6:
                {
                    byte[] b = respContexts[i].getContextData();
                    CDRInputStream strm = orb.newInputStream(b, b.length);
                    strm.consumeEndian();
                    IOR codeBaseIOR = com.ibm.CORBA.iiop.ORB.createIOR((com.ibm.CORBA.iiop.ORB) orb);
                    codeBaseIOR.read(strm);
                    CDRConnection conx = ((IIOPInputStream)resp).getConnection();
                    if (conx != null) {
                        conx.setCodeBaseRef(codeBaseIOR);
                    }
                } break;
                // partner version: extended ushort, then major and minor packed in a ulong
                case 1229081874:
                {
                    byte[] b = respContexts[i].getContextData();
                    CDRInputStream strm = orb.newInputStream(b, b.length);
                    strm.consumeEndian();
                    short extended = strm.read_ushort();
                    long lnum = strm.read_ulong();
                    // The high 16 bits give major and the low 16 give minor; for example, lnum
                    // 0x00030005 yields major 3 and minor 5.
                    short major = (short) (int) ((lnum & ~0xffffL) >>> 16),
                    minor = (short) (int) (lnum & 0xffffL);
                    PartnerVersion conx = ((IIOPInputStream)resp).getConnection();
                    if (conx != null) {
                        // An all-zero version word is stored as the ORB11 partner version with
                        // minor 0 instead of 0.0.
                        if (lnum == 0) {
                            conx.setPartnerVersion(PartnerVersionUtil.getORB11(), (short) 0);
                        } else {
                            conx.setPartnerVersion(major, minor);
                        }
                        conx.setPartnerExtended(extended);
                    }
                } break;
                default:
            }
        }
    }

    /**
     * Convenience overload without a dynamic invocation request.
     */
    public ClientRequest createRequest(org.omg.CORBA.Object self, String op, boolean resp) {
        return createRequest(self, op, resp, null);
    } 

    /**
     * Builds the next request for this reference. A request cached by invoke for this thread
     * supplies the retry count and retry IOR; otherwise locatedIOR is used with count 0. The
     * plugin path is told whether the request is cached so that a retry keeps its chosen target.
     */
    public ClientRequest createRequest(org.omg.CORBA.Object self, String op, boolean resp, Request dri) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L,
              traceThis, "createRequest:%C%", 
              (self==null)? null: self.getClass(),
              op);
        int retryCount = 0;
        IOR anIOR = locatedIOR;
        boolean isCached = false;
        // remove makes the cached retry apply to exactly one following createRequest on this
        // thread.
        ClientRequest r = (ClientRequest)threadCache.remove(Thread.currentThread());
        if( r != null) {
            retryCount = r.getRetryCount();
            anIOR = r.getRetryIOR();
            isCached = true;
        }
        ClientRequest cr = null;
        if (WLMClient != null)
            cr = _createRequest_WLM(self, anIOR, op, resp, dri, isCached);
        else
            cr = _createRequest(self, anIOR, op, resp, dri);
        cr.setRetryCount(retryCount);
        if (pmiServer != null)
            cr.setMarshalStartTime(System.currentTimeMillis());
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
              traceThis, "createRequest:%C%"
            );
        return cr;
    }
 
    /**
     * Nothing is kept per reply, so both releaseReply overloads do nothing.
     */
    public final void releaseReply(ClientResponse reply, String className, Exception ex) 
        throws WrongTransaction, SystemException {   }  

    public final void releaseReply(org.omg.CORBA.Object self, InputStream is) {
    }

    /**
     * Equal when the other reference shares this delegate; a DynamicStub is unwrapped first. A
     * delegate of another type is never equivalent; otherwise the original IORs of both delegates
     * are compared.
     */
    public final boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object other) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, 
              traceThis,
              "is_equivalent:%C%", 
              (self==null)? null: self.getClass(),
              (other==null)? null: other.getClass()
            );
        if (other == null) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L,
                  traceThis,
                  "is_equivalent:%C%", 
                  "false"
                );
            return false;
        }
        ObjectImpl realOther;
        if (other instanceof DynamicStub) {
            realOther = ((DynamicStub) other).getStub();
        } else {
            realOther = (ObjectImpl) other;
        }
        ClientSubcontract otherSubCon = (ClientSubcontract) realOther._get_delegate();
        if (otherSubCon == this) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L,
                  traceThis,
                  "is_equivalent:%C%", 
                  "true"
                );
            return true;
        }
        if (!(otherSubCon instanceof ClientDelegate)) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L,
                  traceThis,
                  "is_equivalent:%C%", 
                  "false"
                );
            return false;
        }
        boolean isEquivalent = ior.isEquivalent(otherSubCon.marshal());
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, traceThis,
              "is_equivalent:%C%", 
              String.valueOf(isEquivalent)
            );
        return isEquivalent;
    }
  
    /**
     * Hashes the stringified IOR, made non-negative, into the range 0 to max. Example: hashCode -7
     * with max 4 gives 7 % 5 = 2; a negative max is treated as 0, so the result is 0.
     */
    public final int hash(org.omg.CORBA.Object self, int max) {
        int hashCode = ior.stringify().hashCode();
        if (max < 0)
            max = 0;
        if (hashCode < 0)
            hashCode = -hashCode;
        return hashCode % (max + 1);
    }
 
    /**
     * References are not counted, so duplicate returns the same object and release does nothing.
     */
    public final org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) {
        return self;
    }

    public final void release(org.omg.CORBA.Object self) {
    }  

    /**
     * Dynamic invocation request without exception or context lists.
     */
    public final Request create_request(org.omg.CORBA.Object self, 
                    Context ctx, 
                    String operation, 
                    NVList arg_list, 
                    NamedValue result) {
        return new RequestImpl(orb, self, ctx, operation, arg_list, 
                               result, null, null);
    }

    /**
     * Dynamic invocation request carrying only the operation name; arguments and result are added
     * later by the caller.
     */
    public synchronized Request request(org.omg.CORBA.Object self,
                                        String operation) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, 
              traceThis, "request:%C%", 
              (self==null)? null: self.getClass(),
              operation
            );
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
              traceThis, "request:%C%"
            );
        return new RequestImpl(orb, self, null, operation, 
                               null, null, null, null);
    }  

    public final org.omg.CORBA.ORB orb(org.omg.CORBA.Object self) {
        return orb;
    } 

    public final Request create_request(org.omg.CORBA.Object self,
                                        Context ctx,
                                        String operation,
                                        NVList arg_list,
                                        NamedValue result,
                                        ExceptionList exceptions,
                                        ContextList contexts) {
        // Full dynamic invocation request including the expected exceptions and context names.
        return new RequestImpl(orb, self, ctx, operation, arg_list, 
                               result, exceptions, contexts);
    }
    
    /**
     * Sends the built-in interface query; false means a reply is expected. A RemarshalException
     * restarts the method, and that restart picks up the request cached for this thread.
     */
    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, 
              traceThis,
              "get_interface_def:%C%", 
              (self==null)? null: self.getClass()
            );
        ClientRequest r = createRequest(self, "_interface", false);
        try {
            ClientResponse reply = invoke(r);
            if (reply.isSystemException()) {
                SystemException ex = reply.getSystemException();
                throw ex;
            }
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, traceThis,
                  "get_interface_def:%C%"
                );
            return reply.read_Object();
        } catch (RemarshalException ex) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, traceThis,
                  "get_interface_def:%C%", 
                  ex.toString()
                );
            return get_interface_def(self);
        }
    }

    /**
     * Local check only: the IOR's type id first, then every id the stub declares, without any
     * remote call.
     */
    protected final boolean is_a_byRepid(org.omg.CORBA.Object self, 
                    String repid) {
        String [] repositories = ((ObjectImpl) self)._ids();
        if (repid.equals(ior.getTypeId()))
            return true;
        for(int i = 0; i < repositories.length ; i++) {
            if (repid.equals(repositories[i]))
                return true;
        }
        return false;
    }

    /**
     * Answers locally when the stub or IOR already names the type; otherwise asks the server or
     * the cache.
     */
    public boolean is_a(org.omg.CORBA.Object self,  String logicalID) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, 
              traceThis, "is_a:%C%", 
              logicalID, 
              (self==null)? null: self.getClass()
            );
        if(is_a_byRepid(self, logicalID)) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, 
                  traceThis, "is_a:%C%", 
                  "true"
                );
            return true;
        } else {
            boolean flag = is_a_byServer(self, logicalID);
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, 
                  traceThis, "is_a:%C%", 
                  String.valueOf(flag)
                );
            return flag;
        }
    }

    /**
     * Looks up the id's position in the shared isACache, then scans this delegate's true and false
     * lists. A hit needs no call; on a miss it sends the built-in type query and caches the reply.
     * Example: the first query for an id gives position -1, the server answers true, and the id is
     * appended and its new position recorded in isATrues.
     */
    protected final boolean is_a_byServer(org.omg.CORBA.Object self, String logicalID) {
    int cacheID = isACache.indexOf(logicalID);
    if(cacheID > -1) {
        for(int i = 0; i < numTrues; i++) {
            if(cacheID == isATrues[i]) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112L, traceThis,
                      "is_a_byServer:%C%", 
                      "cached true"
                    );
                return true;
            }
        }
        for(int i = 0; i < numFalses; i++) {
            if(cacheID == isAFalses[i]) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112L, traceThis,
                      "is_a_byServer:%C%", 
                      "cached false"
                    );
                return false;
            }
           }
        }
        // Reached on a cache miss; cacheID is -1 when no delegate has seen this id yet.
        ClientRequest r = createRequest(self, "_is_a", false);
        r.write_string(logicalID);
        try {
            ClientResponse reply = invoke(r);
            if (reply.isSystemException()) {
                SystemException ex = reply.getSystemException();
                // A system exception in the reply is thrown here and the answer is not cached.
                throw ex;
            }
            boolean result = reply.read_boolean();
            addDestStringToCache(logicalID, result, cacheID);
            return result;
        }  catch (RemarshalException ex) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, traceThis,
                  "is_a_byServer:%C%", 
                  ex.toString()
                );
            // A remarshal restarts from is_a, which repeats the local check before the remote one.
            return is_a (self, logicalID);
        }
    }

    /**
     * Appends the id to the shared list when it has no position yet, then records the position in
     * this delegate's true or false list. A full list grows to length times three halves plus one,
     * for example 10 to 16.
     */
    private void addDestStringToCache(String newDestString, boolean isTrue, int id) {
        if(id == -1) {
            isACache.addElement(newDestString);
            id = isACache.size() - 1;
        }
        if(isTrue) {
            if(numTrues == isATrues.length) {
                int[] temp = new int[numTrues * 3 / 2 + 1];
                System.arraycopy(isATrues, 0, temp, 0, isATrues.length);
                isATrues = temp;
            }
            isATrues[numTrues++] = id;
        } else {
            if(numFalses == isAFalses.length) {
                int[] temp = new int[numFalses * 3 / 2 + 1];
                System.arraycopy(isAFalses, 0, temp, 0, isAFalses.length);
                isAFalses = temp;
            }
            isAFalses[numFalses++] = id;
        }
    }

    /**
     * Sends the built-in existence query. OBJECT_NOT_EXIST or OBJ_ADAPTER, whether in the reply or
     * thrown, counts as not existing and returns true. Other system exceptions propagate, and a
     * remarshal restarts the method.
     */
    public boolean non_existent(org.omg.CORBA.Object self) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, 
              traceThis,
              "non_existent:%C%", 
              (self==null)? null: self.getClass()
            );
        try {
            ClientRequest r = createRequest(self, "_non_existent", false);
            ClientResponse reply = invoke(r);
            if (reply.isSystemException()) {
                SystemException ex = reply.getSystemException();
                if (ex instanceof OBJECT_NOT_EXIST) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, 
                          traceThis,
                          "non_existent:%C%", 
                          ex.toString()
                        );
                    return true;
                }
                else if (ex instanceof OBJ_ADAPTER) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, 
                          traceThis,
                          "non_existent:%C%", 
                          ex.toString()
                        );
                    return true;
                }
                ORBRas.orbTrcLogger.exception(4104L, 
                  traceThis,
                  "non_existent:%C%", 
                  ex
                );
                throw ex;
            }
            boolean result = reply.read_boolean();
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, 
                  traceThis,
                  "non_existent:%C%", 
                  String.valueOf(result)
                );
            return result;
        } catch (RemarshalException ex) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, 
                  traceThis, 
                  "non_existent:%C%", 
                  ex.toString()
                );
            boolean result = non_existent(self);
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, 
                  traceThis, 
                  "non_existent:%C%", 
                  String.valueOf(result)
                );
            return result;
        } catch (SystemException sex) {
            if (sex instanceof OBJECT_NOT_EXIST) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L, traceThis, 
                      "non_existent:%C%", 
                      sex.toString()
                    );
                return true;
            } else if (sex instanceof OBJ_ADAPTER) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L, traceThis,
                      "non_existent:%C%", 
                      sex.toString()
                    );
                return true;
            }
            ORBRas.orbTrcLogger.exception(4104L, 
              traceThis, "non_existent:%C%", 
              sex
            );
            throw sex;
        }
    }
  
    /**
     * Inverts the flag because createRequest's boolean means the call is one-way, that is, no
     * response is expected.
     */
    public synchronized OutputStream request(org.omg.CORBA.Object self,
                                             String opName,
                                             boolean responseExpected) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, 
             traceThis,
             "request:%C%", 
             opName, 
             (self==null)? null: self.getClass()
            );
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, 
             traceThis,
             "request:%C%"
            );
        return (OutputStream) createRequest(self, opName, !responseExpected);
    }  

    /**
     * Always reports remote, so stubs never take a local shortcut through this delegate.
     */
    public synchronized boolean is_local(org.omg.CORBA.Object self) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, traceThis, 
              "is_local:%C%", 
              (self==null)? null: self.getClass()
            );
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, 
              traceThis, 
              "is_local:%C%", 
              "false"
            );
        return false;
    }  

    /**
     * The codebase comes from the original reference and is null when no reference is set.
     */
    public final String get_codebase(org.omg.CORBA.Object self) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, traceThis, 
                        "get_codebase:%C%", 
                        (self==null)? null: self.getClass()
            );
        String codebase = null;
        if (ior != null) {
            codebase = ior.getCodebase();
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, 
               traceThis, "get_codebase:%C%", codebase
            );
        return codebase;
    }

    /**
     * Shows the stringified IOR, or null before unmarshal; trace output uses traceThis instead.
     */
    public final String toString() {
        if (ior != null) {
            return ior.stringify();
        }
        return null;
    }

    /**
     * Makes up to requestRetriesCount + 1 attempts. Each attempt first runs a pending locate,
     * which replaces anIOR with the located address. A retryable failure re-enables the locate
     * unless direct, sleeps and tries again; the last attempt's failure is rethrown. Example:
     * count 0 gives one attempt whose exception propagates.
     */
    private final ClientRequest _createRequest(org.omg.CORBA.Object self, IOR anIOR, 
             String opName, boolean r, Request dri) {
        ClientGIOP cg = orb.getClientGIOP();
        for (int i = 0; i <= requestRetriesCount; i++) {
            try {
                if (needLocateRequest) {
                    isDirect = false;
                    // The locate always starts from the original reference, and isDirect records
                    // whether the answer is equivalent to it.
                    locatedIOR = cg.locate(ior, this);
                    isDirect = ior.isEquivalent(locatedIOR);
                    needLocateRequest = false;
                    anIOR = locatedIOR;
                }
               return cg.createRequest(anIOR, opName, r, self,this, dri);
            } catch (RuntimeException ex) {
                if ((i < requestRetriesCount) && exceptionIsRetryable(ex)) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, traceThis,
                          "_createRequest:%C%", ex.toString()
                        );
                    // Another locate is scheduled only when the previous answer differed from the
                    // reference and the ORB asks for locates.
                    needLocateRequest = (!isDirect) && orb.getLocateRequest();
                    if (requestRetriesDelay>0 && !(ex instanceof NO_PERMISSION)) {
                        if (ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.trace(8208L, traceThis,
                              "_createRequest:%C%",
                              "Sleeping: Delay("+requestRetriesDelay+")"
                            );
                          _CDSleep(requestRetriesDelay);
                    }
                } else {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.exception(4104L, 
                          traceThis,
                          "_createRequest:%C%", ex
                        );
                    throw ex;
                }
            }
        }
        // The loop either returns or throws on its final pass, so reaching this point signals an
        // internal error.
        RuntimeException ex =
            new INTERNAL("Reached unreachable code: requestRetriesCount=" +
                                       requestRetriesCount);
        ORBRas.orbTrcLogger.exception(4104L, traceThis,
          "_createRequest:%C%",
          ex
        );
        throw ex;
    } 

    /**
     * Starts from the target piCurrent holds for this delegate. For a fresh request, the plugin's
     * getNextTarget chooses the next target from it, or from locatedIOR when none is held, and the
     * choice is stored back. A cached retry keeps the target invoke already stored. If that is
     * still null, the passed anIOR is used.
     */
    private final ClientRequest _createRequest_WLM(org.omg.CORBA.Object self,
                                     IOR anIOR,
                                     String opName, 
                                     boolean r,
                                     Request dri,
                                     boolean isCached) {
        ClientRequest cr = null;
        ClientGIOP cg = orb.getClientGIOP();
        IOR clientIOR = piCurrent.getIOR(this);
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L, 
              traceThis,
              "_createRequest_WLM:%C%", 
              "<piCurrent.getIOR nextIOR", 
              clientIOR
            );
        boolean retry = true;
        IOR targetIOR = clientIOR; 
        if (!isCached) {
            if (clientIOR != null) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L, traceThis,
                      "_createRequest_WLM:%C%", 
                      ">WLMClient.getNextTarget nextIOR"
                    );
                targetIOR = WLMClient.getNextTarget(this, clientIOR);
            } else {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L, traceThis,
                      "_createRequest_WLM:%C%", 
                      ">WLMClient.getNextTarget locatedIOR", 
                      locatedIOR
                    );
                targetIOR = WLMClient.getNextTarget(this, locatedIOR);
            }
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, traceThis,
                  "_createRequest_WLM:%C%", 
                  ">piCurrent.setIOR nextIOR", 
                  (targetIOR==null)? null: targetIOR.stringify(),
                  targetIOR
                );
            piCurrent.setIOR(this, targetIOR);
        }
        if (targetIOR == null) {
            targetIOR = anIOR;
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, traceThis,
                  "_createRequest_WLM:%C%", 
                  "nextIOR from targetIOR", 
                  (targetIOR==null)? null: targetIOR.stringify(), 
                  targetIOR
                );
        }
        // Each SystemException from building the request asks the plugin for another target. The
        // loop repeats until a request is built or the plugin returns null, in which case the
        // exception is rethrown.
        while (retry) {
            retry = false;
            try {
                cr = cg.createRequest(targetIOR, opName, r, self, this, dri);
            } catch (SystemException ex) {
               if (ORBRas.isTrcLogging)
                 ORBRas.orbTrcLogger.trace(8208L, 
                  traceThis,
                  "_createRequest_WLM:%C%", 
                  ">WLMClient.handleRemoteException nextIOR", 
                  targetIOR,
                  ex.toString()
                );
                targetIOR = WLMClient.handleRemoteException(this, targetIOR, ex);
                if (ORBRas.isTrcLogging)
                  ORBRas.orbTrcLogger.trace(8208L, 
                    traceThis,
                    "_createRequest_WLM:%C%", 
                    "<WLMClient.handleRemoteException nextIOR", 
                    (targetIOR==null)? null: targetIOR.stringify(),
                    targetIOR
                  );
                if (null != targetIOR) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, 
                          traceThis,
                          "_createRequest_WLM:%C%", 
                          ">piCurrent.setIOR nextIOR"
                        );
                    piCurrent.setIOR(this, targetIOR);
                    retry = true;
                } else
                    throw ex;
            }
        }
        return cr;
    } 

    /**
     * An interruption is only traced and not rethrown, so the retry goes ahead early.
     */
    private void _CDSleep(int delay){
    try {
        Thread.sleep(delay);
    } catch(InterruptedException ex) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L, traceThis,
              "_CDSleep:%C%", 
              "Interrupted Sleep", 
              ex.toString()
            );
        }
    }

    /**
     * Retryable only when the request surely did not complete and the failure is COMM_FAILURE,
     * TRANSIENT, NO_RESOURCES or NO_PERMISSION. Example: TRANSIENT with COMPLETED_NO is retryable,
     * the same with COMPLETED_MAYBE is not.
     */
    private static boolean exceptionIsRetryable(RuntimeException ex) {
        if ( (ex instanceof SystemException) &&
             (((SystemException)ex).completed == CompletionStatus.COMPLETED_NO) &&
             ((ex instanceof COMM_FAILURE) || (ex instanceof TRANSIENT) || 
              (ex instanceof NO_RESOURCES) || (ex instanceof NO_PERMISSION))) {
            return true;
        }
        return false;
    }

    /**
     * Lazily filled by setDetailMessage and shared by every instance.
     */
    static Class throwableClass;
    /**
     * Turns a missing class into NoClassDefFoundError so callers need not handle the checked
     * exception.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
