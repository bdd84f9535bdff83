/*
 * Acts as the client-side delegate behind CORBA stubs: given an IOR, it either runs a call on a
 * servant found in the ORB's subcontract registry or sends it as a remote GIOP request. A remote
 * call goes from createRequest (or request) to the stub's marshalling and then to invoke(self,
 * output). That method relies on invoke(ClientRequest), which passes each reply through client
 * interceptors, reads reply service contexts, follows location forwards and retries retryable
 * system exceptions on a new target. When a request cannot simply be resent, it is parked in
 * threadCache under the current thread, and a RemarshalException makes the stub call createRequest
 * again, which carries over the retry count. Local calls bracket the servant with
 * servant_preinvoke and servant_postinvoke, which must be paired because they raise and lower the
 * request counter that unexport depends on. setOrb must run before any request, because it loads
 * the registry, the retry settings and the optional plugins.
 */
package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.jvm.classloader.TransientAllocation;
import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.corba.CallbackDelegate;
import com.ibm.rmi.corba.GetInterface;
import com.ibm.rmi.corba.IsA;
import com.ibm.rmi.corba.NonExistent;
import com.ibm.rmi.corba.RequestImpl;
import com.ibm.rmi.corba.ServantObjectImpl;
import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.iiop.CDRConnection;
import com.ibm.rmi.iiop.ClientRequestImpl;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.GIOPConnection;
import com.ibm.rmi.pi.ClientRequestInfoImpl;
import com.ibm.rmi.pi.CurrentImpl;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.LocalRequest;
import com.ibm.rmi.util.PartnerVersion;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.Vector;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.BAD_PARAM;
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
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA.portable.UnknownException;
import org.omg.CORBA_2_3.portable.Delegate;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * Also serves as a ClientSubcontract, so the request and GIOP layers can call back into it for
 * service contexts, the located target and reply handling. It also serves as a CallbackDelegate,
 * which supplies callback IORs built from a headless IOR.
 */
