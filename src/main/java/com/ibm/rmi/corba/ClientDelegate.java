/*
 * Client-side delegate behind a CORBA stub: it holds the object's initial IOR and the IOR requests
 * currently go to, creates requests against that target, and drives each call through response
 * interceptors, reply handling and retargeting. invoke(ClientRequest) loops until a reply needs no
 * new target. It either resends the request in place or, when the request must be marshalled
 * again, parks it in threadCache and throws RemarshalException, so that the next createRequest on
 * the same thread resumes with its retry IOR and retry count. When setOrb finds a WLM plugin that
 * accepts this delegate, target choice and failover go through that plugin and piCurrent. Answers
 * to is_a are cached per delegate.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.IIOPInputStream;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.ClientResponseReader;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.EncoderInputStream;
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

public class ClientDelegate extends ClientSubcontract
        implements com.ibm.CORBA.iiop.ClientSubcontract {

    private static final String   CLASS = ClientDelegate.class.getName();

    protected ORB                 orb;

    /**
     * ior is the IOR given to unmarshal and stays fixed; it is the target that retries return to.
     * locatedIOR starts equal to it and is replaced by locate replies and, when no WLM plugin is
     * active, by location forwards.
     */
    protected IOR                 ior;
    protected IOR                 locatedIOR;

    /**
     * Takes three values. It stays 0 until a MARSHAL with minor code 0 arrives. It becomes 1 after
     * one remarshal with old-style repository ids. It becomes 2 once no further such remarshal
     * will be tried.
     */
    private int                   suidRetry;

    /**
     * Non-null only after setOrb found a WLM plugin whose initialize accepted this delegate. While
     * it is set, piCurrent holds the per-delegate target IOR, which takes precedence over
     * locatedIOR.
     */
    private WLMPlugin             WLMClient = null;
    private CurrentImpl           piCurrent;

    /**
     * When needLocateRequest is true, the next request creation first sends a locate through
     * ClientGIOP. isDirect records that the last locate returned an IOR equivalent to its target;
     * while it is true, the ORB's locate setting is not applied again.
     */
    private boolean               needLocateRequest = false;
    private boolean               isDirect = false;

    // For is_a
    private static Vector         isACache = new Vector();
    /**
     * The values are indices into the static isACache, which all delegates share, so each
     * repository id string is stored once while each delegate records its own answers. A full
     * array grows to half again plus one, for example 10 to 16.
     */
    private int[]                 isATrues = new int[10];                   // values are indices into isACache
    private int                   numTrues = 0;
    private int[]                 isAFalses = new int[10];                   // values are indices into isACache
    private int                   numFalses = 0;
    /**
     * Separate locks for the true and the false lists, so that recording an answer of one kind
     * does not wait on the other.
     */
    private Object                syncObjectTrue = new Object();
    private Object                syncObjectFalse = new Object();

    /**
     * When set, createRequest stamps the marshal start time and invoke(self, out) reports the time
     * elapsed since that stamp.
     */
    private PMIPlugin             pmiServer;

    /**
     * Maps a thread to the request that invoke gave up on with RemarshalException; the next
     * createRequest on that thread removes the entry and continues with the request's retry IOR
     * and retry count.
     */
    private Hashtable             threadCache = new Hashtable(1);

    /**
     * Both values are read from the ORB in setOrb; until then they are 0, so no retry is
     * attempted. The delay is passed to Thread.sleep and is therefore in milliseconds.
     */
    private int                   requestRetriesCount    = 0;
    private int                   requestRetriesDelay    = 0;

    private final String          traceThis = super.toString();

    // States of the request creation state machine in _createRequest_WLM
    private static final int      REQUEST           = 0,
                                  HANDLE_EXCEPTION  = 1,
                                  END               = 2;

    /**
     * Holds the last failure seen by the private createRequest. It is attached as the cause of the
     * TRANSIENT thrown when both the current target and the initial IOR fail.
     */
    private Throwable initial_Cause = null;

    public ClientDelegate() {
    }

    public IOR marshal() {
        return ior;
    }
    /**
     * Resets both IORs to the given one and clears isDirect, so the next setOrb reads the ORB's
     * locate-request setting afresh for the new target.
     */
    public void unmarshal(IOR ior) {
        this.ior = ior;
        this.locatedIOR = ior;
        this.isDirect = false;

        if (Trc.enabled()) Trc.warn("ior and locatedIOR=",
                (ior == null ? null : ior.stringify()),
                ior, CLASS, "unmarshal:282");
    }

    public IOR getInitialIOR() {
        return ior;
    }

    /**
     * With a WLM plugin, the IOR that piCurrent records for this delegate wins. The locatedIOR
     * field is used when no plugin is active or when nothing has been recorded yet.
     */
    public final IOR locatedIOR() {
        IOR targetIOR = null, retval = null;

        if (null !=WLMClient){
            targetIOR = piCurrent.getIOR(this);

            if (Trc.enabled()) Trc.warn("<piCurrent.getIOR",
                    targetIOR, CLASS, "locatedIOR:309");
        }

        if (targetIOR != null) { retval = targetIOR; } else { retval = this.locatedIOR; }

        return retval;
    }

    /**
     * WLM initialization is attempted only when an IOR is present, and only once, because a
     * non-null WLMClient marks it as done. If initialize returns false, the plugin is dropped and
     * the delegate runs without WLM. The PMI server and retry settings are refreshed on every
     * call.
     */
    public void setOrb(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = (ORB)orb;

        if (Trc.enabled()) Trc.begin(Trc.FINEST, CLASS, "setOrb (ORB):334");
        if (this.ior != null) {
            // Test the WLMClient for null, is used to indicate whether
            // we've been through this step before
            if (WLMClient == null) {
                WLMClient = this.orb.getWLMPlugin();
                if (WLMClient != null) {
                    if (Trc.enabled()) Trc.info(Trc.FINER, ">WLMClient.initialize",
                            CLASS, "setOrb (ORB):347");
                    if (WLMClient.initialize(this, this.ior)) {
                        piCurrent = ((InterceptorManager)this.orb.getInterceptorManager()).getPICurrent();
                    } else {
                        WLMClient = null;
                    }
                    if (Trc.enabled()) Trc.info(Trc.FINER, "<WLMClient.initialize", piCurrent,
                            CLASS, "setOrb (ORB):357");
                }
            } else if (Trc.enabled()) Trc.info(Trc.FINER, "WLMClient already initialized",
                    CLASS, "setOrb (ORB):367");

            // Locate requests are enabled from the ORB setting only when the last locate did not
            // show the target to be direct.
            if (!this.isDirect) needLocateRequest = this.orb.getLocateRequest();
        }
        pmiServer = this.orb.getPMIServer();
        setRetries();
        if (Trc.enabled()) Trc.complete(Trc.FINEST, CLASS, "setOrb (ORB):382");
    }

    private final void setRetries() {
        requestRetriesCount = orb.getRequestRetriesCount();
        requestRetriesDelay = orb.getRequestRetriesDelay();
    }

    /**
     * Each pass sends the request, runs the response interceptors and then decides whether to
     * return the response or choose a new target (newIOR). A location forward, a
     * needs-addressing-mode reply, a retryable system exception within the retry limit, a WLM
     * failover, an interceptor ForwardRequest, or a thrown COMM_FAILURE with one particular minor
     * code sets newIOR. A pass that leaves newIOR null ends the call.
     */
    public ClientResponse invoke(ClientRequest request)
            throws RemarshalException {
        Throwable exception = null;
        ClientResponse response = null;
        ClientRequestImpl cri = (ClientRequestImpl)request;

        IOR newIOR = null;
        boolean forceRequestAddressing = false;

        if (Trc.enabled()) Trc.begin(Trc.FINE, CLASS, "invoke:416");

        while (true) {
            newIOR = null;
            exception = null;
            try {
            try {
                // Rethrow any exception cached while marshalling the arguments
                cri.throwCachedException();
                response = request.invoke();
            } catch (Throwable th) {
                // The throwable is held, not thrown, so the receive interception points run first;
                // intercept rethrows it afterwards. ThreadDeath alone skips the interceptors.
                exception = th;
                if (Trc.enabled()) Trc.warn("Caught Throwable_1", th, CLASS, "invoke:431");
                if (th instanceof ThreadDeath) { throw ((ThreadDeath)th); }
            }

            // Throws when an exception is pending, either the one held above or one raised by an
            // interceptor, so the code that follows sees only returned replies.
            intercept(request, response, exception);

            // A one-way request has no response. With WLM, the plugin is told that the call ended
            // on the current target, and null is returned.
            if (request.isOneWay()) {
                if (WLMClient != null) {
                    IOR targetIOR = piCurrent.getIOR(this);
                    if (Trc.enabled()) Trc.info(Trc.FINER, ">WLMClient.postInvoke",
                            targetIOR, CLASS, "invoke:443");
                    WLMClient.postInvoke(this, targetIOR);
                }
                if (Trc.enabled()) Trc.complete(Trc.FINE, "one-way", CLASS, "invoke:448");
                return null;
            }

            // Partner version and codebase data are taken from the reply before its outcome is
            // examined.
            consumeServiceContexts(response);

            // Don't perform the tasks below if using the new Channel Framework
            // since these tasks are handled elsewhere.
            if (!orb.useChannelFramework()) {

                // Throw up a flag indicating that the first request has been processed.
                // If the client ever receives a redirection or a NO_SUCH_OBJECT, this
                // indicates that the client sent at least one bad request.
                // To cooperate with client containers which fake a successful
                // request in getHome, don't count COMPLETED_YES system exceptions.
                try {
                    // ClientResponse instance wouldn't be available or ClientResponse#getConnection would
                    // return null if the new Channel Framework is being used
                    Connection connection = ((IIOPInputStream)response).getConnection();

                    if(connection != null &&
                            !connection.isPostInitialRequestContexts() &&
                            !response.isLocationForward() &&
                            (!(((ClientResponseReader)response).isNeedsAddressingMode()))){
                        if(!(response.isSystemException() &&
                                response.getSystemException().completed != CompletionStatus.COMPLETED_YES)){
                            // The connection is not marked for calls made through a bootstrap IOR,
                            // so those calls do not count as the first real request.
                            if(!this.ior.isBootstrap()){
                                connection.setPostInitialRequestContexts();

                            }

                        }
                    }
                } catch(Throwable ex) { if (Trc.enabled()) Trc.warn("Caught Throwable_2", ex, CLASS, "invoke:478");
                    if (ex instanceof ThreadDeath) { throw ((ThreadDeath)ex); }
                }
            }



            // With WLM, the forward target is recorded in piCurrent for this delegate; otherwise
            // it replaces locatedIOR. In both cases later requests on this delegate also use it.
            if (response.isLocationForward()) {
                newIOR = response.getForwardedIOR();
                if (Trc.enabled()) Trc.info(Trc.FINER, "isLocationForward to", (newIOR == null ? null : newIOR.stringify()),
                        newIOR, CLASS, "invoke:489");
                if (WLMClient != null) {
                    if (Trc.enabled()) Trc.warn(">piCurrent.setIOR", CLASS, "invoke:493");
                    piCurrent.setIOR(this, newIOR);
                } else {
                    this.locatedIOR = newIOR;
                }
            } else if (((ClientResponseReader)response).isNeedsAddressingMode()) {
                ((IIOPInputStream)response).getConnection().setAddressingDisposition(((ClientResponseReader)response).getAddressingDisposition());
                // The connection keeps the disposition that the server asked for, and the same
                // target is used again. forceRequestAddressing sends the retry through
                // RemarshalException, so the request is marshalled anew instead of being resent as
                // it is.
                forceRequestAddressing = true;
                newIOR = locatedIOR();
                if (Trc.enabled()) Trc.info(Trc.FINER, "isNeedsAddressingMode", newIOR,
                        CLASS, "invoke:507");
            } else if (response.isSystemException()) {
                SystemException ex = response.getSystemException();
                if (Trc.enabled()) Trc.warn("isSystemException", ex.toString(),
                        CLASS, "invoke:511");
                // Without WLM, a retry starts again from the initial IOR, and only while the retry
                // count is below requestRetriesCount and exceptionIsRetryable accepts the
                // exception. For example, with requestRetriesCount 2 the third such failure
                // returns the response, and the caller sees its exception.
                if (WLMClient == null) {
                    if (request.getRetryCount() < requestRetriesCount) {
                        if (exceptionIsRetryable(ex)) {
                            request.incRetryCount();
                            newIOR = this.ior; // re-establish the initial target
                            if (this.ior != null) {
                                if (!isDirect) needLocateRequest = this.orb.getLocateRequest();
                            }

                            if (requestRetriesDelay > 0)  {
                                if (Trc.enabled()) Trc.warn("Sleeping: Delay(" + requestRetriesDelay + ")",
                                        CLASS, "invoke:556");
                                _CDSleep(requestRetriesDelay);
                            }
                        }
                    }
                } else {
                    // With WLM, the plugin picks the next target. If it throws or returns null,
                    // the response is returned as it is, so the caller still sees the system
                    // exception.
                    IOR targetIOR = piCurrent.getIOR(this);
                    if (Trc.enabled()) Trc.warn(">WLMClient.handleRemoteException",
                            targetIOR, CLASS, "invoke:517");
                    try {
                        newIOR = WLMClient.handleRemoteException(this, targetIOR, ex);
                    } catch(Exception e) {
                        // Current Unexpected exception. Just return the response.
                        if (Trc.enabled()) { Trc.ffdc(e, CLASS, "invoke:524");
                        Trc.complete(Trc.FINE, CLASS, "invoke:525"); }
                        return response;
                    }
                    if (Trc.enabled()) Trc.warn("<WLMClient.handleRemoteException",
                            (newIOR == null ? null : newIOR.stringify()), newIOR,
                            CLASS, "invoke:531");
                    if (newIOR == null) {
                        if (Trc.enabled()) Trc.complete(Trc.FINE, CLASS, "invoke:535");
                        return response;
                    } else {
                        if (Trc.enabled()) Trc.warn(">piCurrent.setIOR",
                                newIOR, CLASS, "invoke:539");
                        piCurrent.setIOR(this, newIOR);
                    }
                }
            }
            } catch (ForwardRequest fr) {
                 if (Trc.enabled()) Trc.warn(fr.toString(), CLASS, "invoke:567");                
                // A ForwardRequest here comes from an interceptor through intercept. Its target is
                // carried only by the retry request; locatedIOR and piCurrent are left unchanged.
                newIOR = this.orb.objectToIOR(fr.forward);         
                if (Trc.enabled()) Trc.warn("ForwardRequest to",
                        (newIOR == null ? null : newIOR.stringify()), newIOR,
                        CLASS, "invoke:572");          
            } catch (SystemException sysEx) {
                Trc.warn(sysEx, CLASS, "invoke:576");      
                // The retry-count check, the exception type and its minor code are tested before
                // the WLM check, so this case goes back to the initial IOR with or without WLM.
                // Unlike the reply case above, it does not sleep.
                if (request.getRetryCount() < requestRetriesCount &&
                        sysEx instanceof COMM_FAILURE &&
                        ((COMM_FAILURE)sysEx).minor == 0x4942F310) {
                    request.incRetryCount();
                    newIOR = this.ior; // re-establish the initial target
                } else if (WLMClient == null) {            
                    throw sysEx;
                } else {
                    IOR targetIOR = piCurrent.getIOR(this);
                    if (Trc.enabled()) Trc.warn(">WLMClient.handleRemoteException",
                            targetIOR, CLASS, "invoke:587");
                    newIOR = WLMClient.handleRemoteException(this, targetIOR, sysEx);
                    if (Trc.enabled()) Trc.warn("<WLMClient.handleRemoteException",
                            (newIOR == null ? null : newIOR.stringify()), newIOR,
                            CLASS, "invoke:593");
                    if (newIOR == null) {
                        throw sysEx;
                    } else {
                        piCurrent.setIOR(this, newIOR);
                    }
                }
            }

            // if everything went along nicely, we have response
            // and newIOR == null
            if (newIOR == null) {
                // Success path: WLM is told which target served the call.
                if (WLMClient != null) {
                    IOR targetIOR = piCurrent.getIOR(this);
                    if (Trc.enabled()) Trc.info(Trc.FINE, ">WLMClient.postInvoke",
                            targetIOR, CLASS, "invoke:645");
                    WLMClient.postInvoke(this, targetIOR);
                }
                if (Trc.enabled()) Trc.complete(Trc.FINE, CLASS, "invoke:650");
                return response;
            }
            // a new target was selected; send the request again
            if (!needLocateRequest && !forceRequestAddressing && cri.isMarshalComplete() &&
               !(cri.isFragmentable() && cri.isFirstFragSent())) {
                // The request is resent in place only when no locate is pending, no addressing
                // change is forced, marshalling is complete and, for a fragmentable request, no
                // fragment has gone out yet. reInvoke then feeds the next pass of the loop.
                try {
                    request.reInvoke(newIOR);
                } catch(RemarshalException remarshal){
                    throw remarshal;
                }
            } else {
                // The request is parked for this thread; RemarshalException makes the caller
                // create the request again, and createRequest then picks up newIOR and the retry
                // count from threadCache.
                request.setRetryIOR(newIOR);
                threadCache.put(Thread.currentThread(), request);
                throw new RemarshalException();
            }
        }
    }

    /**
     * Maps the reply onto the portable stub contract: a normal reply returns its InputStream, a
     * user exception becomes ApplicationException, a location forward becomes RemarshalException,
     * and a system exception is thrown either as it is or wrapped in UnknownException.
     */
    public InputStream invoke(org.omg.CORBA.Object self, OutputStream out)
            throws ApplicationException, RemarshalException {
        if (Trc.enabled()) Trc.begin2(Trc.FINE, (self == null ? null : self.getClass()),
                (out == null ? null : out.getClass()),
                CLASS, "invoke:685");
        ClientRequest request = (ClientRequest)out;
        ClientResponse response = invoke(request);
        // The elapsed time runs from the marshal start stamped in createRequest to the return of
        // the reply, so it covers marshalling as well as the round trip.
        if(pmiServer != null) {
            long startTime = System.currentTimeMillis();
            pmiServer.postRequestMarshalling(
                (startTime - request.getMarshalStartTime()));
        }
        if (request.isOneWay()) {
            if (Trc.enabled()) Trc.complete(Trc.FINE, "one-way", CLASS, "invoke:700");
            ((ClientRequestImpl)out).releaseBuffer();
            return null;
        }

        if (response.isSystemException()) {
            SystemException systemException = response.getSystemException();
            if (Trc.enabled()) Trc.warn("Received SystemException ", systemException, CLASS, "invoke:711");

            // Context data is an encapsulation: a byte order flag first, then a value-type
            // Throwable. It is read with the reply's GIOP version.
            ServiceContext context = response.getServiceContext(9);

            if (context != null) {
                Throwable t = null;

                byte[] data = context.getContextData();
                // ClientResponse instance wouldn't be available or ClientResponse#getConnection would
                // return null if the new Channel Framework is being used
                Connection con = null;

                try {
                con = ((IIOPInputStream)response).getConnection();
                } catch(Throwable ex) { if (Trc.enabled()) Trc.warn("Caught Throwable ", ex, CLASS, "invoke:725");
                    if (ex instanceof ThreadDeath) { throw ((ThreadDeath)ex); }
                }

                // Setup the local CDRInputStream
                CDRInputStream istream =
                    com.ibm.CORBA.iiop.ORB.createCDRInputStream((com.ibm.CORBA.iiop.ORB)orb, data, data.length, con);
                ((EncoderInputStream)istream).setGIOPVersion(response.getGIOPMajor(), response.getGIOPMinor(), true); // Client to Server
                ((EncoderInputStream)istream).setMode((byte)1);
                istream.consumeEndian();

                try {
                    // If the throwable cannot be read, the original system exception is thrown. If
                    // it can be read, it is thrown inside UnknownException and carries the system
                    // exception's message.
                    t = (Throwable)istream.read_value();

                    // Carry the system exception's detail message over to the
                    // unmarshalled throwable, which is wrapped in an UnknownException.

                    if (t != null) { if (Trc.enabled()) Trc.warn("Throwable from UnknownExceptionInfo ", t, CLASS, "invoke:749"); }
                    String msg = systemException.getMessage();
                    if (msg != null && msg.length() > 0)
                        setDetailMessage(t, msg);
                } catch (ThreadDeath td) {
                    if (Trc.enabled()) Trc.warn("Caught ThreadDeath", td, CLASS, "invoke:764");
                    throw td;
                } catch (Throwable ex) {
                    // The throwable could not be read from the data stream, so we cannot reconstruct the thrower
                    Trc.warn("Caught Throwable ", ex, CLASS, "invoke:768");
                    throw systemException;
                }

                throw new UnknownException(t);
            } else { // else it is not a UnknownExceptionInfo

                // A MARSHAL with minor code 0 may be caused by a partner that
                // expects old-style repository ids; retry once with those.
                if (systemException instanceof MARSHAL && systemException.minor == 0) {
                    // For example, the first MARSHAL with minor code 0 on a connection whose
                    // partner version calls for old repository ids sets suidRetry to 1 and
                    // remarshals; the next one sets it to 2 and is thrown. A failed connection
                    // lookup or a partner that does not need old ids also sets 2, so later such
                    // exceptions are not retried.
                    if (suidRetry < 2) {
                        PartnerVersion conn = null;
                        try {
                            // ClientResponse instance wouldn't be available or ClientResponse#getConnection would
                            // return null if the new Channel Framework is being used
                            conn = ((IIOPInputStream)response).getConnection();
                        } catch (Exception e) {
                            Trc.warn(e, CLASS, "invoke:789");
                            suidRetry = 2;
                        }
                        if (conn != null) {
                            if ((suidRetry == 0) &&
                                PartnerVersionUtil.useOldRepID(conn.getPartnerMajor(), conn.getPartnerMinor())) {
                                suidRetry = 1;
                                throw new RemarshalException();
                            }
                            suidRetry = 2;
                        }
                    }
                }
                // Fall-through case: throw the system exception on to the client
                throw systemException;
            }
        } else if (response.isUserException()) {
            // The exception id is only peeked, so the stub can still read the whole exception body
            // from the response stream.
            throw new ApplicationException(response.peekUserExceptionId(), (InputStream)response);
        } else if (response.isLocationForward()) {
            throw new RemarshalException();
        } else {
            if (Trc.enabled()) Trc.complete(Trc.FINE, CLASS, "invoke:815");
            ((ClientRequestImpl)out).releaseBuffer();
            // The request buffer is released only on the one-way and normal-reply paths; every
            // exception path leaves it in place.
            return (InputStream)response;
        }
    }

    /**
     *  Uses {@link AccessController#doPrivileged} to set the detailMessage
     *  field in Throwable.<p>
     *
     */
    private void setDetailMessage(final Throwable th, final java.lang.String newMessage) {
        // Writes Throwable's private detailMessage field by reflection inside doPrivileged and
        // then restores the field's accessible flag. A failure is only traced, and the message is
        // left as it was.
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                try {
                    Field f = Throwable.class.getDeclaredField("detailMessage");
                    boolean accessible = f.isAccessible();
                    f.setAccessible(true);
                    f.set(th, newMessage);
                    f.setAccessible(accessible);
                } catch (Exception ex) { Trc.warn("Caught Exception ", ex, CLASS, "setDetailMessage:838"); }
                return null;
            }
        });
    }

    /**
     * Run the request and response points for interceptors.
     *
     * @param request The request to be intercepted.
     * @param response The response associated with the intercepted request, or
     *                  null in the case of oneway.
     * @param exception The exception thrown by the request, or null if no
     *                  exception was thrown.  The exception may be one of the
     *                  following:
     *                    - a user exception
     *                    - a ForwardRequest exception
     *                    - a system exception
     */

    private void intercept(ClientRequest request,
            ClientResponse response,
            Throwable exception)
        throws ForwardRequest
    {
        // Runs only when client interceptors are registered. Each round calls one interception
        // point. If an interceptor throws, its throwable replaces both the pending exception and
        // the exception to rethrow, and the next round calls receive_exception or receive_other
        // with it. The loop ends on the first round that completes without throwing.
        if ( ((InterceptorManager)orb.getInterceptorManager()).haveClientInterceptors() )
        {
            ClientRequestInfoImpl clientInfo =
                    ((ClientRequestImpl)request).getClientRequestInfo();
            clientInfo.setReply(response);
            Throwable pendingException = exception;

            while (true)
            {
                // Pass the system or user exception along if either is pending and there is one
                // (and only one will be pending).  Note this may differ on each iteration of
                // this while loop.
                if (pendingException == null)
                {
                    // When nothing was thrown, a system or user exception carried in the reply
                    // becomes pending, so interceptors see it through receive_exception. It does
                    // not set exception, so it is not rethrown after the loop.
                    if (response != null)
                    {
                        if (response.isSystemException())
                        {
                            pendingException = response.getSystemException();
                        }
                        else if (response.isUserException())
                        {
                            pendingException = response.getUserException();
                        }
                    }
                }

                try
                {
                    if (pendingException == null)
                    {
                        // If we have a location forward, use receive_other, else
                        // for oneway use receive_other, otherwise use receive_reply.

                        if ((response != null) && response.isLocationForward())
                        {
                            // A location forward that came in the reply has no forward object to
                            // report, so null is set.
                            clientInfo.setLocationForward(null);
                            ((InterceptorManager)orb.getInterceptorManager()).iterateReceiveOther(clientInfo);
                        }
                        else if (request.isOneWay())
                        {
                            ((InterceptorManager)orb.getInterceptorManager()).iterateReceiveOther(clientInfo);
                        }
                        else
                        {
                            ((InterceptorManager)orb.getInterceptorManager()).iterateReceiveReply(clientInfo);
                        }
                    }
                    else if (pendingException instanceof ForwardRequest)
                    {
                        // A ForwardRequest thrown by an earlier interceptor round is reported with
                        // its forward object through receive_other.
                        clientInfo.setLocationForward(
                                        ((ForwardRequest)pendingException).forward);
                        ((InterceptorManager)orb.getInterceptorManager()).iterateReceiveOther(clientInfo);
                    }
                    else
                    {
                        // Any other type of exception is handled by receive_exception
                        clientInfo.setException(pendingException);
                        ((InterceptorManager)orb.getInterceptorManager()).iterateReceiveException(clientInfo);
                    }

                    break;
                }
                catch (Throwable exceptionFromInterceptor)
                {
                    // If an exception was thrown from any of the interceptors, its completion state
                    // should match that of the exception pending it when the interceptor was run.
                    if ((pendingException != null) && (exceptionFromInterceptor instanceof SystemException))
                    {
                        // For example, a system exception thrown while a COMPLETED_NO system
                        // exception was pending also becomes COMPLETED_NO, and one thrown while a
                        // user exception was pending becomes COMPLETED_YES.
                        if (pendingException instanceof SystemException)
                        {
                            ((SystemException)exceptionFromInterceptor).completed =
                                                ((SystemException)pendingException).completed;
                        }
                        else if (pendingException instanceof UserException)
                        {
                            ((SystemException)exceptionFromInterceptor).completed =
                                                CompletionStatus.COMPLETED_YES;
                        }
                    }

                    // All we can do in this case is process the exception thrown from the interceptor
                    // as though it were a new pending exception.
                    pendingException = exceptionFromInterceptor;
                    exception = pendingException;
                }
            }
        }

        // If there is a pending exception, either the original one or one thrown by an
        // interceptor, rethrow it; anything that is neither a RuntimeException nor a
        // ForwardRequest is wrapped in an UNKNOWN.

        if (exception != null)
        {
            // Runtime exceptions and ForwardRequest are rethrown as they are, and invoke handles
            // ForwardRequest as a retarget. Any other throwable becomes UNKNOWN with
            // COMPLETED_MAYBE.
            if (exception instanceof RuntimeException)
            {
                throw (RuntimeException)exception;
            }
            else if (exception instanceof ForwardRequest)
            {
                throw (ForwardRequest)exception;
            }
            else
            {
                Trc.warn(exception.toString(), exception, CLASS, "intercept:926");    
                throw new UNKNOWN("Unexpected exception found while rethrowing pending " +
                        "exception after processing client-side response interceptor: " + exception.getMessage(),
                        0x4942FEA3,
                        CompletionStatus.COMPLETED_MAYBE);
            }
        }
    }

    /**
     * Id 6 stores its data as the connection's codebase reference. Id 1229081874 is read as an
     * encapsulation that holds an unsigned short context version and an unsigned long vmid, from
     * which the partner's major and minor versions are unpacked. All other ids are ignored, and
     * with the channel framework nothing is consumed here.
     */
    public final void consumeServiceContexts(ClientResponse response) {
        com.ibm.CORBA.iiop.ServiceContext[] serviceContexts =
                response.getServiceContextList();

        // ClientResponse instance wouldn't be available or ClientResponse#getConnection would
        // return null if the new Channel Framework is being used
        Connection con = ((IIOPInputStream)response).getConnection();

        // Return from service context consumption if using
        // the new Channel Framework since these tasks are handled elsewhere.
        if(orb.useChannelFramework()){
            return;
        }

        for(int i = 0; i < serviceContexts.length; i++) {
            switch(serviceContexts[i].getId()) {
                case 6:
                    byte[] codeBaseData = serviceContexts[i].getContextData();

                    if (con != null)
                        con.setCodeBaseRefByteArray(codeBaseData);
                    break;

                case 1229081874:
                    byte[] vmidData = serviceContexts[i].getContextData();
                    // A separate stream over the context bytes is used, so reading it does not
                    // move the reply stream.
                    CDRInputStream stream = orb.newInputStream(vmidData, vmidData.length);
                    stream.consumeEndian();
                    short contextVersion = stream.read_ushort();
                    int vmid = stream.read_ulong();

                    short partnerMajor = PartnerVersionUtil.unpackMajor(vmid);
                    short partnerMinor = PartnerVersionUtil.unpackMinor(vmid);

                    // Allow the response to switch encoding if schema is enabled.
                    if (response instanceof com.ibm.rmi.iiop.IIOPInputStream)
                        ((com.ibm.rmi.iiop.IIOPInputStream)response).switchIfSchemaEnabled(contextVersion);

                    if (con != null) {
                        if (vmid == 0x0) {
                            // a zero vmid denotes a legacy partner ORB
                            con.setPartnerVersion(PartnerVersionUtil.getORB11(), (short) 0x0, contextVersion);
                        } else {
                            // other wise, the vmid tells us what the major and minor version is
                            con.setPartnerVersion(partnerMajor, partnerMinor, contextVersion);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Passes a null DII request, which is the case for ordinary stub calls.
     */
    public ClientRequest createRequest(org.omg.CORBA.Object self, String operation, boolean expectResponse) {
        return createRequest(self, operation, expectResponse, null);
    }

    /**
     * Any exception is swallowed and null is returned, which the public createRequest takes as a
     * signal to try again from the initial IOR. For a TRANSIENT, only its cause, if it has one, is
     * remembered; any other exception is remembered itself.
     */
    private ClientRequest createRequest(org.omg.CORBA.Object self, IOR invocationTarget,  String operation, boolean expectResponse, Request dirRequest, boolean retry) {
        ClientRequest req = null;

        try {
        if (WLMClient != null) {
            req = _createRequest_WLM(self, invocationTarget, operation, expectResponse, dirRequest, retry);
        } else {
            req = _createRequest(self, invocationTarget, operation, expectResponse, dirRequest);
        }
        } catch(Exception e) { Trc.warn(e.toString(), " for ", invocationTarget, CLASS, "createRequest:1055");
            if (e instanceof TRANSIENT) {
                Throwable t = e.getCause();
                if (t != null)
                    initial_Cause = t;
            } else {
                initial_Cause = e;
            }
        }
        return req;
    }

    /**
     * Starts from the locatedIOR field. For a thread with a parked request, it starts instead from
     * that request's retry IOR and retry count, with retry set so that WLM does not choose a fresh
     * target. Carrying the count forward keeps invoke's retry limit across remarshals: a parked
     * count of 1 with requestRetriesCount 2 allows one more retry.
     */
    public ClientRequest createRequest(org.omg.CORBA.Object self,
                                       String operation,
                                       boolean expectResponse,
                                       Request dirRequest)
    {
        if (Trc.enabled()) Trc.begin2(Trc.FINE, (self == null ? null : self.getClass()),
                operation, CLASS, "createRequest:1102");
        int             retryCount = 0;
        ClientRequest   request = null, request_new = null;
        IOR             invocationTarget = locatedIOR;
        boolean retry = false;

        request = (ClientRequest)threadCache.remove(Thread.currentThread());

        if (request != null) {
            retryCount = request.getRetryCount();
            invocationTarget = request.getRetryIOR();
            retry = true;
        }

        ClientRequest r_1st = null;

        r_1st = createRequest(self, invocationTarget, operation, expectResponse, dirRequest, retry);

        if (r_1st == null) {
            if (Trc.enabled()) Trc.info(Trc.FINE, "retry with ior ", ior, CLASS, "createRequest:1128");
            // The second attempt goes to the initial IOR, for the case where the located or
            // forwarded target has become unreachable.
            request_new = createRequest(self, ior, operation, expectResponse, dirRequest, retry);
        }

        if (request_new == null) {
            if (r_1st == null) {
                // Both attempts failed, so the request was not sent and the exception is
                // COMPLETED_NO.
                TRANSIENT t = new TRANSIENT("initial and forwarded IOR inaccessible",
                        0x4942FE07, CompletionStatus.COMPLETED_NO);
                if (initial_Cause != null)
                    t.initCause(initial_Cause);
                throw t;
            } else {
                request_new = r_1st;
            }
        }

        request_new.setRetryCount(retryCount);

        if(pmiServer != null) {
            long startTime = System.currentTimeMillis();
            request_new.setMarshalStartTime(startTime);
        }

        if (Trc.enabled()) Trc.complete(Trc.FINE, CLASS, "createRequest:1153");
        return request_new;
    }

    public final void releaseReply(ClientResponse out, String opName, Exception ex)
            throws WrongTransaction, SystemException {
    }

    public void releaseReply(org.omg.CORBA.Object self, InputStream input) {
    }

    /**
     * Returns true for the same delegate. Returns false for null or for a delegate that is not a
     * ClientDelegate. Otherwise it compares the two initial IORs; a DynamicStub is first unwrapped
     * to its stub.
     */
    public final boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object rhs) {
        if (Trc.enabled()) Trc.begin2(Trc.FINEST, (self == null ? null : self.getClass()),
                (rhs==null ? null : rhs.getClass()),
                CLASS, "is_equivalent:1205");
        if (rhs == null) {
            if (Trc.enabled()) Trc.complete(Trc.FINEST, "false", CLASS, "is_equivalent:1209");
            return false;
        }

        ObjectImpl stub;
        if (rhs instanceof DynamicStub)
            stub = ((DynamicStub)rhs).getStub();
        else
            stub = (ObjectImpl)rhs;

        ClientSubcontract delegate = (ClientSubcontract)stub._get_delegate();
        if (delegate == this) {
            if (Trc.enabled()) Trc.complete(Trc.FINEST, "true", CLASS, "is_equivalent:1222");
            return true;
        } else {
            if (!(delegate instanceof ClientDelegate)) {
                if (Trc.enabled()) Trc.complete(Trc.FINEST, "false", CLASS, "is_equivalent:1227");
                return false;
            }
            boolean retval = this.ior.isEquivalent(delegate.marshal());
            if (Trc.enabled()) Trc.complete(Trc.FINEST, String.valueOf(retval), CLASS, "is_equivalent:1233");
            return retval;
        }
    }

    /**
     * The hash is that of the stringified initial IOR, made non-negative and reduced modulo max +
     * 1. For example, 1234 with max 9 gives 1234 % 10 = 4. A negative max is treated as 0, which
     * makes the result 0.
     */
    public final int hash(org.omg.CORBA.Object self, int max) {
        int retval = 0;
        retval = this.ior.stringify().hashCode();

        if (max < 0) max = 0;
        if (retval < 0) retval = -retval;

        // This will result in a value between 0 and max, inclusive.
        retval = retval % (max + 1);

        return retval;
    }

    /**
     * Duplicate returns the same reference and release does nothing, so no reference counting is
     * kept.
     */
    public final org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self) {
        return self;
    }

    public final void release(org.omg.CORBA.Object self) {
    }

    public final Request create_request(org.omg.CORBA.Object self,
            Context ctx,
            String operation,
            NVList arg_list,
            NamedValue result) {
        // Builds a DII request on this ORB; nothing is sent until the request is invoked.
        return new RequestImpl(orb, self, ctx, operation, arg_list, result, null, null);
    }

    public Request request(org.omg.CORBA.Object self,
            String operation) {
        if (Trc.enabled()) Trc.begin2(Trc.FINE, (self == null ? null : self.getClass()),
                operation, CLASS, "request:1322");
        if (Trc.enabled()) Trc.complete(Trc.FINE, CLASS, "request:1325");
        return new RequestImpl(orb, self, null, operation, null, null, null, null);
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
        return new RequestImpl(orb, self, ctx, operation, arg_list, result, exceptions, contexts);
    }

    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
        if (Trc.enabled()) Trc.begin1(Trc.FINEST, (self == null ? null : self.getClass()),
                CLASS, "get_interface_def:1381");
        // The false passed here is the value that request(self, op, responseExpected) passes for a
        // call that expects a reply. On RemarshalException the method calls itself, and the new
        // request then picks up the parked retry state.
        ClientRequest request =
            createRequest(self, "_interface", false);
        try {
            ClientResponse response = invoke(request);
            if (response.isSystemException())
                throw response.getSystemException();

            if (Trc.enabled()) Trc.complete(Trc.FINEST, CLASS, "get_interface_def:1394");
            return response.read_Object();
        } catch (org.omg.CORBA.portable.RemarshalException ex) { if (Trc.enabled()) Trc.warn(ex.toString(), CLASS, "get_interface_def:1400");
            return get_interface_def(self);
        }
    }

    /**
     * Checks locally against the IOR's type id and the stub's own _ids, with no remote call.
     */
    protected final boolean is_a_byRepid(org.omg.CORBA.Object self, String repositoryIdentifier) {
        ObjectImpl objectImplSelf = (ObjectImpl)self;
        String[] ids = objectImplSelf._ids();
        if (repositoryIdentifier.equals(this.ior.getTypeId())) {
            return true;
        }

        // Multiple-Inheritance support:
        for (int j=0; j<ids.length; j++) {
            if (repositoryIdentifier.equals(ids[j])) {
                return true;
            }
        }

        return false;
    }

    public boolean is_a(org.omg.CORBA.Object self, String repositoryIdentifier) {
        if (Trc.enabled()) Trc.begin2(Trc.FINEST, repositoryIdentifier, (self == null ? null : self.getClass()),
                CLASS, "is_a:1437");
        if (is_a_byRepid(self, repositoryIdentifier)) {
            if (Trc.enabled()) Trc.complete(Trc.FINEST, "true", CLASS, "is_a:1444");
            return true;
        } else {
            boolean retval = is_a_byServer(self, repositoryIdentifier);
            if (Trc.enabled()) Trc.complete(Trc.FINEST, String.valueOf(retval), CLASS, "is_a:1450");
            return retval;
        }
    }

    /**
     * Looks up the id's index in the shared cache, then this delegate's true and false lists. On a
     * miss it sends _is_a and records the answer. A system exception is thrown without being
     * cached, and a remarshal starts again through is_a.
     */
    protected final boolean is_a_byServer(org.omg.CORBA.Object self, String repositoryIdentifier) {

        int index = isACache.indexOf(repositoryIdentifier);
        if (index > -1) {
            for (int i=0; i<numTrues; i++) {
                if (index == isATrues[i]) {
                    if (Trc.enabled()) Trc.info(Trc.FINEST, "cached true", CLASS, "is_a_byServer:1468");
                    return true;
                }
            }
            for (int i=0; i<numFalses; i++) {
                if (index == isAFalses[i]) {
                    if (Trc.enabled()) Trc.info(Trc.FINEST, "cached false", CLASS, "is_a_byServer:1475");
                    return false;
                }
            }
        }

        ClientRequest request = createRequest(self, "_is_a", false);
        request.write_string(repositoryIdentifier);
        try {
            ClientResponse response = invoke(request);
            if (response.isSystemException())
                throw response.getSystemException();
            boolean retval = response.read_boolean();
            addDestStringToCache(repositoryIdentifier, retval, index);
            return retval;
        } catch (org.omg.CORBA.portable.RemarshalException ex) { if (Trc.enabled()) Trc.warn(ex.toString(), CLASS, "is_a_byServer:1500");
            return is_a(self, repositoryIdentifier);
        }
    }

    /**
     * Index -1 means the id is not yet in the shared cache: it is appended, and its index is taken
     * under the vector's lock. Each list grows from 10 to 16 to 25 as answers accumulate.
     */
    private void addDestStringToCache(String dest, boolean so, int index) {

        if (index == -1) {
            synchronized (isACache) {
                isACache.addElement(dest);
                index = isACache.size()-1;
            }
        }
        if (so) {
            synchronized (syncObjectTrue) {
                if (numTrues == isATrues.length) {
                    int[] tmp = new int[numTrues*3/2+1];
                    System.arraycopy(isATrues, 0, tmp, 0, isATrues.length);
                    isATrues = tmp;
                }
                isATrues[numTrues++] = index;
            }
        } else {
            synchronized (syncObjectFalse) {
                if (numFalses == isAFalses.length) {
                    int[] tmp = new int[numFalses*3/2+1];
                    System.arraycopy(isAFalses, 0, tmp, 0, isAFalses.length);
                    isAFalses = tmp;
                }
                isAFalses[numFalses++] = index;
            }
        }
    }

    /**
     * OBJECT_NOT_EXIST or OBJ_ADAPTER, whether carried in the reply or thrown, means the object
     * does not exist, so true is returned. Any other system exception is recorded and rethrown. A
     * remarshal calls this method again.
     */
    public boolean non_existent(org.omg.CORBA.Object self) {
        if (Trc.enabled()) Trc.begin1(Trc.FINEST, (self == null ? null : self.getClass()),
                CLASS, "non_existent:1556");

        try {
            ClientRequest request = createRequest(self, "_non_existent", false);
            ClientResponse response = invoke(request);
            if (response.isSystemException()) {
                SystemException ex = response.getSystemException();
                // A missing object or object adapter means the object does not exist
                if (ex instanceof OBJECT_NOT_EXIST) {
                    if (Trc.enabled()) Trc.warn(ex.toString(), CLASS, "non_existent:1568");
                    return true;
                } else if (ex instanceof OBJ_ADAPTER) {
                    if (Trc.enabled()) Trc.warn(ex.toString(), CLASS, "non_existent:1574");
                    return true;
                } else {
                    Trc.ffdc(ex, CLASS, "non_existent:1578");
                    throw ex;
                }
            } else {
                boolean rv = response.read_boolean();
                if (Trc.enabled()) Trc.complete(Trc.FINEST, String.valueOf(rv), CLASS, "non_existent:1584");
                return rv;
            }
        } catch (org.omg.CORBA.portable.RemarshalException ex) { if (Trc.enabled()) Trc.warn(ex.toString(), CLASS, "non_existent:1589");
            boolean retval = non_existent(self);
            if (Trc.enabled()) Trc.complete(Trc.FINEST, String.valueOf(retval), CLASS, "non_existent:1593");
            return retval;
        } catch (SystemException ex) {
            if (ex instanceof OBJECT_NOT_EXIST) {
                if (Trc.enabled()) Trc.warn(ex.toString(), CLASS, "non_existent:1600");
                return true;
            } else if (ex instanceof OBJ_ADAPTER) {
                if (Trc.enabled()) Trc.warn(ex.toString(), CLASS, "non_existent:1606");
                return true;
            } else {
                Trc.ffdc(ex, CLASS, "non_existent:1610");
                throw ex;
            }
        }
    }

    public org.omg.CORBA.portable.OutputStream request(org.omg.CORBA.Object self,
            String operation,
            boolean responseExpected) {
        if (Trc.enabled()) Trc.begin2(Trc.FINEST, operation, (self == null ? null : self.getClass()),
                CLASS, "request:1645");

        if (Trc.enabled()) Trc.complete(Trc.FINEST, CLASS, "request:1648");
        // The value passed is !responseExpected, which is how this parameter's sense is defined
        // for all callers.
        return (org.omg.CORBA.portable.OutputStream)
                createRequest(self,
                              operation,
                              !responseExpected);
    }

    public boolean is_local(org.omg.CORBA.Object self) {
        if (Trc.enabled()) Trc.begin1(Trc.FINEST, (self == null ? null : self.getClass()),
                CLASS, "is_local:1670");
        if (Trc.enabled()) Trc.complete(Trc.FINEST, "false", CLASS, "is_local:1673");
        // Always false: every call goes through a remote request.
        return false;
    }

    public boolean isClientCallback(){
	return false;
    }

    public final String get_codebase(org.omg.CORBA.Object self) {
        if (Trc.enabled()) Trc.begin1(Trc.FINEST, (self == null ? null : self.getClass()),
                CLASS, "get_codebase:1699");
        String retval = null;
        // The codebase comes from the initial IOR; null when there is none.
        if (ior != null) retval = ior.getCodebase();
        if (Trc.enabled()) Trc.complete(Trc.FINEST, retval, CLASS, "get_codebase:1708");
        return retval;
    }

    public final String toString() {
        if (ior != null) return ior.stringify();
        else return null;
    }

    /*------------------------------------------------------------*
     * private functions
     *------------------------------------------------------------*/

    private final synchronized IOR locate(ClientGIOP clientGIOP, IOR target)
    {
        // Synchronized, so for one delegate only one caller sends the locate. It clears
        // needLocateRequest, and a caller that arrives later gets its target back unchanged.
        // isDirect becomes true when the located IOR is equivalent to the target.
        if (needLocateRequest){
            isDirect = false;
            this.locatedIOR = clientGIOP.locate(target, this);
            this.isDirect = target.isEquivalent(this.locatedIOR);
            needLocateRequest = false;
            return this.locatedIOR;
        } else {
            return target;
        }
    }

    // Used when no WLM plugin is active
    private final ClientRequest _createRequest(org.omg.CORBA.Object self, IOR invocationTarget, String operation,
                                               boolean expectResponse, Request dirRequest)
    {
        ClientGIOP clientGIOP = orb.getClientGIOP();

        ClientRequest cr = null;

        // Makes up to requestRetriesCount + 1 attempts. For example, with a count of 2, attempts 0
        // and 1 retry after a retryable failure: they re-arm locate unless the target is direct,
        // then sleep. Any failure on attempt 2, or a non-retryable one earlier, is rethrown.
        for (int retry=0; retry <= requestRetriesCount; retry++) {
            try {
                // locate also replaces locatedIOR, so later requests start from the located
                // target.
                if (needLocateRequest)
                    invocationTarget = locate(clientGIOP, invocationTarget);
                cr = clientGIOP.createRequest(invocationTarget, operation,expectResponse, self, this, dirRequest);
                return cr; // We're done, the request was made successfully.
            } catch(RuntimeException ex) {
                if ((retry < requestRetriesCount) && exceptionIsRetryable(ex)) {
                    if (Trc.enabled()) Trc.warn(ex.toString(), CLASS, "_createRequest:1764");

                    // reset needLocate. If we should need this next time through for
                    // this retry, we'll set it in the "if (needLocate)" block
                    needLocateRequest = false;

                    if (!isDirect)
                        needLocateRequest = this.orb.getLocateRequest();

                    // If there was nonzero retry delay, then sleep.
                    if (requestRetriesDelay > 0) {
                        if (Trc.enabled()) Trc.warn("Sleeping: Delay(" + requestRetriesDelay + ")", CLASS, "_createRequest:1770");
                        _CDSleep(requestRetriesDelay);
                    }

                } else {
                    // re-throw the exception
                    if (Trc.enabled()) Trc.ffdc(ex, CLASS, "_createRequest:1779");
                    throw ex;
                }
            }
        }

        // Reached only when requestRetriesCount is negative, since the loop body then never runs.
        INTERNAL ex = new INTERNAL("Reached unreachable code: requestRetriesCount=" +
                                             requestRetriesCount);
        Trc.ffdc(ex, CLASS, "_createRequest:1789");
        throw ex;
    }

    // Used when a WLM plugin is active
    private final ClientRequest _createRequest_WLM(org.omg.CORBA.Object self, IOR initialTarget,
                                                   String operation, boolean expectResponse,
                                                   Request dirRequest, boolean retry)
    {
        if (Trc.enabled()) Trc.begin2(Trc.FINEST, "operation=", operation, "targetIOR=", initialTarget.stringify(), CLASS, "_createRequest_WLM:1802");

        IOR invocationTarget = null;

        ClientRequest cr = null;
        ClientGIOP clientGIOP = orb.getClientGIOP();

        // Ask WLM for the next target unless this is a retry
        invocationTarget = piCurrent.getIOR(this);
        if (!retry) {
            if (invocationTarget != null)
                invocationTarget = WLMClient.getNextTarget(this,invocationTarget);
            else
                invocationTarget = WLMClient.getNextTarget(this,locatedIOR);
            piCurrent.setIOR(this, invocationTarget);
        }

        if (invocationTarget == null)
            invocationTarget = initialTarget;

        // Create request handler state machine
        int state = REQUEST;
        SystemException lastException = null;
        // REQUEST moves to END when creation succeeds and to HANDLE_EXCEPTION on a
        // SystemException. HANDLE_EXCEPTION asks the plugin for a failover target: null ends the
        // loop, and the last exception is rethrown; otherwise locate runs if it is enabled, the
        // target is recorded, and the state returns to REQUEST.
        while (state != END) {
            try {
                switch (state) {
                    case REQUEST:
                    IOR badTarget = invocationTarget;
                    cr = clientGIOP.createRequest(invocationTarget, operation, expectResponse, self, this, dirRequest);
                    lastException = null;
                    state = END;
                    break;

                    case HANDLE_EXCEPTION:
                    badTarget = invocationTarget;
                    // Cleared before the plugin call so that, if the plugin throws, the catch
                    // finds no target and ends the loop instead of handling the exception again.
                    invocationTarget = null;
                    invocationTarget = WLMClient.handleRemoteException(this, badTarget, lastException);
                    if (invocationTarget == null) { // No failover
                        // Re-raise exception
                        state = END;
                    } else { // failover
                        needLocateRequest = false;
                        if (!isDirect)
                            needLocateRequest = this.orb.getLocateRequest();

                        if (needLocateRequest) {
                            locatedIOR = locate(clientGIOP, invocationTarget);
                            invocationTarget = locatedIOR;
                        }

                        // Save failover
                        piCurrent.setIOR(this, invocationTarget);
                        // Move to Normal state
                        state = REQUEST;
                    }
                    break;
                }
            } catch(SystemException ex) {
                lastException = ex;
                if (state == HANDLE_EXCEPTION && invocationTarget == null) {
                    // Got exception in HANDLER and failover not done, break from loop
                    state = END;
                } else {
                    // Move to Handler state
                    state = HANDLE_EXCEPTION;
                }
            }
        }

        // cr is null with an exception saved when the plugin declined failover or threw, and that
        // exception is then thrown.
        if (cr == null && lastException != null) {
            // Throw the saved off exception
            throw lastException;
        }

        if (Trc.enabled()) Trc.complete(Trc.FINEST, "operation=", operation, CLASS, "_createRequest_WLM:1875");
        return cr;
    }

    private void _CDSleep(int sleepTime)
    {
        try {
            Thread.sleep(sleepTime);
        } catch (InterruptedException ex) { if (Trc.enabled()) Trc.warn("Interrupted Sleep", ex.toString(), CLASS, "_CDSleep:1891");
            // Restores the interrupt status that sleep cleared, so callers still see it; the retry
            // goes ahead with its delay cut short.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Only requests known not to have run are retried: for example, COMM_FAILURE with
     * COMPLETED_MAYBE returns false, as does any exception type other than the three listed.
     */
    private static boolean exceptionIsRetryable(RuntimeException ex)
    {
        // Retry COMM_FAILURE, TRANSIENT and NO_RESOURCES that did not complete
        if ((ex instanceof SystemException) &&
            (((SystemException)ex).completed == CompletionStatus.COMPLETED_NO &&
             (ex instanceof COMM_FAILURE  ||
              ex instanceof TRANSIENT     ||
              ex instanceof NO_RESOURCES))) {
           return true;
        } else {
            return false;
        }
    }
}
