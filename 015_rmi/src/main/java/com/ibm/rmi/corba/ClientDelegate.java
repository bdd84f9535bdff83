package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.DynamicStub;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ClientGIOP;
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
 * Client-side IIOP delegate: creates and sends requests, handles replies,
 * retries and WLM routing.
 */
public class ClientDelegate
        extends ClientSubcontract
        implements
        com.ibm.CORBA.iiop.ClientSubcontract
{
    protected ORB orb;
    protected IOR ior;
    protected IOR locatedIOR;
    /**
     * 0 means not tried, 1 means retried once with old repository IDs, and 2 means no further
     * old-ID retries.
     */
    private int suidRetry;
    private WLMPlugin WLMClient = null;
    private CurrentImpl piCurrent;
    private boolean needLocateRequest = false;
    private boolean isDirect = false;
    /**
     * Shared by all delegates. The per-instance arrays below store indexes into it, not strings.
     */
    private static Vector isACache = new Vector();
    private int[] isATrues = new int[10];
    private int numTrues = 0;
    private int[] isAFalses = new int[10];
    private int numFalses = 0;
    private PMIPlugin pmiServer;
    /**
     * Holds a request that threw RemarshalException, keyed by the thread that will recreate it.
     */
    private Hashtable threadCache = new Hashtable(1);

    // Retry count and delay (ms) for retryable request failures.
    private int requestRetriesCount = 0;
    private int requestRetriesDelay = 0;

    /**
     * @return this delegate's IOR.
     */
    public IOR marshal() {
        return ior;
    }

    /**
     * Set the IOR this delegate targets; the located IOR is reset to it.
     * @param ior the IOR to use for subsequent use by this implementation.
     */
    public void unmarshal(IOR ior) {
        // The located IOR is reset and isDirect is cleared, so whether the target is direct is
        // found out again for the new IOR.
        this.ior = ior;
        this.locatedIOR = ior;
        this.isDirect = false;

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L, traceThis,
                    "unmarshal:266", "ior and locatedIOR=",
                    ior == null ? null : ior.stringify(),
                    ior);
    }

    /**
     * @return the IOR this delegate was unmarshalled with.
     */
    public IOR getInitialIOR() {
        return ior;
    }

    /**
     * Get the located IOR.
     * 
     * @return the located IOR if known, else initiating IOR.
     * 
     */
    public final IOR locatedIOR() {
        // A WLM target held by piCurrent takes precedence. Without one, or without WLM, the
        // located IOR is used.
        IOR ior = null;
        if (null != this.WLMClient) {
            ior = piCurrent.getIOR(this);
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, traceThis, "locatedIOR:297",
                        "<piCurrent.getIOR", ior);
        }
        if (ior == null)
            ior = this.locatedIOR;

        return ior;
    }

    /**
     * Set the ORB instance.
     * 
     * @param orb
     *            the ORB instance.
     */
    public void setOrb(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;

        Trc.begin(CLASS, "setOrb (ORB):322");

        // WLM and locate setup need an IOR. If WLM initialize fails, WLMClient is left null and
        // piCurrent is not set; every WLM branch checks WLMClient first.
        if (this.ior != null) {
            // WLM is initialized only once per delegate
            if (this.WLMClient == null) {
                this.WLMClient = orb.getWLMPlugin();
                if (this.WLMClient != null) {

                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, traceThis, "setOrb (ORB):338",
                                ">WLMClient.initialize");
                    if (this.WLMClient.initialize(this, this.ior)) {
                        this.piCurrent = ((InterceptorManager) orb.getInterceptorManager()).getPICurrent();
                    } else {
                        this.WLMClient = null;
                    }

                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, traceThis, "setOrb (ORB):352",
                                "<WLMClient.initialize", this.piCurrent);
                }
            }
            else
                ORBRas.orbTrcLogger.trace(4104L, traceThis, "setOrb (ORB):366",
                        "WLMClient already initialized");

            // A reference already known to be direct never asks for a locate again.
            if (!this.isDirect)
                this.needLocateRequest = orb.getLocateRequest();
        }
        this.pmiServer = orb.getPMIServer();
        // This reads from this.orb, so the ORB must be assigned first.
        setRetries();

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, traceThis, "setOrb (ORB):385");
    }

    private final void setRetries() {
        this.requestRetriesCount = this.orb.getRequestRetriesCount();
        this.requestRetriesDelay = this.orb.getRequestRetriesDelay();
    }

    /**
     * Send a request to a target server.
     * <P>
     * This method handles integration with the core subcontract.<br>
     * Also handles WLM and re-bind.
     * 
     * @param request
     *            the Request to send.
     * @return the Response to the request.
     * @throws RemarshalException
     *             if the request has to be marshalled again.
     */
    public ClientResponse invoke(ClientRequest request)
            throws RemarshalException {
        Throwable INTPthrowable = null;
        ClientResponse response = null;
        ClientRequestImpl actualRequest = (ClientRequestImpl) request;

        boolean useLS = false;

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, traceThis, "invoke:422");

        while (true) {
            IOR ior = null;
            INTPthrowable = null;
            try {

                try {

                    // This runs first so that an exception raised by a send interceptor is
                    // captured as INTPthrowable and reaches the receive-side interceptors below,
                    // like a failure from invoke.
                    actualRequest.throwInterceptorException();

                    response = request.invoke();

                } catch (Throwable t) {

                    INTPthrowable = t;

                    ORBRas.orbTrcLogger.trace(4104L, traceThis, "invoke:439",
                            "Caught Throwable_1", t);

                    // ThreadDeath is never swallowed. Every other throwable is passed to
                    // intercept, which rethrows it.
                    if (t instanceof ThreadDeath)
                        throw (ThreadDeath) t;
                }

                // Interception runs before the one-way return, so one-way calls still drive the
                // receive points. It rethrows any pending or interceptor-raised exception, and a
                // ForwardRequest lands in the catch below.
                intercept(request, response, INTPthrowable);

                if (request.isOneWay()) {
                    if (null != this.WLMClient) {
                        ior = this.piCurrent.getIOR(this);

                        if (ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:455",
                                    ">WLMClient.postInvoke", ior);

                        WLMClient.postInvoke(this, ior);
                    }

                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.exit(4100L, traceThis, "invoke:465", "one-way");
                    return null;
                }

                consumeServiceContexts(response);

                try {
                    Connection connection = ((IIOPInputStream) response)
                            .getConnection();
                    // The connection is marked only after an ordinary reply: not a forward, not an
                    // addressing-mode change, and not a system exception unless it completed.
                    // Bootstrap IORs never mark it.
                    if (connection != null
                            && !connection.isPostInitialRequestContexts()
                            && !response.isLocationForward()
                            && !((ClientResponseImpl) response).isNeedsAddressingMode()
                            && (!response.isSystemException() || response.getSystemException().completed == CompletionStatus.COMPLETED_YES)
                            && (!this.ior.isBootstrap()))
                        connection.setPostInitialRequestContexts();

                } catch (Throwable t) {
                    ORBRas.orbTrcLogger.trace(4104L, traceThis, "invoke:491",
                            "Caught Throwable_2", t);

                    if (t instanceof ThreadDeath)
                        throw (ThreadDeath) t;
                }

                if (response.isLocationForward()) {
                    ior = response.getForwardedIOR();

                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:504",
                                "isLocationForward to",
                                ior == null ? null : ior.stringify(),
                                ior);

                    // Under WLM the forward target is kept in piCurrent. Otherwise it replaces
                    // locatedIOR, so later requests from this delegate also use it.
                    if (this.WLMClient != null) {
                        if (ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:514",
                                    ">piCurrent.setIOR");
                        piCurrent.setIOR(this, ior);
                    } else {
                        this.locatedIOR = ior;
                    }

                } else if (((ClientResponseImpl) response)
                        .isNeedsAddressingMode()) {
                    ((IIOPInputStream) response).getConnection()
                            .setAddressingDisposition(
                                    ((ClientResponseImpl) response)
                                            .getAddressingDisposition());

                    // useLS forces the re-marshal path, because the body must be rebuilt for the
                    // new addressing disposition set on the connection.
                    useLS = true;
                    ior = this.locatedIOR();

                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:530",
                                "isNeedsAddressingMode", ior);

                } else if (response.isSystemException()) {
                    SystemException systemException = response
                            .getSystemException();

                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:539",
                                "isSystemException",
                                systemException.toString());

                    // Without WLM a retry goes back to the original IOR, not the located or
                    // forwarded one. It happens only while the request's retry count is below
                    // requestRetriesCount and only for failures exceptionIsRetryable accepts. For
                    // example, with a count of 2 the request is sent at most 3 times. A
                    // non-retryable failure leaves ior null, so the response is returned as is.
                    if (this.WLMClient == null) {
                        // Without WLM, retry retryable failures up to the
                        // configured count against the original IOR.
                        if (request.getRetryCount() < this.requestRetriesCount) {
                            if (exceptionIsRetryable(systemException)) {
                                request.incRetryCount();
                                ior = this.ior;
                                if (this.ior != null && !this.isDirect)
                                    this.needLocateRequest = orb.getLocateRequest();
                                _CDSleep(this.requestRetriesDelay);
                            }
                        }
                    } else {
                        // Let WLM choose another target.
                        ior = this.piCurrent.getIOR(this);

                        if (ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:550",
                                    ">WLMClient.handleRemoteException", ior);

                        ior = WLMClient.handleRemoteException(this, ior, systemException);

                        if (ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:561",
                                    "<WLMClient.handleRemoteException",
                                    ior == null ? null : ior.stringify(),
                                    ior);

                        // WLM found no other target, so the caller gets the reply that carries the
                        // system exception.
                        if (ior == null) {
                            if (ORBRas.isTrcLogging)
                                ORBRas.orbTrcLogger.exit(4100L, traceThis, "invoke:571");
                            return response;
                        }

                        if (ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:578",
                                    ">piCurrent.setIOR", ior);

                        piCurrent.setIOR(this, ior);
                    }
                }
            }

            //
            // catch forward requests
            //

            catch (ForwardRequest fr) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:605", fr.toString());

                ior = orb.objectToIOR(fr.forward);

                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:613",
                            "ForwardRequest to",
                            ior == null ? null : ior.stringify(),
                            ior);
            }

            //
            // catch system exceptions
            //

            catch (SystemException se) {
                ORBRas.orbTrcLogger.exception(4104L, traceThis, "invoke:620", se);

                // Without WLM an exception thrown from the send or the interceptors is never
                // retried here.
                if (null == this.WLMClient)
                    throw se;

                ior = this.piCurrent.getIOR(this);

                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:628",
                            ">WLMClient.handleRemoteException", ior);

                ior = WLMClient.handleRemoteException(this, ior, se);

                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:639",
                            "<WLMClient.handleRemoteException",
                            ior == null ? null : ior.stringify(),
                            ior);

                if (ior == null)
                    throw se;

                this.piCurrent.setIOR(this, ior);
            }

            // A null ior means no forward, no retry and no new WLM target, so the current response
            // is final. With WLM, postInvoke reports the target that was used.
            if (ior == null) {
                if (null != this.WLMClient) {
                    ior = this.piCurrent.getIOR(this);

                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:695",
                                ">WLMClient.postInvoke", ior);
                    WLMClient.postInvoke(this, ior);
                }

                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit(4100L, traceThis, "invoke:704");
                return response;
            }

            // A full re-marshal is needed when a locate is still pending, when the addressing mode
            // changed, when the body is incomplete, or when a first fragment is already on the
            // wire. In every other case the request is re-sent in place to the new IOR.
            if (this.needLocateRequest
                    || useLS
                    || !actualRequest.isMarshalComplete()
                    || (actualRequest.isFragmentable() && actualRequest
                            .isFirstFragSent())) {
                request.setRetryIOR(ior);
                // The request is parked per thread so that the next createRequest on this same
                // thread takes over its retry count and retry IOR. The entry is removed there, so
                // it is reused only once.
                this.threadCache.put(Thread.currentThread(), request);
                throw new RemarshalException();
            }
            request.reInvoke(ior);
        }
    }

    /**
     * Send a request with Java exception support.
     * <P>
     * This method handles exceptions and integrates with the core subcontract.
     * 
     * @param object
     *            the Object instance to use.
     * @param request
     *            the Request to send.
     * @return the stream to be used to return the reply.
     * @throws RemarshalException
     *             if the request has to be marshalled again.
     * @throws ApplicationException
     *             if the server replied with a user exception.
     */
    public InputStream invoke(org.omg.CORBA.Object object,
            OutputStream request)
            throws ApplicationException, RemarshalException {

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, traceThis,
                    "invoke:741", object == null ? null : object.getClass(),
                    request == null ? null : request.getClass());

        ClientRequest actualRequest = (ClientRequest) request;
        ClientResponse actualResponse = invoke(actualRequest);

        // The PMI time runs from setMarshalStartTime in createRequest until the reply has been
        // handled, including retries.
        if (this.pmiServer != null) {
            long marshalEndTime = System.currentTimeMillis();
            this.pmiServer.postRequestMarshalling(marshalEndTime
                    - actualRequest.getMarshalStartTime());
        }
        if (actualRequest.isOneWay()) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, traceThis, "invoke:762", "one-way");
            ((ClientRequestImpl) request).releaseBuffer();
            return null;
        }

        if (actualResponse.isSystemException()) {
            SystemException systemException = actualResponse.getSystemException();

            ORBRas.orbTrcLogger.trace(4104L, traceThis, "invoke:775", "Received SystemException ",
                    systemException);

            ServiceContext unknownExceptionInfoService = actualResponse
                    .getServiceContext(org.omg.IOP.UnknownExceptionInfo.value);

            // When the reply carries UnknownExceptionInfo, the exception sent by the server is
            // unmarshalled from that context and wrapped in an UnknownException instead of
            // throwing the system exception.
            if (unknownExceptionInfoService != null) {
                // have to unwrap Throwable from info
                byte b[] = unknownExceptionInfoService.getContextData();
                Connection connection = null;

                try {
                    connection = ((IIOPInputStream) actualResponse)
                            .getConnection();
                } catch (java.lang.Throwable t) {
                    ORBRas.orbTrcLogger.trace(4104L, traceThis, "invoke:792",
                            "Caught Throwable ", t);
                    if (t instanceof ThreadDeath)
                        throw (ThreadDeath) t;
                }
                // The context data is read with the GIOP version of the reply and its own endian
                // flag. consumeEndian must come before read_value.
                CDRInputStream unknownStream = com.ibm.CORBA.iiop.ORB
                        .createCDRInputStream((com.ibm.CORBA.iiop.ORB) orb, b,
                                b.length, connection);
                ((com.ibm.rmi.iiop.CDRInputStream) unknownStream)
                        .setGIOPVersion(actualResponse.getGIOPMajor(),
                                actualResponse.getGIOPMinor(), true);
                unknownStream.consumeEndian();

                Throwable throwable = null;
                try {
                    throwable = (Throwable) unknownStream.read_value();
                    if (throwable != null) {
                        ORBRas.orbTrcLogger
                                .trace(4104L, traceThis,
                                        "invoke:817",
                                        "Throwable from UnknownExceptionInfo ",
                                        throwable);
                    }

                    // Carry the system exception's message over to the
                    // unmarshalled throwable.
                    String userMsg = systemException.getMessage();
                    // If read_value returned null, the reflective set below fails and that failure
                    // is only traced; UnknownException then wraps null.
                    if (userMsg != null && userMsg.length() > 0)
                        setDetailMessage(throwable, userMsg);

                } catch (ThreadDeath tdth) {
                    ORBRas.orbTrcLogger
                            .trace(4104L, traceThis, "invoke:834",
                                    "Caught ThreadDeath", tdth);
                    throw tdth;

                } catch (java.lang.Throwable thr) {

                    // The throwable could not be read; report the system exception.
                    ORBRas.orbTrcLogger
                            .trace(4104L, traceThis, "invoke:842",
                                    "Caught Throwable ", thr);
                    throw systemException;
                }
                throw new UnknownException(throwable);
            }

            // A MARSHAL with minor code 0 from an older partner ORB is retried
            // once using old repository IDs.
            else if (systemException instanceof MARSHAL
                    && systemException.minor == 0 && suidRetry < 2) {
                PartnerVersion partnerVersion = null;
                try {
                    partnerVersion = ((IIOPInputStream) actualResponse)
                            .getConnection();
                } catch (Exception e) {
                    // If the connection cannot be read, the partner is taken to be current and no
                    // old-ID retry is made again.
                    ORBRas.orbTrcLogger.exception(4104L, traceThis, "invoke:867", e);
                    // assume it is a new ORB
                    suidRetry = 2;
                }
                // A null partner version leaves suidRetry unchanged, so a later MARSHAL with minor
                // 0 can still try.
                if (partnerVersion != null) {
                    if (suidRetry == 0
                            && PartnerVersionUtil.useOldRepID(partnerVersion
                                    .getPartnerMajor(), partnerVersion
                                    .getPartnerMinor())) {
                        // retry once with old repository IDs
                        suidRetry = 1;
                        throw new RemarshalException();
                    }
                    suidRetry = 2;
                }
            }
            throw systemException;
        }

        else if (actualResponse.isUserException())
            throw new ApplicationException(actualResponse.peekUserExceptionId(),
                    (InputStream) actualResponse);

        else if (actualResponse.isLocationForward())
            throw new RemarshalException();

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, traceThis, "invoke:895");
        ((ClientRequestImpl) request).releaseBuffer();
        return (InputStream) actualResponse;
    }

    /**
     * Set the throwable's detail message to the given message. This is done using
     * a privileged block since we need access to the detailMessage instance
     * variable.
     * 
     * @param throwable
     *            Throwable instance.
     * @param newMessage
     *            Message to put in detailMessage.
     */
    private void setDetailMessage(final Throwable throwable, String newMessage) {
        // Reflective access to detailMessage needs privileges
        AccessController.doPrivileged(new PrivilegedAction() {
            // If the reflective write fails for any reason, the failure is traced and the original
            // message is kept.
            public Object run() {
                try {
                    Field msgFld = Throwable.class.getDeclaredField("detailMessage");
                    boolean stmp = msgFld.isAccessible();
                    msgFld.setAccessible(true);
                    msgFld.set(throwable, newMessage);
                    // The field's accessible flag is restored to what it was before.
                    msgFld.setAccessible(stmp);

                } catch (Exception exc) {
                    ORBRas.orbTrcLogger.trace(4104L,
                            ClientDelegate.this.traceThis, "setDetailMessage:921",
                            "Caught Exception ", exc);
                }

                return null;
            }
        });
    }

    /**
     * Invoke client interceptors.
     * 
     * @param request
     *            the ClientRequest which was sent.
     * @param response
     *            the ClientResponse returned.
     * @param t
     *            any outstanding exception.
     * @throws ForwardRequest
     *             if rethrowing a forward request.
     */
    private void intercept(ClientRequest request, ClientResponse response,
            Throwable t) throws ForwardRequest {

        InterceptorManager interceptorManager = (InterceptorManager) orb.getInterceptorManager();

        // If we have client interceptors
        if (interceptorManager.haveClientInterceptors()) {
            ClientRequestInfoImpl info = ((ClientRequestImpl) request)
                    .getClientRequestInfo();

            info.setReply(response);

            Throwable throwable = t;

            while (true) {
                try {
                    //
                    // Perform client interception
                    //

                    // Process the throwable object
                    if ((throwable == null) && (response != null)) {
                        //
                        // No throwable object and we got a
                        // response, so determine the type of
                        // response
                        //

                        if (response.isSystemException()) {
                            // Get system exception
                            throwable = response.getSystemException();
                        } else if (response.isUserException()) {
                            // Stand-in for the user exception in the reply
                            throwable = new UserException() {/*empty*/};
                        }
                    }

                    if (throwable == null) {
                        //
                        // We don't have a throwable object so
                        // check for a location forward and then
                        // invoke the intermediate points
                        //

                        if ((response != null)
                                && response.isLocationForward()) {
                            // Location forward
                            // Pass "null" tagged profile sequence
                            info.setLocationForward(null);

                            // Invoke receive other
                            interceptorManager
                                    .iterateReceiveOther(info);
                        } else {
                            // A one-way call has no reply body, so it gets receive_other rather
                            // than receive_reply.
                            if (request.isOneWay()) {
                                interceptorManager
                                        .iterateReceiveOther(info);
                            } else {
                                interceptorManager
                                        .iterateReceiveReply(info);
                            }
                        }
                    } else
                    // If we have a throwable object
                    {
                        //
                        // Invoke the appropriate end point
                        //

                        if (throwable instanceof ForwardRequest) {
                            info
                                    .setLocationForward(((ForwardRequest) throwable).forward);

                            // Invoke receive other
                            interceptorManager
                                    .iterateReceiveOther(info);
                        } else {
                            // Invoke receive exception
                            info.setException(throwable);
                            interceptorManager
                                    .iterateReceiveException(info);
                        }
                    }

                    //
                    // Client interception succeeded
                    //

                    // Break out of loop
                    break;
                } catch (java.lang.Throwable th) {
                    //
                    // Client interception failed
                    //

                    // Set completion status if possible
                    if ((throwable != null)
                            && (th instanceof SystemException)) {
                        if (throwable instanceof SystemException) {
                            ((SystemException) th).completed = ((SystemException) throwable).completed;
                        } else if (throwable instanceof UserException) {
                            ((SystemException) th).completed = CompletionStatus.COMPLETED_YES;
                        }
                    }

                    // Set the new throwable.

                    throwable = th;
                    // The loop then runs again with the new exception, calling receive_exception
                    // or receive_other. It stops at the first pass where no interceptor throws.
                    t = throwable;

                    // Continue and select appropriate end point now
                    // corresponding to new throwable.
                }
            }
        }

        // Throw exception if we have one
        if (t != null) {
            // SystemException and ForwardRequest pass through unchanged. Anything else, including
            // an Error from an interceptor, becomes UNKNOWN with COMPLETED_MAYBE.
            if (t instanceof RuntimeException)
                throw (RuntimeException) t;
            if (t instanceof ForwardRequest)
                throw (ForwardRequest) t;

            ORBRas.orbTrcLogger.trace(4104L, traceThis, "intercept:1013", t.toString(), t);

            // Anything else is wrapped in an UNKNOWN.
            throw new UNKNOWN(
                    "Unexpected exception found"
                            + " while rethrowing pending exception"
                            + " after processing client-side response interceptor: "
                            + t.getMessage(),
                    1229127331,
                    CompletionStatus.COMPLETED_MAYBE);
        }
    }

    /**
     * Process service context information after reply and exceptions.
     * 
     * @param response
     *            the ClientResponse.
     */
    public final void consumeServiceContexts(ClientResponse response) {
        ServiceContext[] contexts = response.getServiceContextList();

        Connection connection = ((IIOPInputStream) response).getConnection();

        // Skipped when the channel framework is in use
        if (connection != null && orb.useChannelFramework())
            return;

        for (int index = 0; index < contexts.length; index++) {
            switch (contexts[index].getId()) {
                // This context id carries the partner ORB version, which the MARSHAL old-ID retry
                // in invoke relies on.
                case 1229081874:
                    // Grab the partner version info from this and store
                    byte[] data = contexts[index].getContextData();
                    CDRInputStream stream = orb
                            .newInputStream(data, data.length);

                    // get the endian
                    stream.consumeEndian();
                    short val = stream.read_ushort();
                    // read the ORB version
                    int packedVersion = stream.read_ulong();
                    short major = PartnerVersionUtil.unpackMajor(packedVersion);
                    short minor = PartnerVersionUtil.unpackMinor(packedVersion);
                    if (connection != null)
                        if (packedVersion == 0) {
                            // this is the old ORBVersion - force 1.1
                            connection.setPartnerVersion(PartnerVersionUtil.getORB11(), (short) 0, val);
                        } else {
                            connection.setPartnerVersion(major, minor, val);
                        }
                    break;

                case 6:
                    byte b[] = contexts[index].getContextData();
                    if (connection != null) {
                        // Context 6's data is stored on the connection as the codebase reference.
                        connection.setCodeBaseRefByteArray(b);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Creates a new request instance for subsequent use by a client-server invocation.
     * The Request object contains the information needed for invoking a request such as object
     * reference, operation name, parameters and context.
     * 
     * @param object object instance to invoke.
     * @param operation the operation name to invoke.
     * @param responseExpected true if a response is expected.
     * @return a callable request.
     */
    public ClientRequest createRequest(org.omg.CORBA.Object object,
            String operation,
            boolean responseExpected) {
        return createRequest(object, operation, responseExpected, null);
    }

    /**
     * Creates a new request instance for subsequent use by a client-server invocation.
     * The Request object contains the information needed for invoking a request such as object
     * reference, operation name, parameters and context.
     * 
     * @param object object instance to invoke.
     * @param operation the operation name to invoke.
     * @param responseExpected true if a response is expected.
     * @param retrying true if retrying the request
     * @return a callable request, or null if it could not be created.
     */
    private ClientRequest createRequest(org.omg.CORBA.Object object,
            IOR ior,
            String operation,
            boolean responseExpected,
            Request request,
            boolean retrying) {
        ClientRequest clientRequest = null;

        try {
            if (null != this.WLMClient)
                clientRequest = _createRequest_WLM(object, ior, operation, responseExpected, request, retrying);
            else
                clientRequest = _createRequest(object, ior, operation, responseExpected, request);

        } catch (Exception ex) {
            // The caller will throw an INTERNAL error if appropriate.
            Trc.warn(ex.toString(), " for ", ior, CLASS, "createRequest:1139");
        }
        return clientRequest;
    }

    /**
     * Creates a new request, reusing the retry state of a request that had to
     * be re-marshalled on this thread.
     */
    public ClientRequest createRequest(org.omg.CORBA.Object object,
            String operation,
            boolean responseExpected,
            Request request) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, traceThis,
                    "createRequest:1181", object == null ? null : object
                            .getClass(), operation);

        int reinvokeRetryCount = 0;
        IOR ior = this.locatedIOR;
        ClientRequest beforeInvokeRequest;
        boolean retrying = false;

        // Check if we are retrying an invocation that had to be
        // re-marshalled; if so, take over its retry count and IOR.
        beforeInvokeRequest = (ClientRequest) threadCache.remove(Thread.currentThread());
        if (beforeInvokeRequest != null) {
            reinvokeRetryCount = beforeInvokeRequest.getRetryCount();
            ior = beforeInvokeRequest.getRetryIOR();
            retrying = true;
        }

        ClientRequest clientRequest = null;

        clientRequest = createRequest(object, ior, operation, responseExpected,
                request, retrying);

        // If the located or retry IOR fails, one more attempt is made against the initial IOR.
        // INTERNAL is raised only when both fail.
        if (clientRequest == null) {
            Trc.info("retry with ior ", this.ior, CLASS, "createRequest:1208");
            clientRequest = createRequest(object, this.ior, operation,
                    responseExpected, request, retrying);
        }

        if (clientRequest == null)
            throw new INTERNAL("initial and forwarded IOR inaccessible",
                    1229125004,
                    CompletionStatus.COMPLETED_NO);

        // Copy the retry information from the old request to the new one.
        clientRequest.setRetryCount(reinvokeRetryCount);

        if (this.pmiServer != null)
            clientRequest.setMarshalStartTime(System.currentTimeMillis());

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, traceThis, "createRequest:1231");
        return clientRequest;
    }

    /**
     * Release the response of a request.
     * <P>
     * This does nothing.
     */
    public final void releaseReply(ClientResponse response,
            String operation,
            Exception exception)
            throws WrongTransaction, SystemException {
        return;
    }

    /**
     * Release the response from the invoke(org.omg.CORBA.Object object, OutputStream request) method
     * above.
     * <P>
     * This does nothing.
     */
    public final void releaseReply(org.omg.CORBA.Object object, InputStream response) {
        return;
    }

    /**
     * Return true if the two object refs are equivalent, false if not... can
     * return false conservatively... Per pidl mapping.
     */
    public final boolean is_equivalent(org.omg.CORBA.Object self,
            org.omg.CORBA.Object obj) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, traceThis,
                    "is_equivalent:1285", self == null ? null : self.getClass(),
                    obj == null ? null : obj.getClass());

        if (obj == null) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, traceThis, "is_equivalent:1294", "false");
            return false;
        }

        ObjectImpl objectImpl;
        // A DynamicStub is unwrapped so the real stub's delegate is compared.
        if (obj instanceof DynamicStub)
            objectImpl = (ObjectImpl) (((DynamicStub) obj).getStub());
        else
            objectImpl = (ObjectImpl) obj;

        ClientSubcontract cd = (ClientSubcontract) objectImpl._get_delegate();
        // A reference that shares this delegate is equivalent. Other delegate types are never
        // equivalent. Otherwise the initial IORs are compared, not the located ones.
        if (cd == this) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, traceThis, "is_equivalent:1310", "true");
            return true;
        }
        if (!(cd instanceof ClientDelegate)) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, traceThis, "is_equivalent:1318", "false");
            return false;
        }
        boolean equivalent = ior.isEquivalent(cd.marshal());
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, traceThis, "is_equivalent:1327",
                    String.valueOf(equivalent));
        return equivalent;
    }

    /**
     * Return a shortened address for the object for use as a hashtable key.
     * Per pidl mapping.
     */
    public final int hash(org.omg.CORBA.Object self, int max) {
        // The result lies in 0..max, and a negative max is treated as 0. For example, with max 9 a
        // hash of 123 gives 3.
        int hash = ior.stringify().hashCode();

        if (max < 0)
            max = 0;

        if (hash < 0)
            hash = -hash; // absolute value of the hash

        return hash % (max + 1);
    }

    /**
     * Return the same reference.
     * Per pidl mapping.
     */
    public final org.omg.CORBA.Object duplicate(org.omg.CORBA.Object obj) {
        return obj;
    }

    /**
     * Release the reference; does nothing.
     * Per pidl mapping.
     */
    public final void release(org.omg.CORBA.Object self) {
        return;
    }

    /**
     * Create a Request, not the ClientRequest. Per pidl mapping.
     */
    public final Request create_request(org.omg.CORBA.Object self,
            Context ctx,
            String operation,
            NVList arg_list,
            NamedValue result) {
        return new RequestImpl(orb, self, ctx, operation,
                arg_list, result, null, null);
    }

    /**
     * Create a Request, not the ClientRequest.
     * Per pidl mapping.
     */
    public Request request(org.omg.CORBA.Object self, String operation) {

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, traceThis,
                    "request:1418", self == null ? null : self.getClass(),
                    operation);

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, traceThis, "request:1424");

        return new RequestImpl(orb, self, null, operation,
                null, null, null, null);
    }

    /**
     * Return the ORB associated with the delegate.
     */
    public final org.omg.CORBA.ORB orb(org.omg.CORBA.Object obj) {
        return this.orb;
    }

    /**
     * Create a Request, not the ClientRequest. Per pidl mapping.
     */
    public final Request create_request(org.omg.CORBA.Object self,
            Context ctx,
            String operation,
            NVList arg_list,
            NamedValue result,
            ExceptionList exceptions,
            ContextList contexts) {
        return new RequestImpl(orb, self, ctx, operation,
                arg_list, result, exceptions, contexts);
    }

    /**
     * Always goes to the server... Per pidl mapping.
     */
    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, traceThis,
                    "get_interface_def:1482",
                    self == null ? null : self.getClass());

        ClientRequest clientRequest = createRequest(self, "_interface", false);
        try {
            ClientResponse response = invoke(clientRequest);
            if (response.isSystemException())
                throw response.getSystemException();
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, traceThis, "get_interface_def:1498");
            return response.read_Object();
        } catch (RemarshalException rex) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, traceThis,
                        "get_interface_def:1506", rex.toString());
            // A re-marshal repeats the whole call with a newly created request.
            return get_interface_def(self);
        }
    }

    /**
     * Check the repository id against the IOR's type id and the stub's ids,
     * without contacting the server.
     */
    protected final boolean is_a_byRepid(org.omg.CORBA.Object self,
            java.lang.String repid) {
        // A repid matches the IOR type id or any id the stub itself declares. Only when neither
        // matches is the server asked.
        String[] ior_repids = ((ObjectImpl) self)._ids();

        // no need to go to the server for an answer
        if (repid.equals(ior.getTypeId()))
            return true;
        else
            for (int i = 0; i < ior_repids.length; i++)
                if (repid.equals(ior_repids[i]))
                    return true;
        return false;
    }

    /**
     * Check to see if this operation is of the type in the arguments.
     * 
     * <P>
     * Per pidl mapping.
     */
    public boolean is_a(org.omg.CORBA.Object self,
            java.lang.String repid) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, traceThis,
                    "is_a:1545", repid, self == null ? null : self.getClass());

        if (is_a_byRepid(self, repid)) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, traceThis, "is_a:1555", "true");
            return true;
        }
        boolean byServer = is_a_byServer(self, repid);
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, traceThis,
                    "is_a:1563", String.valueOf(byServer));
        return byServer;
    }

    /**
     * Ask the server, caching the answers per repository id.
     * Per pidl mapping.
     */
    protected final boolean is_a_byServer(org.omg.CORBA.Object self,
            java.lang.String repid) {

        // isACache is static and shared by all delegates, mapping repository ids to indexes.
        // isATrues and isAFalses hold this delegate's answers as indexes into it. A cached answer
        // is checked before any server call.
        int repidIndex = isACache.indexOf(repid);
        if (repidIndex > -1) {
            for (int i = 0; i < numTrues; i++)
                if (repidIndex == isATrues[i]) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(4112L, traceThis, "is_a_byServer:1585",
                                "cached true");
                    return true;
                }
            for (int i = 0; i < numFalses; i++)
                if (repidIndex == isAFalses[i]) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(4112L, traceThis, "is_a_byServer:1595",
                                "cached false");
                    return false;
                }
        }

        ClientRequest clientRequest = createRequest(self, "_is_a", false);
        clientRequest.write_string(repid);

        try {
            ClientResponse response = invoke(clientRequest);
            if (response.isSystemException())
                throw response.getSystemException();
            boolean value = response.read_boolean();
            addDestStringToCache(repid, value, repidIndex);
            return value;
        } catch (RemarshalException rex) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, traceThis,
                        "is_a_byServer:1623", rex.toString());
            // After a re-marshal the whole check is repeated, including the local repid test.
            return is_a(self, repid);
        }
    }

    private void addDestStringToCache(String repid, boolean value,
            int repidIndex) {
        // adds the repid to be cached if it's not already there
        // and adds the index points the repid potentially to the
        // true or false list depending on the true/false value

        if (repidIndex == -1) {
            // A repid not yet in the shared cache is appended, and its new index is the last
            // position.
            synchronized (isACache) {
                isACache.addElement(repid);
                repidIndex = isACache.size() - 1;
            }
        }

        if (value) {
            if (this.numTrues == this.isATrues.length) {
                // Full arrays grow by half plus one. For example, 10 slots become 16, then 25.
                int[] temp = new int[this.numTrues * 3 / 2 + 1];
                System.arraycopy(this.isATrues, 0, temp, 0, this.isATrues.length);
                this.isATrues = temp;
            }
            this.isATrues[this.numTrues++] = repidIndex;
        } else {
            if (this.numFalses == this.isAFalses.length) {
                int[] temp = new int[this.numFalses * 3 / 2 + 1];
                System.arraycopy(this.isAFalses, 0, temp, 0, this.isAFalses.length);
                this.isAFalses = temp;
            }
            this.isAFalses[this.numFalses++] = repidIndex;
        }

    }

    /**
     * Return true if this does not reference an existing servant object.
     * Per pidl mapping.
     */
    public boolean non_existent(org.omg.CORBA.Object self) {

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, traceThis,
                    "non_existent:1679", self == null ? null : self.getClass());

        try {
            ClientRequest clientRequest = createRequest(self, "_non_existent",
                    false);
            ClientResponse response = invoke(clientRequest);

            if (response.isSystemException()) {
                SystemException systemException = response.getSystemException();

                // if we get an OBJECT_NOT_EXIST,
                // assume the object is non-existent.
                if (systemException instanceof OBJECT_NOT_EXIST) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, traceThis, "non_existent:1695",
                                systemException.toString());
                    return true;
                }

                else if (systemException instanceof OBJ_ADAPTER) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, traceThis, "non_existent:1705",
                                systemException.toString());
                    return true;
                }

                ORBRas.orbTrcLogger.exception(4104L, traceThis, "non_existent:1713", systemException);

                throw systemException;
            }

            boolean value = response.read_boolean();

            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, traceThis, "non_existent:1723",
                        String.valueOf(value));
            return value;

        } catch (RemarshalException rex) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, traceThis, "non_existent:1732", rex.toString());
            // A re-marshal repeats the whole call with a newly created request.
            boolean non_existent = non_existent(self); // retry
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit(4100L, traceThis, "non_existent:1739",
                        String.valueOf(non_existent));
            return non_existent;

        } catch (SystemException sex) {
            // if we get an OBJECT_NOT_EXIST,
            // assume the object is non-existent.
            if (sex instanceof OBJECT_NOT_EXIST) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L, traceThis, "non_existent:1750",
                            sex.toString());
                return true;
            }

            else if (sex instanceof OBJ_ADAPTER) {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(8208L, traceThis, "non_existent:1760",
                            sex.toString());
                return true;
            }

            ORBRas.orbTrcLogger.exception(4104L, traceThis,
                    "non_existent:1768", sex);
            throw sex;
        }
    }

    /**
     * Grab the appropriate output stream for the method.
     * Per pidl mapping.
     */
    public OutputStream request(
            org.omg.CORBA.Object self,
            java.lang.String operation,
            boolean resp) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, traceThis,
                    "request:1807", operation,
                    self == null ? null : self.getClass());

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, traceThis, "request:1814");

        // The flag is passed inverted, in the same way the _is_a and _non_existent calls pass
        // false and still read a reply.
        return (OutputStream) createRequest(self,
                operation, !resp);
    }

    /**
     * Return if the object is local to this JVM; always false here.
     * Per pidl mapping.
     */
    public boolean is_local(org.omg.CORBA.Object self) {

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, traceThis,
                    "is_local:1839", self == null ? null : self.getClass());

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, traceThis,
                    "is_local:1846", "false");
        return false;
    }

    /**
     * Whether this delegate serves a client callback; always false here.
     */
    public boolean isClientCallback() {
        return false;
    }

    /**
     * Return the codebase associated with this object ref, may return null to
     * indicate no codebase.
     */
    public final String get_codebase(org.omg.CORBA.Object self) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, traceThis,
                    "get_codebase:1876", self == null ? null : self.getClass());

        String codebase = null;
        if (ior != null)
            codebase = ior.getCodebase();

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, traceThis,
                    "get_codebase:1889", codebase);

        return codebase;
    }

    /**
     * Return printed form of IOR.
     */
    public final String toString() {
        return ior != null ? ior.stringify() : null;
    }

    /**
     * Perform a single locate request if one is pending.
     * 
     * @param gip the ClientGIOP instance to use.
     * @param ior_in the IOR to locate.
     * @return the located IOR, or ior_in if no locate was pending.
     */
    private final synchronized IOR locate(ClientGIOP gip, IOR ior_in) {
        // locate is synchronized and clears the flag, so a pending locate runs at most once.
        // isDirect is set when the located IOR equals the input, and while it is set the retry
        // paths do not ask for another locate.
        if (this.needLocateRequest) {
            this.isDirect = false; // Over-ride any previous test for bogus direct ref.
            this.locatedIOR = gip.locate(ior_in, this);
            this.isDirect = ior_in.isEquivalent(this.locatedIOR);
            this.needLocateRequest = false;
            return this.locatedIOR;
        } else {
            return ior_in;
        }
    }

    /**
     * Create a request without WLM, retrying retryable failures.
     * 
     * @param ior_in the IOR to target.
     * @param operation the target operation.
     * @param responseExpected true if a response is expected.
     * @return the new ClientRequest instance.
     */
    private final ClientRequest _createRequest(
            org.omg.CORBA.Object self,
            IOR ior_in,
            String operation,
            boolean responseExpected,
            Request request) {
        ClientGIOP gip = this.orb.getClientGIOP();
        //RequestRetriesCount limits the number of times a client request will be retried 
        // around a failure RequestRetriesDelay is the number of milliseconds to sleep the
        // current thread between multiple tries.
        for (int retriesRemaining = 0; retriesRemaining <= this.requestRetriesCount; retriesRemaining++) {
            try {
                if (this.needLocateRequest) {
                    ior_in = locate(gip, ior_in);
                }
                ClientRequest ret = gip.createRequest(ior_in, operation, responseExpected, self, this, request);
                return ret;
            } catch (RuntimeException rte) {
                if (retriesRemaining < this.requestRetriesCount && exceptionIsRetryable(rte)) {

                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace(8208L, traceThis, "_createRequest:1949",
                                rte.toString());
                    // A locate is asked for again before the next attempt unless the reference
                    // proved direct.
                    this.needLocateRequest = !this.isDirect && orb.getLocateRequest();
                    _CDSleep(this.requestRetriesDelay);
                } else {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.exception(4104L, traceThis, "_createRequest:1962", rte);
                    throw rte;
                }
            }
        }
        // Reached only when requestRetriesCount is negative, because then the loop body never
        // runs.
        INTERNAL defect =
                new INTERNAL("Reached unreachable code: requestRetriesCount=" +
                        this.requestRetriesCount);

        ORBRas.orbTrcLogger.exception(4104L, traceThis, "_createRequest:1975",
                defect);

        throw defect;
    }

    /**
     * Create a request with WLM choosing the target.
     * 
     * @param ior_in the IOR to target if WLM gives none.
     * @param operation the target operation.
     * @param responseExpected true if a response is expected.
     * @param request the request instance supplied by the user or null.
     * @param retrying true if this is a retry of an earlier request.
     * @return the new ClientRequest instance, or null.
     */
    private final ClientRequest _createRequest_WLM(
            org.omg.CORBA.Object self,
            IOR ior_in,
            String operation,
            boolean responseExpected,
            Request request,
            boolean retrying) {
        if (Trc.enabled())
            Trc.begin2("operation=", operation, "targetIOR=", ior_in.stringify(), CLASS, "_createRequest_WLM:1987");
        ClientGIOP gip = null;
        ClientRequest ret = null;
        gip = this.orb.getClientGIOP();

        IOR targetIOR = this.piCurrent.getIOR(this);

        // On a fresh request WLM picks the next target, starting from the current WLM target or
        // else locatedIOR, and the choice is stored. On a retry the stored target is kept. The
        // retry IOR is used only when no target is stored.
        if (!retrying) {
            if (targetIOR != null)
                targetIOR = WLMClient.getNextTarget(this, targetIOR);
            else
                targetIOR = WLMClient.getNextTarget(this, this.locatedIOR);

            this.piCurrent.setIOR(this, targetIOR);
        }

        if (targetIOR == null) {
            targetIOR = ior_in;
        }

        // states: 0 = create the request, 1 = handle a failure, 2 = done
        int s = 0;
        SystemException t = null;
        while (s != 2) {
            int sCurrent = s;
            IOR ior_prior = targetIOR;

            try {
                switch (sCurrent) {
                    case 0:
                        ret = gip.createRequest(targetIOR, operation, responseExpected, self, this, request);
                        t = null;
                        s = 2;
                        break;

                    case 1:
                        // let WLM choose another target after the failure
                        targetIOR = null;
                        // handleRemoteException gets the target that just failed, together with
                        // its exception.
                        targetIOR = WLMClient.handleRemoteException(this, ior_prior, t);

                        if (targetIOR == null) {
                            s = 2;
                            break;
                        }

                        // we have a targetIOR
                        this.needLocateRequest = !this.isDirect && orb.getLocateRequest();

                        if (this.needLocateRequest) {
                            this.locatedIOR = locate(gip, targetIOR);
                            targetIOR = this.locatedIOR;
                        }

                        this.piCurrent.setIOR(this, targetIOR);
                        s = 0;
                        break;

                    default:
                        break;
                }
            } catch (SystemException ex) {
                t = ex;

                // An exception in the handling state after WLM returned no target ends the loop.
                // With a target still set it is handled again as a fresh failure.
                if (sCurrent == 1 && targetIOR == null) {
                    s = 2;
                    continue;
                }

                s = 1;
            }
        }

        // If no request was created, the last failure is thrown. ret can be null with t null only
        // when WLM gave no target on the first handling step.
        if (ret == null && t != null)
        {
            throw t;
        }

        Trc.complete("operation=", operation, CLASS, "_createRequest_WLM:2059");

        return ret;

    }

    /**
     * Whether a failure may be retried: the request was not completed and
     * failed with COMM_FAILURE, TRANSIENT or NO_RESOURCES.
     * 
     * @param protoT the failure.
     * @return true if the exception supports a retry operation.
     */
    private static boolean exceptionIsRetryable(RuntimeException protoT) {
        // Only COMPLETED_NO counts, so a retry never resends work the server may already have
        // done. For example, a TRANSIENT with COMPLETED_MAYBE is not retried.
        return protoT instanceof SystemException
                && ((SystemException) protoT).completed == CompletionStatus.COMPLETED_NO
                && (protoT instanceof COMM_FAILURE ||
                protoT instanceof TRANSIENT ||
                protoT instanceof NO_RESOURCES);
    }

    /**
     * Sleep the current thread between request retries.
     * 
     * @param delayMS the time to sleep the current thread in milliseconds.
     * @see java.lang.Thread#sleep(long milliseconds)
     */
    private void _CDSleep(int delayMS) {
        // A delay of zero or less means no pause. An interrupt ends the sleep early and is only
        // traced.
        if (delayMS <= 0)
            return;
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L, traceThis, "_CDSleep:2079",
                    "Sleeping: Delay(" + delayMS + ")");
        try {
            Thread.sleep(delayMS);
        } catch (InterruptedException ie) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, traceThis, "_CDSleep:2092",
                        "Interrupted Sleep", ie.toString());
        }
    }

    private static final int REQUEST = 0;
    private static final int HANDLE_EXCEPTION = 1;
    private static final int END = 2;

    private static final String CLASS = ClientDelegate.class.getName();

    /**
     * The identity string comes from the superclass, because this class's toString returns the
     * stringified IOR, which can be null.
     */
    private final String traceThis = super.toString();
}