public class ClientDelegate
    extends Delegate
    implements ClientSubcontract, TransientAllocation, CallbackDelegate
{
    /**
     * Set only through setOrb. Supplies the GIOP client, the interceptor manager, the subcontract
     * registry, the plugins and the retry settings.
     */
    private ORB                          orb;
    /**
     * The reference as created or unmarshalled. It is the base for locate requests and equivalence
     * checks, and marshal returns it.
     */
    private IOR                          ior;
    /**
     * The target that requests are actually sent to. It starts equal to ior and is replaced by a
     * locate result, a location forward, a retry target or a ForwardRequest raised by a local
     * response interceptor.
     */
    private IOR                          locatedIOR;
    /**
     * Identifies the server subcontract that the full constructor asks the registry for when it
     * looks for a local servant.
     */
    private int                          id;
    /**
     * Wrapper around the co-located servant and its tie. It is null for purely remote references
     * and after unexport.
     */
    private ServantObjectImpl            servant;
    /**
     * Receives doPreinvoke and doPostinvoke around local calls. setServant assigns it only when
     * the subcontract it is given is a ServerDelegate.
     */
    private ServerDelegate               serverDelegate;

    /**
     * Cached dynamic proxy for a servant that already matches the expected interface, so later
     * local calls under a security manager reuse it. Proxies made for a type mismatch are not
     * cached here.
     */
    private Object                       protectionProxy;
    /**
     * Set by unexport. request and is_local then try lookupServant again before treating the
     * reference as dead or remote.
     */
    private boolean                      disconnected;

    /**
     * Guards the one-time WLMClient.initialize call in createRequest.
     */
    private boolean                      isWLMInitializeComplete = false;

    /**
     * Service contexts sent once the connection is past its initial requests. The array is built
     * once and holds only the ORB's partner context.
     */
    private ServiceContext[]             contexts                = null;
    /**
     * Contexts for the first requests on ctxConnection: the partner context, the code base and, if
     * negotiated, the code sets.
     */
    private ServiceContext[]             firstContexts           = null;
    /**
     * Connection that firstContexts and codeSets were built for. A different connection triggers a
     * rebuild.
     */
    private Connection                   ctxConnection           = null;

    /**
     * Result of negotiating the ORB's code sets against the target IOR. getServiceContexts applies
     * it to the connection until the connection has passed its initial requests.
     */
    private CodeSetComponentInfo.CodeSetContext codeSets         = null;
    /**
     * State of the single remarshal attempt on MARSHAL minor 0. The value 0 means no attempt has
     * been made, 1 means one remarshal was made, and 2 stops any further attempts.
     */
    private int                          suidRetry;

    /**
     * Taken from the ORB on the first setOrb. It is used to find server subcontracts and servants
     * by id or object key.
     */
    private SubcontractRegistry          registry;
    /**
     * Optional plugin found under a fixed registry name. When it is non-null, request creation,
     * retry targets and the current target go through it and piCurrent instead of locatedIOR. It
     * becomes null if initialize fails.
     */
    private WLMPlugin                    WLMClient               = null;
    /**
     * Makes completeCDSetup resolve the plugins and piCurrent only on the first setOrb call.
     */
    private boolean                      firstInit               = true;
    /**
     * Holds the per-delegate current target while WLMClient is active.
     */
    private CurrentImpl                  piCurrent;

    /**
     * Template IOR for callbacks. Its type id and object key are combined with a caller-supplied
     * host and port.
     */
    private IOR                          headlessIOR             = null;

    /**
     * Copied from the ORB, or given explicitly, in setOrb. isClientCallback reports it.
     */
    private boolean                      clientCallback          = false;

    /**
     * When true, the next request creation, or retry with no WLMClient, first sends a locate for
     * ior. It is cleared once the locate has run.
     */
    protected boolean                    needLocateRequest       = false;

    /**
     * True when the last locate returned a target equivalent to ior. While it is set, setOrb and
     * the retry paths stop asking for new locate requests. Writing or reading a code base resets
     * it.
     */
    protected boolean                    isDirect                = false;

    /**
     * Static list shared by all delegates that maps each queried type id string to its index. The
     * per-instance arrays below store these indices.
     */
    private static Vector                isACache                = new Vector();
    /**
     * Indices into isACache of type ids that remote _is_a answered true for on this delegate. Only
     * the first numTrues entries are valid. The array doubles when it is full.
     */
    private        int[]                 isATrues                = new int[10];
    private        int                   numTrues                = 0;
    /**
     * Same as isATrues, but for type ids answered false, counted by numFalses.
     */
    private        int[]                 isAFalses               = new int[10];
    private        int                   numFalses               = 0;

    /**
     * Optional statistics sink from the ORB. When it is present, each request gets a marshal start
     * time and invoke reports the elapsed time.
     */
    private PMIPlugin                    pmiServer;

    // Cache of request objects to be passed across a RemarshalException.
    private Hashtable                    threadCache             = new Hashtable(1);   

    /**
     * Maximum number of extra attempts for retryable system exceptions, both when creating a
     * request and after a reply. It is reloaded from the ORB while it is 0.
     */
    protected int                        requestRetriesCount     = 0;
    /**
     * Pause in milliseconds, passed to Thread.sleep, before each retry. It is skipped for
     * NO_PERMISSION.
     */
    protected int                        requestRetriesDelay     = 0;

    /**
     * Construct a complete client delegate for an initial reference.
     */
    public ClientDelegate()
    {
        // Leaves orb, ior and registry unset. setOrb and unmarshal must follow before this
        // delegate can send requests.
        servant = null;
    }

    /**
     * Complete client delegate for a remote object.
     */
    public ClientDelegate(ORB orb, IOR ior, int id)
    {
        // Delegates with a null servant. setServant then leaves the reference purely remote.
        this(orb,ior,id, null);
    }

    /**
     * Construct a complete client delegate for a possibly
     * local object reference.
     */
    public ClientDelegate(ORB orb, IOR ior, int id, Object servant)
    {
        // setOrb has to run before setServant, because registry is only assigned inside setOrb and
        // is used here to find the server subcontract for id.
        this();
        this.ior = ior;
        this.locatedIOR = ior;
        this.id = id;

        setOrb(orb);
        setServant(servant, registry.getServerSubcontract(id));
    }

    /**
     * Unexport this delegate from a local servant.
     */
    final public synchronized void unexport()
    {
        // Synchronized with is_local, request and the request counter methods, so a local call
        // cannot start half-way through unexport. It expects a local servant to be set.
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry((long) 4100, this, "unexport:265");

        // The tie is detached at once only if no local call is in flight. Otherwise
        // decrementRequestCounter detaches it when the last call ends, because the servant is then
        // no longer this.servant.
        if (this.servant.requestCount() == 0)
            this.servant.tie()._set_delegate(null);

        // After this, marshal returns null, and request or is_local first try to find a servant
        // again by object key.
        disconnected = true;
        servant = null;

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit((long) 4100, this, "unexport:280");
    }

    /**
     * Marshal this delegate.
     */
    final public synchronized IOR marshal()
    {
        // A null result marks an unexported delegate. setHeadlessIOR and is_equivalent rely on
        // this.
        if (disconnected)
            return null;

        return ior;
    }

    /**
     * Unmarshal this delegate.
     */
    final public void unmarshal(IOR ior)
    {
        // Clears the headless IOR and isDirect so the next locate is evaluated again, and points
        // locatedIOR back at the new reference. needLocateRequest is left as it was.
        headlessIOR = null;
        this.ior =  ior;
        isDirect = false;
        this.locatedIOR = ior;
    }

    /**
     * Return the IOR.
     */
    final public IOR locatedIOR()
    {
        // With WLMClient active, the target held in piCurrent for this delegate takes precedence.
        // locatedIOR is the fallback when no such target is held.
        IOR ior = null;

        if (null != WLMClient)
            ior = piCurrent.getIOR(this);

        if (ior == null)
            ior = locatedIOR;

        return ior;
    }

    /**
     * Set ID
     */
    final public void setId(int id)
    {
        this.id = id;
    }

    /**
     * Set the orb
     */
    final public void setOrb(ORB orb)
    {
        // Takes the callback setting from the ORB itself.
        setOrb( orb, orb.getClientCallback() );
    }

    /**
     * Set the orb
     */
    final public void setOrb(ORB orb, boolean clientCallback)
    {
        // The ORB is assigned first, because completeCDSetup reads plugins and retry settings from
        // it.
        this.orb = orb;
        this.clientCallback = clientCallback;
        completeCDSetup();
        // A locate is scheduled only for a known reference whose target has not already been found
        // equivalent to ior.
        if ( ior != null && !isDirect )
            needLocateRequest = orb.getLocateRequest();

        // The registry is kept from the first ORB, even if setOrb is called again.
        if (registry == null)
            registry = orb.getSubcontractRegistry();
    }

    /**
     * Answer whether will exercise client callbacks for object requests.
     */
    public boolean isClientCallback()
    {
        return clientCallback;
    }


    /**
     * Get the IOR to be used for callbacks.  This is basically a copy of the
     * headless IOR passed when creating the stub, with a different hostname and
     * port replacing the hostname and port from the default IOR provided by
     * the object adapter.
     *
     * @param host  Hostname to use for this IOR.
     * @param port  Port number to use for this IOR.
     */
    public IOR getCallbackIOR( String host, int port )
      {
        // Without a headless IOR there is nothing to build a callback reference from, so null is
        // returned.
        if (this.headlessIOR == null)
            return null;

        // The new IOR keeps the headless IOR's type id and object key and replaces the host and
        // port with the ones given.
        return new com.ibm.rmi.IOR( orb, headlessIOR.getTypeId(), host, port,
                                headlessIOR.getProfile().getObjectKey() );
    }



    /**
     * Set the headless IOR for this stub.  This headless IOR is used to obtain
     * the protocol type, object key, and other non-target relative information.
     *
     * @param ior   Headless IOR to be used for this stub.
     */
    public void setHeadlessIOR( IOR ior )
    {
        // An existing reference is cleared through unmarshal(null). That call also clears
        // headlessIOR, which is why the assignment has to come after it.
        if ( this.marshal() != null )
            this.unmarshal(null);

        this.headlessIOR = ior;
    }


    /**
     * Sets both the IOR and the target relative IOR.
     */
    private void setIOR( IOR ior )
    {
        // Equivalent to unmarshal: ior and locatedIOR both become the given reference and isDirect
        // is reset.
        this.unmarshal(ior);
    }

    /**
     * Check if need to complete client delegate setup.
     */
    private final void completeCDSetup() {
        // Plugins and piCurrent are resolved only on the first call, so switching ORBs later keeps
        // the first ORB's WLMClient and pmiServer.
        if (firstInit) {
            WLMClient  = (WLMPlugin)orb.pluginRegistry().getElement("com.ibm.CORBA.iiop.WLMPlugin");
            piCurrent = orb.getInterceptorManager().getPICurrent();
            if( orb != null ) {
                pmiServer = orb.getPMIServer();
            }
            firstInit = false;
        }
        // A configured count of 0 is read again on every setOrb, while a non-zero count is kept.
        if (requestRetriesCount == 0)
            setRetries();
    }

    private final void setRetries() {
        // Both values are copied from the ORB, which the caller must already have set.
        requestRetriesCount = orb.getRequestRetriesCount();
        requestRetriesDelay = orb.getRequestRetriesDelay();
    }

    /**
     * Invoke an operation.
     */
    final public ClientResponse invoke(ClientRequest request)
        throws RemarshalException
    {
        // exception holds whatever request.invoke threw, and response holds its reply. intercept
        // sees both.
        Throwable       exception = null;
        ClientResponse  response  = null;

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry((long) 4100, this, "invoke:493");

        // Each pass sends the request once. The loop ends by returning a response, by returning
        // null for a one-way call, or by throwing. A forward or retry target leads to reInvoke and
        // another pass.
        while (true)
        {
       // Stays null unless a forward or retry gives a new target. Null means the response is
       // final.
       IOR retryIOR = null;

       try {

            // throwInterceptorException first surfaces an exception raised earlier by send-side
            // interceptors. Either way, the throwable is recorded so that reply interceptors see
            // it.
            try {
                ((ClientRequestImpl)request).throwInterceptorException();
                response = request.invoke();              // ask the  request to invoke 
            } 
            catch (Throwable t) {
                exception = t;
                ORBRas.orbTrcLogger.trace((long) 4104, this, "invoke:509", "Caught Throwable_1", t);

                // ThreadDeath bypasses interception and ends the thread at once.
                if (t instanceof ThreadDeath)
                    throw (ThreadDeath)t;
            }

            // If request.invoke threw, intercept rethrows that exception or an interceptor's
            // replacement. A ForwardRequest is caught below. Any other exception leaves this
            // method, so the code after this point runs only after a normal reply.
            intercept(request, response, exception);

            // One-way calls have no reply to examine, so they return here after the interceptors.
            if (request.isOneWay())
            {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit((long) 4100, this, "invoke:521", "one-way");
                return null;
            }

            // Unmarshal service contexts first, then we can examine the
            // system exception (if any)

            consumeServiceContexts(response);

            // Marks the connection as past its initial requests once a reply arrives that is
            // neither a forward nor an exception, unless the exception completed with
            // COMPLETED_YES, and the reference is not a bootstrap one. After that,
            // getServiceContexts sends only the short list.
            try {
                Connection connection = ((com.ibm.rmi.iiop.IIOPInputStream)response).getConnection();

                if ((connection != null) &&
                        !(connection.isPostInitialRequestContexts()) &&
                        !(response.isLocationForward()) &&
                        (!(response.isSystemException()) ||
                          (response.getSystemException().completed ==
                                                CompletionStatus.COMPLETED_YES)) &&
                        !(ior.isBootstrap()))
                    connection.setPostInitialRequestContexts();

            } catch (Throwable t) {
                // A reply that is not an IIOP input stream makes the cast fail. That failure is
                // only traced, and the connection keeps sending its first contexts.
                ORBRas.orbTrcLogger.trace((long) 4104, this, "invoke:546", "Caught Throwable_2", t);

                if (t instanceof ThreadDeath)
                    throw (ThreadDeath)t;
            }

            //
            // Handle system exceptions and location forwards.
            //

            if (response.isLocationForward()) {

                // A location forward always leads to another pass against the forwarded IOR.
                retryIOR = response.getForwardedIOR();

            } else
                if (response.isSystemException()) {

                    // A system exception in the reply is either retried here or left in the
                    // response for the caller, which turns it into a throw.
                    SystemException e = response.getSystemException();

                    // handle s system exception

                    if (WLMClient != null) {           // did we initialize a WLMClient for this orb 
                        // The plugin is told the current target and the exception, and picks the
                        // next target.
                        IOR ctarget = piCurrent.getIOR(this);
                        retryIOR = WLMClient.handleRemoteException(this, ctarget, e);

                        // No further target means the exception stays final, and the response is
                        // handed back without postInvoke.
                        if (retryIOR == null) {
                            if (ORBRas.isTrcLogging)
                                ORBRas.orbTrcLogger.exit((long) 4100, this, "invoke:567");
                            return response;
                        } else
                            piCurrent.setIOR(this, retryIOR);

                    } else {

                    // check to see if we can perform a retry
                        if (request.getRetryCount() < requestRetriesCount &&
                                exceptionIsRetryable(e)){

                        // We need the target if a delay is needed or
                        // if a LOCATE_REQUEST is needed.

                            if ( ior != null && !isDirect )
                                needLocateRequest = orb.getLocateRequest();

                            // Ask for the current location of ior. When the answer equals ior,
                            // isDirect is set, so later retries go straight to ior without a
                            // locate.
                            if (needLocateRequest) {
                                retryIOR = orb.getClientGIOP().locate(ior, this);
                                isDirect = ior.isEquivalent(retryIOR);
                                needLocateRequest = false;
                            } else {
                                // Without a locate, the retry goes back to ior itself rather than
                                // to a target it was forwarded to earlier.
                                retryIOR = ior;
                            }
            
                        // Delay the retry if a delay is configured, except
                        // when a NO_PERMISSION was received.

                            if (requestRetriesDelay > 0 && (!(e instanceof NO_PERMISSION))) {
                                if (ORBRas.isTrcLogging)
                                    ORBRas.orbTrcLogger.trace((long) 8208, this, "invoke:603",
                                          (new StringBuffer()).append("Sleeping: Delay(").append(requestRetriesDelay).append(")").toString());

                                _CDSleep(requestRetriesDelay);
                            }
                        }
                    }

                } // end-if-systemexception

       } catch (org.omg.PortableInterceptor.ForwardRequest e) {
           // Retry the invocation with the forwarded target.
           if (ORBRas.isTrcLogging)
               ORBRas.orbTrcLogger.trace((long) 8208, this, "invoke:618", e.toString());
           // A ForwardRequest raised by a client interceptor redirects the next pass to its target
           // object's IOR.
           retryIOR = orb.objectToIOR(e.forward);
       }

            // check to see if we need to retry

            if (retryIOR == null) {

            // The invocation is completed successfully
                    if (WLMClient != null){
                      // The plugin is told which target completed the call.
                      IOR ctarget = piCurrent.getIOR(this);
                      WLMClient.postInvoke(this, ctarget);
                    }

                  if (ORBRas.isTrcLogging)
                      ORBRas.orbTrcLogger.exit((long) 4100, this, "invoke:668");
                  return response;

            }

           // check for remarshaling

            if (null == WLMClient) {

              // Without WLMClient, the new target becomes the delegate's located target for later
              // requests too, and the retry is counted here. With WLMClient, piCurrent tracks the
              // target and the retry count is not increased.
              locatedIOR = retryIOR;        // set the target that we will retry with 

              request.incRetryCount();      // increment the retry count
            }

            // A request that was not fully marshalled, or whose first fragment has already gone
            // out, cannot be resent. It is parked for this thread, and createRequest takes over
            // its retry count when the stub starts again.
            if ((!((ClientRequestImpl)request).isMarshalComplete()) ||
                ((((ClientRequestImpl)request).isFragmentable()) && ((ClientRequestImpl)request).isFirstFragSent())){

                    threadCache.put(Thread.currentThread(), request);
                    throw new RemarshalException();
            }

            // Reinvoke the request with the new target.
            request.reInvoke(retryIOR);

    } // while-true
}

    /**
     * Invoke an operation.
     */
    final public InputStream invoke(org.omg.CORBA.Object self, OutputStream output)
        throws ApplicationException, RemarshalException
    {
        // Stub-facing entry point. It maps the final response of invoke(ClientRequest) to a result
        // stream or to an exception.
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry((long) 4100, this, "invoke:703", self == null ? null : self.getClass(), output == null ? null : output.getClass());

        long timestamp;
        // The output stream must be one that createRequest produced, because the request and its
        // reply are read through it.
        ClientRequest request = (ClientRequest) output;
        // May throw RemarshalException, which the stub answers by calling request again.
        ClientResponse response = invoke(request);

        // If PMI is enabled, post the time elapsed since marshalling started.

        if (pmiServer != null) {
            // The time runs from the marshal start time set in createRequest to the return of the
            // reply, and includes any retries.
            timestamp = System.currentTimeMillis();
            pmiServer.postRequestMarshalling(timestamp - request.getMarshalStartTime());
        }

        if (request.isOneWay())
        {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit((long) 4100, this, "invoke:724", "one-way");
            return null;
        }

        // In the case of a system exception, do some processing related
        // to unknown exceptions and particular minor codes

        if (response.isSystemException())
        {
            // Every path in this branch ends in a throw: UnknownException, a RemarshalException or
            // the system exception itself.
            SystemException e = response.getSystemException();

            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace((long) 4104, this, "invoke:736", "Received SystemException ", e);

            // Handle unknown exceptions (UnknownExceptionInfo service context)

            ServiceContext unknownEx =
                response.getServiceContext(9);

            // The reply context with id 9 carries a marshalled Java Throwable. When it is present,
            // that Throwable is wrapped in an UnknownException.
            if (unknownEx != null)
            {
                byte buffer[] = unknownEx.getContextData();

                // The connection is optional. If the cast fails, the stream is built without one.
                Connection cx = null;
                try {
                    cx = ((com.ibm.rmi.iiop.IIOPInputStream)response).getConnection();
                } catch (Throwable t) {
                    ORBRas.orbTrcLogger.trace((long) 4104, this, "invoke:754", "Caught Throwable ", t);
                    if (t instanceof ThreadDeath)
                        throw (ThreadDeath)t;
                }

                // Reads the context data with the reply's GIOP version. consumeEndian takes the
                // leading byte-order flag before the value.
                CDRInputStream cis = ORB.createCDRInputStream(orb, buffer, buffer.length, cx);
                ((com.ibm.rmi.iiop.CDRInputStream)cis).setGIOPVersion(response.getGIOPMajor(), response.getGIOPMinor());
                               
                cis.consumeEndian();

                Throwable cause = null;

                try {

                    // A null value is allowed and leads to an UnknownException with no cause.
                    cause = (Throwable)cis.read_value();

                    if (cause != null)
                        ORBRas.orbTrcLogger.trace((long) 4104, this, "invoke:776", "Throwable from UnknownExceptionInfo ", cause);

                    // Relay the SystemException message on the marshalled cause.

                    String text = e.getMessage();

                    // The system exception's text is copied onto the decoded cause, so the stub
                    // sees the remote message.
                    if ((text != null) && (text.length() > 0))
                        setDetailMessage(cause, text);

                } catch (ThreadDeath death) {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace((long) 4104, this, "invoke:790", "Caught ThreadDeath", death);

                    throw death;
                } catch (Throwable t2) {
                    // If the cause cannot be decoded, the system exception itself is thrown
                    // instead.
                    ORBRas.orbTrcLogger.trace((long) 4104, this, "invoke:797", "Caught Throwable ", t2);

                    // Attempt to provide the original SystemException

                    throw e;
                }

                throw new UnknownException(cause);
            }

            // Handle a code set negotiation failure with an older peer;
            // remarshal at most once.

            if (e instanceof MARSHAL)
            {
                // Only MARSHAL with minor code 0 qualifies. suidRetry limits the remarshal to one
                // attempt.
                if (e.minor == 0) 
                {
                    if (suidRetry < 2) 
                    {
                        PartnerVersion pv = null;

                        // The reply's connection is expected to report the partner's version. If
                        // the cast fails, further attempts stop by setting suidRetry to 2.
                        try { 
                            pv = (PartnerVersion) ((com.ibm.rmi.iiop.IIOPInputStream)response).getConnection();  
                        } catch (Exception ex) {
                            ORBRas.orbTrcLogger.exception((long) 4104, this, "invoke:822", ex);
                            suidRetry = 2;
                        }

                        if (pv != null) 
                        {
                            // For example, partner 11.1 on the first MARSHAL raises suidRetry to 1
                            // and causes a remarshal. A second MARSHAL then finds suidRetry 1,
                            // sets it to 2 and throws the exception.
                            if ((suidRetry==0) && (pv.getPartnerMajor() == 11) && (pv.getPartnerMinor() < 2)) 
                            {
                                // Try one more time to remarshal.
                                suidRetry++;
                                throw new RemarshalException();
                            } 
                            else
                                suidRetry = 2;
                        }
                    }
                }
            }

            // Pass other system exceptions

            throw e;
        }

        // Create an application exception if the response is a user exception

        if (response.isUserException())
        {
            // The exception id and the reply stream are passed so that the stub can unmarshal the
            // matching user exception.
            throw new ApplicationException(response.peekUserExceptionId(), (InputStream)response);
        }

        // Notify the caller of a location forward

        if (response.isLocationForward())
            throw new RemarshalException();

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit((long) 4100, this, "invoke:850");
        // On a normal reply, the response itself is the stream the stub reads results from.
        return (InputStream)response;
    }

    /**
     * Set the detail message in the specified throwable to the given string.  This 
     * is accomplished by stuffing it in java.lang.Throwable.detailMessage 
     * reflectively using a privileged block.
     */
    private void setDetailMessage(final Throwable throwable, final String message) {
        // Runs privileged because changing a private field's accessibility needs permission under
        // a security manager. The earlier accessibility flag is restored, and any failure is only
        // traced, leaving the message unchanged.
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
		try {
		    Field field = Throwable.class.getDeclaredField("detailMessage");

		    boolean gate = field.isAccessible();
		    field.setAccessible(true);
		    field.set(throwable, message);
		    field.setAccessible(gate);

		} catch (Exception ex) {
		    ORBRas.orbTrcLogger.trace((long) 4104, this, "setDetailMessage:875", "Caught Exception ", ex);
		}

                return null;
            }
        });
    }

    /**
     * Pass the reply of a request through the client side interceptors.
     * A SystemException goes to receive_exception, a ForwardRequest or
     * a location forward to receive_other, and a normal reply to
     * receive_reply.  An exception thrown by an interceptor replaces
     * the current one and is rethrown.
     */
    private void intercept(ClientRequest request,
                           ClientResponse response,
                           Throwable      exception)
        throws ForwardRequest
    {
        // fromServerInt holds what intercept will throw. It starts as the exception from
        // request.invoke and is replaced by anything an interceptor throws.
        InterceptorManager im = orb.getInterceptorManager();

        Throwable fromServerInt = exception;

        // Without client interceptors, only the rethrow at the end applies.
        if (im.haveClientInterceptors())
        {
            ClientRequestInfoImpl info = ((ClientRequestImpl)request).getClientRequestInfo();
            info.setReply(response);

            // Each pass calls one receive point and breaks. If an interceptor throws, the loop
            // runs again and passes the new exception through receive_exception, or through
            // receive_other for a ForwardRequest.
            while (true)
            {
                // A system or user exception carried in the reply is only reported to
                // interceptors. It does not set fromServerInt, so intercept does not throw it. For
                // a user exception, an empty anonymous UserException selects the exception branch.
                if (exception == null && response != null)
                {
                    if (response.isSystemException())
                        exception = response.getSystemException();
                    else if (response.isUserException())
                        exception = new UserException() {};
                }
	
                try {
                    if (exception == null)
                    {
                        // A reply location forward goes to receive_other with a null forward
                        // object.
                        if ( response != null && response.isLocationForward() )
                        {
                            info.setLocationForward(null);
                            im.iterateReceiveOther(info);
                            break;
                        }
      		
                        im.iterateReceiveReply(info);
                        break;
                    }
	
                    // A ForwardRequest, whether from send-time or from an interceptor, goes to
                    // receive_other with its forward target.
                    if (exception instanceof ForwardRequest)
                    {
                        info.setLocationForward(((ForwardRequest)exception).forward);
                        im.iterateReceiveOther(info);
                        break;
                    }
	
                    info.setException(exception);
                    im.iterateReceiveException(info);
                    break;
                } catch (Throwable t) {

                    // Propagate the completion status of the current
                    // exception to a system exception thrown by an interceptor.
                    if (exception != null && t instanceof SystemException) {
                        if (exception instanceof SystemException) {
                            ((SystemException) t).completed =
                                ((SystemException) exception).completed;
                        } else if (exception instanceof UserException) {
                            ((SystemException) t).completed =
                                CompletionStatus.COMPLETED_YES;
                        }
                    }

                    // The replaced exception drives the next pass, so the new throwable reaches
                    // the interceptors as well.
                    exception = t; // to allow exception completion checks

                    fromServerInt = t;
                }
            } // end-while
        } // end-if-client interceptor

        // Runtime exceptions and ForwardRequest are thrown as they are. Any other throwable, such
        // as a checked exception from request.invoke, becomes UNKNOWN with minor 0 and
        // COMPLETED_MAYBE.
        if (fromServerInt != null)
        {
            // Make the result always a RuntimeException
            // except ForwardRequests        
            if (fromServerInt instanceof RuntimeException)
                throw (RuntimeException)fromServerInt;
            else if ( fromServerInt instanceof ForwardRequest )
                throw (ForwardRequest)fromServerInt;
            else {
                ORBRas.orbTrcLogger.trace((long) 4104, this, "intercept:957", fromServerInt.toString(), fromServerInt);
                     throw new UNKNOWN(0, CompletionStatus.COMPLETED_MAYBE);
            } // end else
        } // end-if-fromServerInt

    } // intercept



    /**
     * Get the list of service contexts that we should
     * send for the first request.
     **/
    final public synchronized ServiceContext[] getServiceContexts(Connection connection, IOR ior)
    {
        // Synchronized because contexts, firstContexts, ctxConnection, codeSets and isDirect are
        // shared by every thread using this delegate.
        if (contexts == null)
        {
            //
            //  Construct service contexts for every request
            //
            contexts = new ServiceContext[1];
            // The steady-state list holds only the ORB's partner context. ctxConnection is cleared
            // so the first-request contexts get built below.
            contexts[0] = orb.getPartnerServiceCtx();
            ctxConnection = null;
        }

        // Code sets and the code base are rebuilt whenever the request uses a different connection
        // from the last one built for.
        if (ctxConnection != connection)
        {
            //
            //  Construct service contexts for the first request
            //
            com.ibm.rmi.CodeSetComponentInfo cci = (com.ibm.rmi.CodeSetComponentInfo) ior.getCodeSetComponentInfo();

            // Negotiation runs even when the target IOR has no code set component. The result
            // still gets applied to the connection below.
            codeSets = (com.ibm.rmi.CodeSetComponentInfo.CodeSetContext) orb.getCodeSetComponentInfo().negotiate(cci);

            // Room for the code sets context only when the target IOR advertises code sets, so
            // there are three entries with code sets and two without.
            if (cci != null)
                firstContexts = new ServiceContext[3];
            else
                firstContexts = new ServiceContext[2];

            firstContexts[0] = contexts[0];

            // Each context body is a CDR encapsulation: a byte-order flag followed by the data.
            CDROutputStream output = orb.newOutputStream();
            output.putEndian();
            /* call orb.getServantIOR to insulate anything setup at the ORB level from this
             * ClientDelegate's potentially weakened IOR
             */
            IOR servantIOR = orb.getServantIOR( (GIOPConnection)connection );
            isDirect = false;  // Must recompute isDirect
            servantIOR.write(output);
            firstContexts[1] = ORB.createServiceContext(6, output.toByteArray());   // code base
            // The stream's buffer goes back to the ORB's cache only after toByteArray has copied
            // the data out.
            output.releaseBuffer();                // return buffer to cache

            //
            //  Send the negotiated code sets if the target IOR
            //  carries code set information.
            //
            if (cci != null)
            {
                CDROutputStream codeSetOutput = orb.newOutputStream();
                codeSetOutput.putEndian();
                codeSets.write(codeSetOutput);
                firstContexts[2] = ORB.createServiceContext(1, codeSetOutput.toByteArray());   // code sets
                codeSetOutput.releaseBuffer();            // return buffer to cache
            }

            ctxConnection = connection;
        }

        // Until invoke marks the connection after a completed reply, every request carries the
        // first contexts, and the negotiated code sets are applied to the connection again each
        // time.
        if (!connection.isPostInitialRequestContexts())
        {
            //
            //  Set the code sets in the connection.
            //
            if (codeSets != null)
                connection.setCodeSets(((com.ibm.rmi.CodeSetComponentInfo.CodeSetContext) codeSets).char_data,
                                       ((com.ibm.rmi.CodeSetComponentInfo.CodeSetContext) codeSets).wchar_data);

            return firstContexts;
        }

        return contexts;
    }


    /**
     * Consume service contexts found in the response returned from an invocation.
     */
    final public void consumeServiceContexts(ClientResponse response)
    {
        // Only the partner version and code base contexts are acted on. Any other id is skipped.
        ServiceContext[] scl = response.getServiceContextList();
        for (int i = 0; i < scl.length; i++)
        {
            switch (scl[i].getId())
            {
                // Body layout: an unsigned short with the extended version, then an unsigned long
                // with the major version in the high 16 bits and the minor version in the low 16
                // bits. For example, 0x00030004 gives major 3 and minor 4.
                case 1229081874 :   // partner version
                    byte data[] = scl[i].getContextData();
                    CDRInputStream input = orb.newInputStream(data, data.length);
                    input.consumeEndian();
                    short     major;
                    short     minor;

                    // Determine the code set extended version (also
                    // known as the RMI-IIOP versionNumber), and set
                    // that on the connection.

                    short partnerExtended = input.read_ushort();
                    long   partnerVersion = input.read_ulong();
                    major		  = (short)((partnerVersion & 0xFFFF0000) >>> 16);
                    minor		  = (short)(partnerVersion & 0x0000FFFF);

                    try {
                        PartnerVersion pv = (PartnerVersion) ((com.ibm.rmi.iiop.IIOPInputStream)response).getConnection();

                        // A partner that reports 0 is recorded as version 11.0 on the connection.
                        // This is the version the MARSHAL check in invoke compares against.
                        if (partnerVersion == 0) 
                            pv.setPartnerVersion((short) 11, (short)0);
                        else
                            pv.setPartnerVersion(major, minor);

                        pv.setPartnerExtended(partnerExtended);
                    } catch (Throwable t) {
                        // If the connection does not implement PartnerVersion, the version is
                        // ignored and only traced.
                        ORBRas.orbTrcLogger.trace((long) 4104, this, "consumeServiceContexts:1127", "Caught Throwable ", t);
                         if (t instanceof ThreadDeath)
                            throw (ThreadDeath)t;
                    }
                    break;

                case 6 :   // code base
                    // The code base IOR is decoded from its encapsulation and stored on the
                    // reply's connection. Decoding resets isDirect, as happens when a code base is
                    // written.
                    byte cbdata[] = scl[i].getContextData();
                    CDRInputStream cbinput = orb.newInputStream(cbdata, cbdata.length);
                    cbinput.consumeEndian();
                    IOR codeBase = ORB.createIOR(orb);
                    isDirect = false;
                    codeBase.read(cbinput);

                    try {
                        ((CDRConnection)((com.ibm.rmi.iiop.IIOPInputStream)response).getConnection()).setCodeBaseRef(codeBase);
                    } catch (Throwable t2) {
                        ORBRas.orbTrcLogger.trace((long) 4104, this, "consumeServiceContexts:1090", "Caught Throwable ", t2);
                        if (t2 instanceof ThreadDeath)
                            throw (ThreadDeath)t2;
                    }
                    break;
            } // end-switch
        } // end-for
    } // consumeServiceContexts


/**
 * Obtain a request for this object.
 */
final public ClientRequest createRequest(org.omg.CORBA.Object self, String theOp,
                                         boolean responseExpected)
    
{
    // Without a request format argument.
    return createRequest(self, theOp, responseExpected, null);
}



/**
 * Obtain a request for this object.
 */
final public ClientRequest createRequest(org.omg.CORBA.Object self, String theOp,
                                         boolean responseExpected, org.omg.CORBA.Request streamFormatVersion2)
    
{
    if (ORBRas.isTrcLogging)
        ORBRas.orbTrcLogger.entry((long) 4104, this, "createRequest:1202", self == null ? null : self.getClass(), theOp);

    // A local copy is taken because WLMClient may be set to null under the lock. The check is
    // repeated inside the lock so initialize runs only once, and a false result turns the plugin
    // off for this delegate.
    WLMPlugin wlmLock = WLMClient;
    if (wlmLock != null && !isWLMInitializeComplete) { // synchronize
        synchronized(wlmLock) {
            if (WLMClient != null && !isWLMInitializeComplete) {
                if (!WLMClient.initialize(this, ior))
                    WLMClient = null;
                isWLMInitializeComplete = true;
            }
        }
    }
	

    // On a remarshal exception, retrieve the retry count of the previous 
    // request so that we know whether or not to retry again.
    int retryCount = 0;

    // Removing the entry keeps a parked request from being picked up twice. For example, a request
    // parked with retry count 2 makes the new request start at 2, so the retry limit holds across
    // remarshals.
    ClientRequest oldReq = (ClientRequest) threadCache.remove(Thread.currentThread());
    
    if (oldReq != null)
    {
        retryCount = oldReq.getRetryCount();
    }
	
    ClientRequest request;
    // With WLMClient the plugin chooses the target. Otherwise the locate and retry logic of
    // _createRequest is used.
    if (null != WLMClient) 
        request = _createRequest_WLM(self, theOp, responseExpected, streamFormatVersion2);
    else
        request = _createRequest(self, theOp, responseExpected, streamFormatVersion2);

    // Set the retry count on the new request
    request.setRetryCount(retryCount);

    // If PMI is enabled, log the time before the marshalling begins.
    if (pmiServer != null)
        request.setMarshalStartTime(System.currentTimeMillis());

    if (ORBRas.isTrcLogging)
        ORBRas.orbTrcLogger.exit((long) 4104, this, "createRequest:1278"); 
    return request;
}

    /**
     * Nothing to release.
     */
    final public void releaseReply(ClientResponse output, String operation,
                                   Exception exception)
        throws WrongTransaction, SystemException
    {
    }

    /**
     * Nothing to release.
     */
    final public void releaseReply(org.omg.CORBA.Object self, InputStream input)
    {
    }

    /**
     * Check for object equivalence.
     */
    final public boolean is_equivalent(org.omg.CORBA.Object self,
                                       org.omg.CORBA.Object that)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry((long) 4100, this, "is_equivalent:1334", self == null ? null : self.getClass(), that == null ? null : that.getClass());

        // A null reference is never equivalent.
        if (that == null)
        {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit((long) 4100, this, "is_equivalent:1342", "false");
            return false;
        }

        // The other reference must be an ObjectImpl whose delegate is a ClientSubcontract.
        ClientSubcontract delegate = (ClientSubcontract)((ObjectImpl)that)._get_delegate();

        if (delegate == this)
        {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit((long) 4100, this, "is_equivalent:1352", "true");
            return true;
        } 

        // Only another ClientDelegate is compared by IOR.
        if (!(delegate instanceof ClientDelegate))
        {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit((long) 4100, this, "is_equivalent:1359", "false");
            return false;
        }

        // Compares this delegate's ior with the other delegate's marshalled IOR, which is null if
        // the other delegate was unexported.
        boolean equivalent = ior.isEquivalent(delegate.marshal());

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit((long) 4100, this, "is_equivalent:1367", String.valueOf(equivalent));
        return equivalent;
    }

    /**
     * Get a hash code for this object.
     */
    final public int hash(org.omg.CORBA.Object self, int max)
    {
        // Uses the delegate's identity hash. Any value greater than max is reported as 0.
        int hash = hashCode();
        if (hash > max)
            return 0;

        return hash;
    }

    /**
     * The returned reference is the given one.
     */
    final public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self)
    {
        // References need no copying here.
        return self;
    }

    /**
     * The reference is ignored by this Delegate.
     */
    final public void release(org.omg.CORBA.Object self)
    {
    }

    /**
     * Create a DII request.
     */
    final public org.omg.CORBA.Request create_request(org.omg.CORBA.Object self, Context ctx, String operation,
                                                      NVList argList, NamedValue result)
    {
        // DII request without exception or context lists.
        return new RequestImpl(orb, self, ctx, operation, argList, result, null, null);
    }

    /**
     * Create a DII request for an operation without arguments.
     */
    final public synchronized org.omg.CORBA.Request request(org.omg.CORBA.Object self, String operation)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry((long) 4100, this, "request:1448", self == null ? null : self.getClass(), operation);

        // A disconnected reference first tries to find a servant again by object key. Only if that
        // fails is OBJECT_NOT_EXIST thrown.
        if (disconnected)
            lookupServant(ior);

        if (disconnected)
            throw new OBJECT_NOT_EXIST("SERVANT_DISCONNECTED (1)", 1229126687, CompletionStatus.COMPLETED_NO);

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit((long) 4100, this, "request:1464");
        return new RequestImpl(orb, self, null, operation, null, null, null, null);
    }

    /**
     * Return the orb.
     */
    final public org.omg.CORBA.ORB orb(org.omg.CORBA.Object self)
    {
        return orb;
    }

    /**
     * Create a DII request with exception and context lists.
     */
    final public org.omg.CORBA.Request create_request(org.omg.CORBA.Object self, Context ctx, String operation,
                                                      NVList argList, NamedValue result,
                                                      ExceptionList exceptions, ContextList contexts)
    {
        return new RequestImpl(orb, self, ctx, operation, argList, result, exceptions, contexts);
    }

    /**
     * Get an interface definition.  Call _interface if the
     * servant is remote.  Otherwise use the get_interface_def
     * object interface.
     */
    final public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry((long) 4104, this, "get_interface_def:1524", self == null ? null : self.getClass());

        // Local references call the operation on the servant's tie, and remote ones send an
        // _interface request.
        if (is_local(self))
        {
            // A null result means no local servant is usable any more. Calling again checks
            // is_local afresh, which then takes the remote branch.
            ServantObject so = servant_preinvoke(self, "_interface", Object.class);

            if (so == null) 
            {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit((long) 4104, this, "get_interface_def:1536");
                return get_interface_def(self);
            }

            try
            {
                org.omg.CORBA.Object ret;
                // Special method index 1 is the GetInterface operation. servant_postinvoke in the
                // finally block balances the preinvoke even if it throws.
                SpecialMethod method = SpecialMethod.getSpecialMethod(1);
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit((long) 4104, this, "get_interface_def:1546");
                ret = ((GetInterface)method).execute(servant.tie());
                return ret;
            }
            finally
            {
                servant_postinvoke(self, so);
            }
        }
        else
        {
            ClientRequest req = null;
            ClientResponse resp = null;

            try
            {
                // The false flag here matches request(..., true), so a reply is expected and read
                // below.
                req = createRequest(self, "_interface", false);
                resp = invoke(req);
            }
            catch (RemarshalException ex) 
            {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace((long) 8208, this, "get_interface_def:1578", ex.toString());
                // A RemarshalException from invoke restarts the whole call.
                return get_interface_def(self);
            }

            if (resp.isSystemException())
                throw resp.getSystemException();

            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit((long) 4104, this, "get_interface_def:1570");
            // The interface definition is read as an object reference from the reply.
            return resp.read_Object();
        } // end-else-not-local
    } // get_interface_def

    /**
     * Check a type id.
     */
    final public boolean is_a(org.omg.CORBA.Object self, String destinationType)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry((long) 4100, this, "is_a:1598", destinationType, self == null ? null : self.getClass());

        // The check runs in order from cheapest to dearest: the IOR's type id, then the stub's own
        // ids, then the local servant or a remote _is_a call.
        String[] candidateTypes = ((ObjectImpl)self)._ids();

        if (destinationType.equals(ior.getTypeId()))
        {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit((long) 4100, this, "is_a:1612", "true");
            return true;
        }

        for (int i = 0; i < candidateTypes.length; i++)
        {
            if (destinationType.equals(candidateTypes[i]))
            {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit((long) 4100, this, "is_a:1620", "true");
                return true;
            }
        }

        // For a local reference, the servant's tie answers through special method 0. A null
        // preinvoke result restarts the check on the remote branch.
        if (is_local(self))
        {
            ServantObject so = servant_preinvoke(self, "_is_a", Object.class);

            if (so == null) 
            {
                boolean ret = is_a(self, destinationType);
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit((long) 4100, this, "is_a:1633", String.valueOf(ret));
                return ret;
            }

            boolean result;

            try
            {
                result = ((IsA)SpecialMethod.getSpecialMethod(0)).execute(servant.tie(), destinationType);
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit((long) 4100, this, "is_a:1642", String.valueOf(result));
            }
            finally
            {
                servant_postinvoke(self, so);
            }

            return result;
        }
        else
        {
            // Only remote answers are cached. An index of -1 means no delegate has asked about
            // this type id yet.
            int cacheIndex = isACache.indexOf(destinationType); 
            if (cacheIndex > -1)
            {
                // A cached answer for this delegate avoids a remote call. Answers learned by other
                // delegates are not shared.
                for (int i = 0; i < numTrues; i++)
                    if (cacheIndex == isATrues[i])
                    {
                        if (ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.exit((long) 4100, this, "is_a:1664", "true");
                        return true;
                    }

                for (int i = 0; i < numFalses; i++)
                    if (cacheIndex == isAFalses[i])
                    {
                        if (ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.exit((long) 4100, this, "is_a:1674", "false");
                        return false;
                    }
            }

            // The type id is the only argument of _is_a.
            ClientRequest   req = createRequest(self, "_is_a", false);
            ClientResponse resp = null;
            req.write_string(destinationType);

            try
            {
                resp = invoke(req);
            }
            catch (RemarshalException ex)
            {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace((long) 8208, this, "is_a:1706", ex.toString());
                boolean ret = is_a(self, destinationType);
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit((long) 4100, this, "is_a:1712", String.valueOf(ret));
                return ret;
            }

            // System exceptions in the reply are thrown as they are and are not cached.
            if (resp.isSystemException())
                throw resp.getSystemException();

            boolean result = resp.read_boolean();
            // Passes the index found earlier, and -1 asks for the type id to be added to the
            // shared list.
            addDestStringToCache(destinationType, result, cacheIndex);
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.exit((long) 4100, this, "is_a:1698", String.valueOf(result));
            return result;
        } // end-else-not-local
    } // is_a


    /** Add a search string to the isA cache.  A cacheIndex of -1
     * means that this string has not yet been added to the cache.
     */
    private void addDestStringToCache(String destinationType, boolean result, int cacheIndex) 
    {
        // The indexOf check is repeated under the vector's lock, so two delegates adding the same
        // type id get one shared index.
        if (cacheIndex == -1)
        {
            synchronized (isACache) {
                cacheIndex = isACache.indexOf(destinationType);
                if (cacheIndex == -1) {
                    isACache.addElement(destinationType);
                    cacheIndex = isACache.size() - 1;
                }
            }
        }

        // The result arrays double when they are full, for example from 10 to 20 entries. The same
        // index can appear again if another thread records the same answer.
        if (result)
        {
            if (numTrues == isATrues.length){
                int[] temp = new int[numTrues * 2];
                System.arraycopy(isATrues, 0, temp, 0, isATrues.length);
                isATrues = temp;
            }
            isATrues[numTrues++] = cacheIndex;
        }
        else
        {
            if (numFalses == isAFalses.length){
                int[] temp = new int[numFalses * 2];
                System.arraycopy(isAFalses, 0, temp, 0, isAFalses.length);
                isAFalses = temp;
            }
            isAFalses[numFalses++] = cacheIndex;
        }
    } // addDestStringToCache

    /**
     * Test for non-existence of the object.
     */
    final public boolean non_existent(org.omg.CORBA.Object self)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry((long) 4100, this, "non_existent:1767", self == null ? null : self.getClass());

        // Local references call special method 2 on the tie. A null preinvoke result restarts the
        // check on the remote branch.
        if (is_local(self)) 
        {
            ServantObject so = servant_preinvoke(self, "_non_existent", Object.class);

            if (so == null) 
            {
                boolean ret = non_existent(self);
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit((long) 4100, this, "non_existent:1779", String.valueOf(ret));
                return ret;
            }

            boolean result;

            try
            {
                result = ((NonExistent)SpecialMethod.getSpecialMethod(2)).execute(servant.tie());
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit((long) 4100, this, "non_existent:1788", String.valueOf(result));
            }
            finally
            {
                servant_postinvoke(self, so);
            }

            return result;
        }
        else
        {
            try 
            {
                // Sent with a reply expected, as with get_interface_def.
                ClientResponse ret = invoke(createRequest(self, "_non_existent", false));

                if (ret.isSystemException()) 
                {
                    SystemException ex = ret.getSystemException();

                    // OBJECT_NOT_EXIST, whether found in the reply or thrown during the call,
                    // counts as non-existence. Any other system exception is passed on.
                    if (ex instanceof OBJECT_NOT_EXIST)
                    {
                        if (ORBRas.isTrcLogging)
                            ORBRas.orbTrcLogger.exit((long) 4100, this, "non_existent:1810", "true");
                        return true;
                    }

                    ORBRas.orbTrcLogger.exception((long) 4104, this, "non_existent:1819", ex);
                    throw ex;
                }

                boolean result = ret.read_boolean();
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit((long) 4100, this, "non_existent:1828", String.valueOf(result));
                return result;
            }
            catch (RemarshalException ex) 
            {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace((long) 8208, this, "non_existent:1835", ex.toString());
                // A RemarshalException restarts the check from the beginning.
                boolean found = non_existent(self);  
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.exit((long) 4100, this, "non_existent:1841", String.valueOf(found));
                return found;
            }
            catch (SystemException ex)
            {
                if (ex instanceof OBJECT_NOT_EXIST)
                {
                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.exit((long) 4100, this, "non_existent:1850", "true");
                    return true;
                }

                ORBRas.orbTrcLogger.exception((long) 4104, this, "non_existent:1859", ex);
                throw ex;
            }
        } // end-else-not-local
    } // non_existent

    /**
     * Obtain an output stream for invoking the request.
     */
    final public synchronized OutputStream request(org.omg.CORBA.Object self, String operation, boolean responseExpected)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry((long) 4100, this, "request:1897", operation, self == null ? null : self.getClass());

        // Same disconnected handling as the DII request method.
        if (disconnected)
            lookupServant(ior);

        if (disconnected)
            throw new OBJECT_NOT_EXIST("SERVANT_DISCONNECTED (2)", 1229126688,
                                       CompletionStatus.COMPLETED_NO);

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry((long) 4100, this, "request:1913"); 
        // createRequest's flag has the opposite sense to responseExpected, so it receives true for
        // one-way calls.
        return (OutputStream) createRequest(self, operation, !responseExpected);
    }

    /**
     * Return whether this is a local stub.
     */
    final public synchronized boolean is_local(org.omg.CORBA.Object self)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry((long) 4100, this, "is_local:1935", self == null ? null : self.getClass());

        // Synchronized with unexport. A reference that is disconnected but whose object key is
        // registered again becomes local once more.
        if (disconnected)
            lookupServant(ior); // see if the correct servant can be located

        boolean result = servant != null && !disconnected;

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit((long) 4100, this, "is_local:1946", String.valueOf(result)); 
        return result;
    }

    /**
     * Reroutable preinvoke.
     */
    final public synchronized int incrementRequestCounter()
    {
        // A result of -1 tells servant_preinvoke that no local servant is available, so it returns
        // null and the caller goes remote.
        if (disconnected || servant == null)
            return -1;
        return servant.incrementRequestCounter();
    }

    /**
     * Postinvoke
     */
    final public synchronized void decrementRequestCounter(ServantObjectImpl servant)
    {
        // When the last in-flight call on a servant ends and that servant has been unexported or
        // replaced, its tie is detached. This finishes what unexport put off while calls were
        // active.
        if (servant.decrementRequestCounter() == 0)
            if (servantDisconnected(servant))
                if (servant.tie() != null)
                    servant.tie()._set_delegate(null);
    }

    private boolean servantDisconnected(ServantObjectImpl servant)
    {
        // Returns false only when the given servant is the current one and the delegate is
        // connected. A replaced servant, or an unexported delegate, counts as disconnected.
        if (servant == this.servant && (servant != this.servant || !disconnected))
            return false;
        return true;
    }

    /**
     * Re-lookup the servant if necessary.
     */
    private void lookupServant(IOR ior) 
    {
        // The object key of the IOR's profile is looked up in the registry. If it is found,
        // setServant installs the registered servant and clears disconnected, but only when that
        // servant is non-null.
        byte[] objectKey = ((com.ibm.rmi.Profile)ior.getProfile()).getObjectKey();
        ServerSubcontract serverDelegate = registry.getServerSubcontract(objectKey);
        if (serverDelegate != null)
            setServant(serverDelegate.getServant(objectKey), serverDelegate);
    }

    /**
     * Callback preinvoke.
     */
    final public ServantObject servant_preinvoke(org.omg.CORBA.Object self, String call, Class expectedType)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry((long) 4100, this, "servant_preinvoke:2041", call, expectedType);

        // A negative count means there is no local servant. Returning null tells the caller to use
        // the remote path.
        int count = incrementRequestCounter();
        if (count < 0)
            return null;

        ServantObjectImpl resultSO = new ServantObjectImpl(orb, servant);
        // Checks the real servant object, not its tie, against the type the stub expects.
        boolean badType = !expectedType.isAssignableFrom(servant.servant.getClass());

        // An interface type gets a dynamic proxy when the servant does not implement it, or when a
        // security manager is present. The proxy's calls go through resultSO as the invocation
        // handler.
        if (expectedType.isInterface() && (badType || System.getSecurityManager() != null))
        {
            Object proxy = null;
            // Only a proxy for a matching servant may be reused, because a mismatch proxy is
            // created fresh each time.
            if (!badType)
                proxy = protectionProxy;
            if (proxy == null)
            {
                try
                {
                    proxy = Proxy.newProxyInstance(expectedType.getClassLoader(), new Class[] {expectedType}, resultSO);
                    if (!badType)
                        protectionProxy = proxy;
                }
                catch (Exception ex)
                {
                    // If the proxy cannot be created, the raw servant is used when its type fits.
                    // When the type does not fit, the BAD_PARAM below follows.
                    ORBRas.orbTrcLogger.exception((long) 4104, this, "servant_preinvoke:2078", ex);
                    // Just pass back the servant - bad luck with the class loaders.
                }
            }
            if (proxy != null)
            {
                // A proxy resolves a type mismatch, recorded in typeMismatch, so BAD_PARAM is not
                // thrown.
                resultSO.servant = proxy;
                resultSO.byProxy = true;
                if (badType)
                {
                    resultSO.typeMismatch = true;
                    badType = false;
                }
            }
        }

        if (badType)
            throw new BAD_PARAM("Servant is not of the expected type.",
                    1229124126,
                    CompletionStatus.COMPLETED_NO);

        InterceptorManager im = orb.getInterceptorManager();
        // A LocalRequest is built only when local client or server interceptors are registered. It
        // carries the located target and the operation name.
        boolean areInterceptors = im.haveLocalClientInterceptors() || im.haveLocalServerInterceptors();
        LocalRequest localRequest = null;

        if (areInterceptors) 
        {
            localRequest = new LocalRequest(orb, locatedIOR, call, this, self);
            resultSO.localRequest = localRequest;
        }

        // Order: the first interceptor stage, then the server subcontract's preinvoke, then the
        // second interceptor stage. preinvoked is set only after doPreinvoke succeeds, so
        // postinvoke calls doPostinvoke only when needed.
        try
        {
            if (areInterceptors)
                localRequest.runRequestInterceptors1();

            if (serverDelegate != null) 
            {
                resultSO.cookie = serverDelegate.doPreinvoke(servant.tie(), call);
                resultSO.preinvoked = true;
            }

            if (areInterceptors)
                localRequest.runRequestInterceptors2();
        }
        catch (Throwable t)
        {
            // On failure the exception is recorded for the response interceptors and
            // servant_postinvoke undoes the counter. A ForwardRequest then returns null so the
            // caller goes remote, runtime exceptions are thrown again, and anything else becomes
            // UNKNOWN with COMPLETED_NO.
            if (t instanceof ThreadDeath)
                throw (ThreadDeath)t;
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace((long) 8208, this, "servant_preinvoke:2149", t.toString());
            if (localRequest != null)
                localRequest.setException(t);
            servant_postinvoke(self, resultSO);
            if (t instanceof ForwardRequest )
                return null;
            if (t instanceof RuntimeException)
                throw (RuntimeException)t;
            throw new UNKNOWN(0, CompletionStatus.COMPLETED_NO);
        }

        // Marks proxy invocation on the ORB for this call. servant_postinvoke clears it again.
        if (resultSO.byProxy)
            orb.setProxyInvoke(resultSO);

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry((long) 4100, this, "servant_preinvoke:2172", resultSO);
        return resultSO;
    }

    final public void servant_postinvoke(org.omg.CORBA.Object self, ServantObject servantobject)
    {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry((long) 4100, this, "servant_postinvoke:2203", self == null ? null : self.getClass());

        // Must be the ServantObjectImpl returned by servant_preinvoke for the same call.
        ServantObjectImpl so = (ServantObjectImpl)servantobject;

        if (so.byProxy)
            orb.clearProxyInvoke();
        // Lowers the count on the servant captured at preinvoke, so the tie detach check applies
        // to that servant even if this.servant has changed since.
        decrementRequestCounter(so.baseServantObject);
        if (so.preinvoked)
            serverDelegate.doPostinvoke(so.cookie);
        if (so.localRequest != null)
        {
            LocalRequest localRequest = so.localRequest;
            try
            {
                // If a response interceptor raises ForwardRequest, locatedIOR is moved to the
                // forward target and a servant registered for its object key is looked up. Later
                // calls use this new target.
                localRequest.runResponseInterceptors();
            }
            catch (ForwardRequest e)
            {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace((long) 8208, this, "servant_postinvoke:2232", e.toString());
                locatedIOR = orb.objectToIOR(e.forward);
                lookupServant(locatedIOR);
            }
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit((long) 4100, this, "servant_postinvoke:2243");
    }

    /**
     * Return the codebase of the IOR, if any.
     */
    final public String get_codebase(org.omg.CORBA.Object self)
    {
        String ret = null;
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry((long) 4100, this, "get_codebase:2261", self == null ? null : self.getClass());
        // A delegate without an IOR has no codebase and returns null.
        if (ior != null)
            ret = ior.getCodebase();
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit((long) 4100, this, "get_codebase:2271", ret); 
        return ret;
    }

    /**
     * Stringify this delegate.
     */
    final public String toString()
    {
        // The stringified IOR, or null before any IOR is set.
        if (ior != null){
            return ior.stringify();
        }
        return null;
    }

    /**
     * Set local servant.
     */
    final public void setServant(Object servant, ServerSubcontract serverDelegate)
    {
        // For a Tie, the tie's thisObject acts as the tie and its target as the servant. Any other
        // servant must be an ObjectImpl and plays both roles. Either way, the reference is
        // connected again.
        if (servant != null)
        {
            this.servant = new ServantObjectImpl();

            if (servant instanceof Tie)
            {
                this.servant.setTie((ObjectImpl)((Tie)servant).thisObject());
                this.servant.servant = ((Tie)servant).getTarget();
                this.disconnected = false;
            }
            else
{
                this.servant.setTie((ObjectImpl)servant);
                this.servant.servant = servant;
                this.disconnected = false;
            }

            // A subcontract that is not a ServerDelegate leaves the previous serverDelegate in
            // place.
            if (serverDelegate instanceof ServerDelegate)
                this.serverDelegate = (ServerDelegate)serverDelegate;
        }
        else
        {
            // A null servant clears both fields but leaves disconnected unchanged, so a reference
            // that was unexported stays disconnected.
            this.servant = null;
            this.serverDelegate = null;
        }
    }

    final public ServantObjectImpl getServant()
    {
        return this.servant;
    }

    /**
     * Obtain a request for this object.
     */
    private final ClientRequest _createRequest(org.omg.CORBA.Object self, String theOp,
                                               boolean responseExpected, org.omg.CORBA.Request streamFormatVersion2)
        
    {
        ClientGIOP clientGIOP = orb.getClientGIOP();

        // Makes at most requestRetriesCount + 1 attempts. For example, a count of 2 allows
        // attempts with i equal to 0, 1 and 2, and the last attempt throws instead of continuing.
        for (int i = 0; i <= requestRetriesCount; i++)
        {
            try
            {
                if ( needLocateRequest ) {
                    // isDirect is cleared before the locate so a failed locate leaves it false.
                    // After a successful locate it reflects whether the answer equals ior.
                    isDirect = false;  
                    locatedIOR = clientGIOP.locate(ior, this);
                    isDirect = ior.isEquivalent(locatedIOR);
                    needLocateRequest = false;
                }
	  
                return clientGIOP.createRequest(locatedIOR, theOp, responseExpected, self, this, streamFormatVersion2);

            } catch (RuntimeException ex) {

                // Only retryable system exceptions are retried, and only while attempts remain.
                // Anything else is traced and thrown again.
                if (i < requestRetriesCount && exceptionIsRetryable(ex)) {

                    if (ORBRas.isTrcLogging)
                        ORBRas.orbTrcLogger.trace((long) 8208, this, "_createRequest:2372", ex.toString());

                    // The next attempt locates again only if the target has not been found to be
                    // ior itself and the ORB asks for locate requests.
                    needLocateRequest = isDirect ? false : orb.getLocateRequest();

                    if (requestRetriesDelay > 0 && (!(ex instanceof NO_PERMISSION))) {
                        if (ORBRas.isTrcLogging)
                                ORBRas.orbTrcLogger.trace((long) 8208, this, "_createRequest:2383",
                                (new StringBuffer()).append("Sleeping: Delay(").append(requestRetriesDelay).append(")").toString());
                        _CDSleep(requestRetriesDelay);
                    }

                    continue;
                }
                else {
                    ORBRas.orbTrcLogger.exception((long) 4104, this, "_createRequest:2395", ex);
                    throw ex;
                }
            }
        }

        // Reached only when the loop runs no pass at all, which happens with a negative
        // requestRetriesCount.
        INTERNAL ex = new INTERNAL("Reached unreachable code: requestRetriesCount=" + requestRetriesCount);
        ORBRas.orbTrcLogger.exception((long) 4104, this, "_createRequest:2407", ex);
        throw ex;
    }

/**
 * Obtain a request for this object.
 */
    private final ClientRequest _createRequest_WLM(org.omg.CORBA.Object self, String theOp,
                                                   boolean responseExpected, org.omg.CORBA.Request streamFormatVersion2)
    {
        IOR candidateIOR = null;
        ClientRequest candidateRequest = null;

        ClientGIOP clientGIOP = orb.getClientGIOP();

        // The plugin picks the next target starting from the previous target in piCurrent, or from
        // locatedIOR on the first call. Its choice becomes the current target.
        IOR ctarget = piCurrent.getIOR(this);

        if (null != ctarget ) { // Holds the value of the previous Target 

            candidateIOR = WLMClient.getNextTarget(this, ctarget);
            piCurrent.setIOR(this, candidateIOR);

        }
        else  {          // for the very first time no target is set

            candidateIOR = WLMClient.getNextTarget(this, locatedIOR);
            piCurrent.setIOR(this, candidateIOR);

        }

        // When the plugin offers no target, the request goes to locatedIOR.
        if (candidateIOR == null) {
            candidateIOR = locatedIOR;
        }

        boolean retry = true;
        // Each SystemException from request creation asks the plugin for another target. The loop
        // stops at the first success, or throws the exception when the plugin returns null. No
        // locate requests are made here.
        while (retry) {

            retry = false;

            try {

                candidateRequest = clientGIOP.createRequest(candidateIOR, theOp, responseExpected, self, this, streamFormatVersion2);

            } catch (SystemException ex) {

                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace((long) 8208, this, "_createRequest_WLM:2448", ex.toString());

                candidateIOR = WLMClient.handleRemoteException(this, candidateIOR, ex);

                if (null == candidateIOR) // no further targets to try on : rethrow the exception

                    throw ex;

                piCurrent.setIOR(this, candidateIOR);
                retry = true;
            }
    
        }       

        return candidateRequest;
    }


    private void _CDSleep(int delay){
        try {
            // The delay is in milliseconds.
            Thread.sleep(delay);

        } catch (InterruptedException ex) {

            // The interrupt flag is restored so callers can still see it. The retry goes ahead
            // without the remaining delay.
            Thread.currentThread().interrupt();
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace((long) 8208, this, "_CDSleep:2477", "Interrupted Sleep", ex.toString());
        }

    }


    /*
     * A request is retried only for system exceptions that did not
     * complete and that indicate a communication or resource problem.
     */
    private boolean exceptionIsRetryable(RuntimeException ex){
        // Serves both the retries during request creation and the retries after a reply in invoke.
        // COMPLETED_NO ensures the operation did not run on the server before it is sent again.
        return ((ex instanceof SystemException)
            && (((SystemException)ex).completed == CompletionStatus.COMPLETED_NO)
            && ((ex instanceof COMM_FAILURE) ||
                (ex instanceof TRANSIENT) ||
                (ex instanceof NO_RESOURCES) || 
                (ex instanceof NO_PERMISSION))
            ) ? true : false;
    }


}
