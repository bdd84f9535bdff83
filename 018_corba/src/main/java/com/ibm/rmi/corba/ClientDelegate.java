/*
 * Acts as the client-side delegate behind a CORBA stub, turning stub calls into GIOP requests and
 * their replies into streams or exceptions. Stubs get a ClientRequest from request or
 * createRequest, marshal arguments into it, and hand it to invoke(Object, OutputStream). That
 * method runs the retry loop in invoke(ClientRequest) and maps the reply to a stream,
 * ApplicationException, UnknownException, system exception or RemarshalException. When a request
 * must be rebuilt, invoke parks it in threadCache under the current thread and throws
 * RemarshalException; the next createRequest on that thread picks up the retry target and count.
 * An optional WLM plugin, tracked through the PI current, picks targets and handles failures;
 * without it, retries follow the ORB's retry count and delay and an optional locate request.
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

public class ClientDelegate
  extends ClientSubcontract
  implements com.ibm.CORBA.iiop.ClientSubcontract
{
  protected ORB orb;
  /**
   * IOR this delegate was unmarshalled with; marshal returns it, and retries, locate requests,
   * is_equivalent and hash all start from it.
   */
  protected IOR ior;
  /**
   * Target used for new requests when no WLM plugin is active; starts equal to ior and changes
   * after a locate reply or a location forward.
   */
  protected IOR locatedIOR;

  /**
   * Base service contexts sent on every request, built on the first getServiceContexts call and
   * reused afterwards.
   */
  private ServiceContext[] contexts = null;
  /**
   * Base contexts plus the code-set and codebase contexts, sent until the connection is marked
   * post-initial; rebuilt whenever ctxConnection changes.
   */
  private ServiceContext[] firstContexts = null;
  /**
   * Connection that firstContexts and codeSets were last built for; null forces a rebuild on the
   * next call.
   */
  private Connection ctxConnection = null;
  /**
   * Code sets negotiated with the last target, applied to the connection each time the initial
   * contexts are returned.
   */
  private CodeSetComponentInfo.CodeSetContext codeSets = null;
  /**
   * State of the one-time MARSHAL retry with old repository ids: 0 not tried, 1 retried once, 2 no
   * more retries.
   */
  private int suidRetry;

  /**
   * Non-null only after initialize accepted this delegate in setOrb; every WLM branch also relies
   * on piCurrent, which is set at the same time.
   */
  private WLMPlugin WLMClient = null;

  private CurrentImpl piCurrent;
  /**
   * True when the next request must first resolve its target with a locate request; cleared by
   * locate.
   */
  private boolean needLocateRequest = false;
  /**
   * True once a locate reply pointed back at the original IOR, which stops further locate requests
   * on retry.
   */
  private boolean isDirect = false;

  /**
   * Repository ids seen by any delegate; the per-delegate arrays below hold indexes into this
   * shared list.
   */
  private static Vector isACache = new Vector();
  /**
   * Indexes into isACache for which this delegate's server answered true (first numTrues entries)
   * or false (first numFalses entries); addDestStringToCache grows them.
   */
  private int[] isATrues = new int[10];
  private int numTrues = 0;
  private int[] isAFalses = new int[10];
  private int numFalses = 0;

  /**
   * When set, receives the elapsed time from request creation to the end of the call.
   */
  private PMIPlugin pmiServer;

  // requests waiting to be remarshalled, keyed by thread
  private Hashtable threadCache = new Hashtable(1);

  /**
   * Read from the ORB by setRetries; the count is the number of extra attempts and the delay is
   * the milliseconds slept between them.
   */
  private int requestRetriesCount = 0;
  private int requestRetriesDelay = 0;

  /**
   * Identity string for trace records, taken from Object.toString because this class's toString
   * returns the IOR text and may return null.
   */
  private final String traceThis = super.toString();
  
  /**
   * Loaded lazily by setDetailMessage and shared by all instances.
   */
  static Class throwableClass;

  public IOR marshal()
  {
    return ior;
  }

  /**
   * Resets both targets to the new IOR and clears isDirect, so the next setOrb can again ask for a
   * locate request.
   */
  public void unmarshal(IOR ior)
  {
    this.ior = ior;
    this.locatedIOR = ior;

    isDirect = false;

    if (ORBRas.isTrcLogging)
    {
      ORBRas.orbTrcLogger.trace(8208L, traceThis, "unmarshal:259", 
        "ior and locatedIOR=", ((ior == null) ? null : ior.stringify()), ior);
    }
  }

  /**
   * Prefers the IOR the WLM plugin recorded in the PI current for this delegate, and falls back to
   * locatedIOR when no plugin is active or none is recorded.
   */
  public final IOR locatedIOR()
  {
    IOR ior = null;

    if (null != this.WLMClient)
    {
      ior = this.piCurrent.getIOR(this);

      if (ORBRas.isTrcLogging)
      {
        ORBRas.orbTrcLogger.trace(8208L, traceThis, "locatedIOR:282", 
          "<piCurrent.getIOR", ior);
      }
    }

    if (ior == null)
    {
      ior = this.locatedIOR;
    }

    return ior;
  }

  /**
   * WLM and locate setup run only when ior is already present, so unmarshal must come first. A
   * plugin whose initialize returns false is dropped, leaving the plain retry and locate path;
   * piCurrent is only fetched for an accepted plugin.
   */
  public void setOrb(com.ibm.CORBA.iiop.ORB orb)
  {
    this.orb = orb;

    if (ORBRas.isTrcLogging)
    {
      ORBRas.orbTrcLogger.entry(4100L, traceThis, "setOrb (ORB):313");
    }
    if (this.ior != null)
    {
      if (this.WLMClient == null)
      {
        this.WLMClient = orb.getWLMPlugin();
        if (null != this.WLMClient)
        {
          if (ORBRas.isTrcLogging)
          {
            ORBRas.orbTrcLogger.trace(8208L, traceThis, 
              "setOrb (ORB):329", ">WLMClient.initialize");
          }
          if (this.WLMClient.initialize(this, this.ior))
          {
            this.piCurrent = orb.getInterceptorManager().getPICurrent();
          }
          else
          {
            this.WLMClient = null;
          } // no client-stub enablement
          if (ORBRas.isTrcLogging)
          {
            ORBRas.orbTrcLogger.trace(8208L, traceThis, 
              "setOrb (ORB):342", "<WLMClient.initialize", this.piCurrent);
          }
        }
      }
      else
      {
        ORBRas.orbTrcLogger.trace(4104L, traceThis, 
          "setOrb (ORB):356", "WLMClient already initialized");
      }

      // A target already known to be direct never needs another locate request.
      if (!isDirect)
      {
        this.needLocateRequest = orb.getLocateRequest();
      }
    }

    this.pmiServer = orb.getPMIServer();
    // Retry settings reflect the ORB's configuration at the time setOrb runs.
    setRetries();
    if (ORBRas.isTrcLogging)
    {
      ORBRas.orbTrcLogger.exit(4100L, traceThis, "setOrb (ORB):375");
    }
  }

  private final void setRetries()
  {
    this.requestRetriesCount = this.orb.getRequestRetriesCount();
    this.requestRetriesDelay = this.orb.getRequestRetriesDelay();
  }

  /**
   * Sends the request and loops until no new target is needed. A location forward, an
   * addressing-mode reply, a retryable system exception or an interceptor ForwardRequest yields a
   * new IOR; the same request is then re-sent, or RemarshalException is thrown when it must be
   * rebuilt. One-way calls return null; otherwise the final response is returned, possibly still
   * holding a system exception.
   */
  public ClientResponse invoke(ClientRequest request)
    throws RemarshalException
  {
    ClientResponse response = null;

    Throwable t = null;
    ClientRequestImpl req = (ClientRequestImpl) request;

    boolean retry = false;
    IOR nextIOR = null;
    if (ORBRas.isTrcLogging)
    {
      ORBRas.orbTrcLogger.entry(4100L, traceThis, "invoke:413");
    }
    while (true)
    {
      // Each pass starts with no target and no pending failure, so a new IOR can only come from
      // this attempt's outcome.
      nextIOR = null;
      t = null;

      try
      {
        try
        {
          // An exception queued by a request interceptor is raised here, so it takes the same path
          // as a send failure.
          req.throwInterceptorException();
          response = request.invoke();
        }
        catch (Throwable throwable)
        {
          t = throwable;
          ORBRas.orbTrcLogger.trace(4104L, traceThis, "invoke:429", 
            "Caught Throwable_1", throwable);
          // ThreadDeath must still stop the thread, so it is never kept as a request failure.
          if (throwable instanceof ThreadDeath)
          {
            throw (ThreadDeath) throwable;
          }
        }

        // Client interceptors see the reply or the caught failure before anything else uses it; a
        // failure, or a ForwardRequest raised by an interceptor, leaves the try block here.
        intercept(request, response, t); // rethrows a pending exception

        // One-way calls have no reply to inspect: the plugin is told which IOR served the call,
        // and null is returned.
        if (request.isOneWay())
        {
          if (null != this.WLMClient)
          {
            IOR currentIOR = this.piCurrent.getIOR(this);

            if (ORBRas.isTrcLogging)
            {
              ORBRas.orbTrcLogger.trace(8208L, traceThis, 
                "invoke:445", ">WLMClient.postInvoke", currentIOR);
            }
            this.WLMClient.postInvoke(this, currentIOR);
          }

          if (ORBRas.isTrcLogging)
          {
            ORBRas.orbTrcLogger.exit(4100L, traceThis, "invoke:455", 
              "one-way");
          }
          return null;
        }

        // Codebase and partner version from the reply are stored on the connection before any
        // retry decision, so later requests on that connection see them.
        consumeServiceContexts(response);

        try
        {
          // if this is a synch request other than at bootstrap time
          // then the initial context ServiceContexts have been exchanged
          Connection cdrConnection = ((IIOPInputStream) response).getConnection();
          // Marking happens only for a reply that is neither a forward nor an addressing-mode
          // request, and that is normal or a system exception with COMPLETED_YES. Afterwards
          // getServiceContexts sends only the base contexts on this connection.
          if ((cdrConnection != null)
            && (!cdrConnection.isPostInitialRequestContexts())
            && (!response.isLocationForward())
            && (!((ClientResponseImpl) response).isNeedsAddressingMode()) &&
            (!response.isSystemException() || (response.getSystemException().completed == CompletionStatus.COMPLETED_YES)) &&
            (!this.ior.isBootstrap()))
          {
            cdrConnection.setPostInitialRequestContexts();
          }
        }
        catch (Throwable t2)
        {
          // A failure to reach the connection only skips the marking; the reply is still
          // processed.
          ORBRas.orbTrcLogger.trace(4104L, traceThis, "invoke:481", 
            "Caught Throwable_2", t2);
          if (t2 instanceof ThreadDeath)
          {
            throw (ThreadDeath) t2;
          }
        }

        // With WLM the forward target goes into the PI current for this delegate; otherwise it
        // replaces locatedIOR, so later new requests also go there.
        if (response.isLocationForward())
        {
          nextIOR = response.getForwardedIOR();

          if (ORBRas.isTrcLogging)
          {
            ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:494", 
              "isLocationForward to", 
                ((nextIOR == null) ? null : nextIOR.stringify()), nextIOR);
          }
          if (this.WLMClient != null)
          {
            if (ORBRas.isTrcLogging)
            {
              ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:504", 
                ">piCurrent.setIOR");
            }
            this.piCurrent.setIOR(this, nextIOR);
          }
          else
          {
            this.locatedIOR = nextIOR;
          }
        }
        else if (((ClientResponseImpl) response).isNeedsAddressingMode())
        {
          ((IIOPInputStream) response).getConnection().setAddressingDisposition(
          ((ClientResponseImpl) response).getAddressingDisposition());
          // The connection now uses the addressing disposition the server asked for, and retry
          // forces the request to be rebuilt and marshalled again against the current target.
          retry = true;
          nextIOR = locatedIOR();
          if (ORBRas.isTrcLogging)
          {
            ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:521", 
              "isNeedsAddressingMode", nextIOR);
          }
        }
        else if (response.isSystemException())
        {
          SystemException sysEx = response.getSystemException();

          if (ORBRas.isTrcLogging)
          {
            ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:531", 
              "isSystemException", sysEx.toString());
          }
          // With WLM the plugin alone decides: a null answer returns the failed response
          // unchanged, and any other IOR becomes the new target.
          if (this.WLMClient != null)
          {
            IOR currentIOR = this.piCurrent.getIOR(this);
            if (ORBRas.isTrcLogging)
            {
              ORBRas.orbTrcLogger.trace(8208L, traceThis, 
                "invoke:542", ">WLMClient.handleRemoteException", currentIOR);
            }
            nextIOR = this.WLMClient.handleRemoteException(this, currentIOR, 
              sysEx);
            if (ORBRas.isTrcLogging)
            {
              ORBRas.orbTrcLogger.trace(8208L, traceThis, 
                "invoke:552", "<WLMClient.handleRemoteException", 
                  ((nextIOR == null) ? null : nextIOR.stringify()), nextIOR);
            }
            if (nextIOR == null)
            {
              if (ORBRas.isTrcLogging)
              {
                ORBRas.orbTrcLogger.exit(4100L, traceThis, 
                  "invoke:562");
              }
              return response; // don't retry
            }

            if (ORBRas.isTrcLogging)
            {
              ORBRas.orbTrcLogger.trace(8208L, traceThis, 
                "invoke:569", ">piCurrent.setIOR", nextIOR);
            }
            this.piCurrent.setIOR(this, nextIOR);
          }
          else if (((request.getRetryCount() < requestRetriesCount)) && exceptionIsRetryable(sysEx))
          {
            // Without WLM only retryable failures are retried, limited by the count kept on the
            // request itself. Example: with requestRetriesCount 2, retry counts 0 and 1 lead to
            // retries, so the third failure is returned.
            request.incRetryCount();
            // The retry goes back to the original IOR, not the located one, and asks for a fresh
            // locate request unless the target is known to be direct.
            nextIOR = this.ior;
            if ((this.ior != null) && (!isDirect))
            {
              this.needLocateRequest = orb.getLocateRequest();
            }

            // NO_PERMISSION is retried at once; other retryable failures wait requestRetriesDelay
            // milliseconds first.
            if ((requestRetriesDelay > 0) && (!(sysEx instanceof NO_PERMISSION)))
            {
              if (ORBRas.isTrcLogging)
              {
                ORBRas.orbTrcLogger.trace(8208L, traceThis, 
                  "invoke:590", 
                    new StringBuffer().append(
                      "Sleeping: Delay(").append(requestRetriesDelay).append(
                      ")").toString());
              }
              _CDSleep(requestRetriesDelay);
            }
          }
        }
      }
      catch (ForwardRequest forwardRequest)
      {
        if (ORBRas.isTrcLogging)
        {
          ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:604", 
            forwardRequest.toString());
        }
        // An interceptor ForwardRequest carries an object reference, which is converted to an IOR
        // and handled like a location forward.
        nextIOR = orb.objectToIOR(forwardRequest.forward);
        if (ORBRas.isTrcLogging)
        {
          ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:612", 
            "ForwardRequest to", 
              ((nextIOR == null) ? null : nextIOR.stringify()), nextIOR);
        }
      }

      // Re-sending in place works only when the request is fully marshalled and no fragment has
      // gone out. Otherwise, or when a locate request or an addressing change is pending, the
      // request is parked in threadCache for createRequest to pick up after the stub catches
      // RemarshalException.
      if (nextIOR != null)
      {
        // retry current request on new target
        if (needLocateRequest || retry || (!req.isMarshalComplete()) 
            || (req.isFragmentable() && req.isFirstFragSent() ))
        {
          request.setRetryIOR(nextIOR);
          this.threadCache.put(Thread.currentThread(), request);
          throw new RemarshalException();
        }

        request.reInvoke(nextIOR);
        continue;
      }

      // since we're not retrying, call the WLM interface again with the currentIOR as input
      if (this.WLMClient != null)
      {
        IOR currentIOR = this.piCurrent.getIOR(this);

        if (ORBRas.isTrcLogging)
        {
          ORBRas.orbTrcLogger.trace(8208L, traceThis, "invoke:655", 
            ">WLMClient.postInvoke", currentIOR);
        }
        this.WLMClient.postInvoke(this, currentIOR);
      }

      if (ORBRas.isTrcLogging)
      {
        ORBRas.orbTrcLogger.exit(4100L, traceThis, "invoke:664");
      }
      return response;
    }
  }

  /**
   * Entry point for stubs: output must be the ClientRequest handed out by request or
   * createRequest. A normal reply is returned as the stream for the stub to read; other outcomes
   * become exceptions as below.
   */
  public InputStream invoke(org.omg.CORBA.Object self, OutputStream output)
    throws ApplicationException, RemarshalException
  {
    if (ORBRas.isTrcLogging)
    {
      ORBRas.orbTrcLogger.entry(4100L, traceThis, "invoke:701", 
        ((self == null) ? null : self.getClass()), 
          ((output == null) ? null : output.getClass()));
    }
    ClientRequest request = (ClientRequest) output;
    ClientResponse response = invoke(request);

    // Marshal start time is stamped in createRequest only when pmiServer is set, so the difference
    // covers building, sending and awaiting the request.
    if (this.pmiServer != null)
    {
      long endTime = System.currentTimeMillis();
      this.pmiServer.postRequestMarshalling(
        endTime - request.getMarshalStartTime());
    }

    if (request.isOneWay())
    {
      if (ORBRas.isTrcLogging)
      {
        ORBRas.orbTrcLogger.exit(4100L, traceThis, "invoke:722", 
          "one-way");
      }
      // don't call postInvoke here because it is already called in
      //  invoke(ClientRequest request)

      ((ClientRequestImpl) output).releaseBuffer();

      // The request buffer is freed here, since no reply stream will be read.
      return null;
    }

    if (response.isSystemException())
    {
      SystemException sysEx = response.getSystemException();
      ORBRas.orbTrcLogger.trace(4104L, traceThis, "invoke:735", 
        "Received SystemException ", sysEx);
      ServiceContext uex = response.getServiceContext(9); // UnknownExceptionInfo

      // When this context is present, the server's original Throwable is decoded from it and
      // thrown wrapped in UnknownException instead of the system exception.
      if (uex != null)
      {
        byte[] data = uex.getContextData();
        Connection connection = null;
        try
        {
          connection = ((IIOPInputStream) response).getConnection();
        }
        catch (Throwable t3)
        {
          ORBRas.orbTrcLogger.trace(4104L, traceThis, 
            "invoke:752", "Caught Throwable ", t3);
          if (t3 instanceof ThreadDeath)
          {
            throw (ThreadDeath) t3;
          }
        }

        // The encapsulation is read with the reply's GIOP version and connection, which stays null
        // if getConnection failed, and begins with its own byte-order flag.
        CDRInputStream encap = com.ibm.CORBA.iiop.ORB.createCDRInputStream((com.ibm.CORBA.iiop.ORB) this.orb, data, data.length, connection);
        ((com.ibm.rmi.iiop.CDRInputStream) encap).setGIOPVersion(response.getGIOPMajor(), response.getGIOPMinor(), true);
        encap.consumeEndian();

        Throwable uexValue;
        try
        {
          uexValue = (Throwable) encap.read_value();
          if (uexValue != null)
          {
            ORBRas.orbTrcLogger.trace(4104L, traceThis, 
              "invoke:777", "Throwable from UnknownExceptionInfo ", uexValue);
          }
          // The system exception's message is copied into the decoded Throwable so the detail
          // survives the unwrapping.
          String sysDetailString = sysEx.getMessage();
          if (sysDetailString != null && sysDetailString.length() > 0)
          {
            setDetailMessage(uexValue, sysDetailString);
          }
        }
        catch (ThreadDeath tdE)
        {
          ORBRas.orbTrcLogger.trace(4104L, traceThis, 
            "invoke:794", "Caught ThreadDeath", tdE);
          throw tdE;
        }
        catch (Throwable t4)
        {
          // If the context cannot be decoded, the plain system exception is thrown instead.
          ORBRas.orbTrcLogger.trace(4104L, traceThis, 
            "invoke:802", "Caught Throwable ", t4);
          throw sysEx;
        }
        throw new UnknownException(uexValue);
      } // suid retry begin
      else if (sysEx instanceof MARSHAL)
      {
        // A MARSHAL with minor 0 gets at most one rebuild per delegate, and only when the partner
        // ORB needs old repository ids; after that suidRetry moves to 2 and later MARSHALs are
        // thrown directly.
        if ((sysEx.minor == 0)
          && (suidRetry < 2))
        {
          PartnerVersion partner = null;
          try
          {
            partner = ((IIOPInputStream) response).getConnection();
          }
          catch (Exception te)
          {
            // Without a connection the partner version is unknown, so the retry is given up for
            // good.
            ORBRas.orbTrcLogger.exception(4104L, traceThis, 
              "invoke:827", te);
            this.suidRetry = 2;
          }
          if (partner != null)
          {
            if ((suidRetry == 0)
              && (PartnerVersionUtil.useOldRepID(partner.getPartnerMajor(), partner.getPartnerMinor())))
            {
              suidRetry = 1;
              // Throw an exception so that the stubs
              //  will re-create the request from scratch.
              // Since the partner indicates an old version
              // we use the old repository id.
              throw new RemarshalException();
            }
            suidRetry = 2;
          }
        }
      }
      // suid retry end
      throw sysEx;
    }
    else if (response.isUserException())
    {
      // The exception id is only peeked, so the stub can still read the whole user exception from
      // the response stream.
      throw new ApplicationException(
          response.peekUserExceptionId(), (InputStream) response);
    }
    else if (response.isLocationForward())
    {
      // The stub rebuilds and resends the request when the reply is a forward.
      throw new RemarshalException();
    }

    if (ORBRas.isTrcLogging)
    {
      ORBRas.orbTrcLogger.exit(4100L, traceThis, "invoke:855");
    }
    ((ClientRequestImpl) output).releaseBuffer();

    return (InputStream) response;
  }

  // sets Throwable.detailMessage reflectively, with the original access flag restored afterwards
  private void setDetailMessage(Throwable t, String msg)
  {
    final Throwable th = t;
    final String m = msg;
    // Runs privileged so the reflective write can also work under a security manager; any failure
    // is only traced and leaves the message unchanged.
    AccessController.doPrivileged(new PrivilegedAction()
    {
      public Object run()
      {
        try
        {
          // Loaded once, then reused from the static field by every later call.
          if (throwableClass == null) {
            throwableClass = loadClass("java.lang.Throwable");
          }

          Field field = throwableClass.getDeclaredField("detailMessage");

          boolean accessible = field.isAccessible();
          field.setAccessible(true);
          field.set(th, m);
          field.setAccessible(accessible);
        }
        catch (Exception e)
        {
          ORBRas.orbTrcLogger.trace(4104L, traceThis, 
            "setDetailMessage:881", "Caught Exception ", e);
        }
        return null;
      }
    });
  }

  /**
   * Runs the client interceptors' reply-side points for this outcome and then rethrows
   * pendingResult; with no client interceptors it only rethrows. RuntimeExceptions and
   * ForwardRequest propagate as they are, and any other pending Throwable becomes UNKNOWN with
   * COMPLETED_MAYBE.
   */
  private void intercept(ClientRequest request, ClientResponse response, 
    Throwable pendingResult)
    throws ForwardRequest
  {
    InterceptorManager interceptorManager = orb.getInterceptorManager();
    if (interceptorManager.haveClientInterceptors())
    {
      ClientRequestInfoImpl clientRequestInfo = ((ClientRequestImpl) request).getClientRequestInfo();
      clientRequestInfo.setReply(response);

      Throwable throwable = pendingResult;

      while(true)
      {
        // A failure carried in the reply is shown to interceptors as the exception, and a user
        // exception as an empty anonymous UserException. Neither becomes pending, so only the
        // reply carries them on to the caller.
        if ((throwable == null) && (response != null))
        {
          if (response.isSystemException())
          {
            throwable = response.getSystemException();
          }
          else if (response.isUserException())
          {
            throwable = new UserException()
            {
            };
          }
        }

        try {
          // With no failure, forwards and one-way calls go to receive_other and normal replies to
          // receive_reply.
          if (throwable == null)
          {
            if ((response != null) && (response.isLocationForward()))
            {
              clientRequestInfo.setLocationForward(null);
              interceptorManager.iterateReceiveOther(clientRequestInfo);
              break;
            }
            else if (request.isOneWay())
            {
              interceptorManager.iterateReceiveOther(clientRequestInfo);
              break;
            }
            else
            {
              interceptorManager.iterateReceiveReply(clientRequestInfo);
              break;
            }
          }
          else if (throwable instanceof ForwardRequest)
          {
            clientRequestInfo.setLocationForward(((ForwardRequest) throwable).forward);
            interceptorManager.iterateReceiveOther(clientRequestInfo);
            break;
          }
          else
          {
            clientRequestInfo.setException(throwable);
            interceptorManager.iterateReceiveException(clientRequestInfo);
            break;
          }
        }
        catch (Throwable newThrowable)
        {
          // An interceptor's exception replaces the current outcome and becomes pending, and the
          // loop runs again through receive_exception or receive_other. A new system exception
          // takes the completion status of the system exception it replaces, or COMPLETED_YES
          // after a user exception. Example: TRANSIENT thrown in receive_reply is passed to
          // receive_exception and then rethrown.
          if (throwable != null)
          {
            if (newThrowable instanceof SystemException)
            {
              if (throwable instanceof SystemException)
              {
                ((SystemException) newThrowable).completed = ((SystemException) throwable).completed;
              }
              else if (throwable instanceof UserException)
              {
                ((SystemException) newThrowable).completed = CompletionStatus.COMPLETED_YES;
              }
            }
          }
          throwable = newThrowable;

          pendingResult = newThrowable;
        }
      } // end of while(true)
    }

    if (pendingResult != null)
    {
      if (pendingResult instanceof RuntimeException)
      {
        throw (RuntimeException) pendingResult;
      }
      else if (pendingResult instanceof ForwardRequest)
      {
        throw (ForwardRequest) pendingResult;
      }
      else
      {
        // this should never happen
        ORBRas.orbTrcLogger.trace(4104L, traceThis, 
          "intercept:972", pendingResult.toString(), pendingResult);
        throw new UNKNOWN(
            new StringBuffer().append(
            "Unexpected exception found while rethrowing pending exception ").append(
            "after processing client-side response interceptor: ").append(pendingResult.getMessage()).toString(), 1229127331, 
              CompletionStatus.COMPLETED_MAYBE);
      }
    }
  }

  /** Obtain the ServiceContexts to send in the next request on the given Connection.
   ** The first request on a connection also carries the negotiated code sets
   ** and, if supported, the codebase context; later requests get only the
   ** basic contexts.
   */
  public final synchronized ServiceContext[] getServiceContexts(
    Connection con, IOR target, byte major, byte minor)
  {
    // Base contexts are built once: GIOP 1.2 or lower gets the partner context plus the stream
    // format version context, anything else only the partner context. Example: 1.2 gives 2
    // entries, 2.0 gives 1. The first call's version fixes the size for all later calls.
    if (contexts == null)
    {
      int numContexts = (major <= 1 && minor <= 2) ? 2 : 1;
      contexts = new ServiceContext[numContexts];
      contexts[0] = orb.getPartnerServiceCtx();

      if (numContexts > 1)
        contexts[1] = orb.getStreamFormatVersionCtx();

      ctxConnection = null;
    }

    // Rebuilt on every change of connection. Example: two base contexts, a target with code-set
    // info and codebase support give 4 entries: the base two, code sets at index 2, codebase at
    // index 3.
    if (ctxConnection != con)
    {
      // CORBA 20.4.1 - new connection ==> resend negotiated code sets
      com.ibm.rmi.CodeSetComponentInfo codeinf = (com.ibm.rmi.CodeSetComponentInfo) target.getCodeSetComponentInfo();
      // Negotiation runs even when codeinf is null; only the code-set context entry depends on
      // codeinf, while codeSets is applied to the connection whenever it is non-null.
      codeSets = (com.ibm.rmi.CodeSetComponentInfo.CodeSetContext) orb.getCodeSetComponentInfo().negotiate(codeinf);
        
      boolean cbSupported = orb.getCbSupported();

      int numContexts = contexts.length;
      if (codeinf != null)
        numContexts++;
      if (cbSupported)
        numContexts++;

      firstContexts = new ServiceContext[numContexts];
      int i;
      // After the copy, i marks the next free slot for the optional entries.
      for (i = 0; i < contexts.length; i++)
      {
        firstContexts[i] = contexts[i];
      }

      if (codeinf != null)
      {
        CDROutputStream scOutStream = orb.newOutputStream();
        scOutStream.putEndian();

        codeSets.write(scOutStream);
        firstContexts[i] = com.ibm.CORBA.iiop.ORB.createServiceContext(
                                1, // CodeSets
                                scOutStream.toByteArray());

        scOutStream.releaseBuffer();

        i++;
      }

      if (cbSupported)
      {
        CDROutputStream out = orb.newOutputStream();
        out.putEndian();

        // The codebase context carries this ORB's servant IOR for the connection, written as an
        // encapsulation.
        IOR servantIOR = orb.getServantIOR(con);
        servantIOR.write(out);
        firstContexts[i] = com.ibm.CORBA.iiop.ORB.createServiceContext(6, // CodeBase
                                out.toByteArray());

        out.releaseBuffer();
      }

      ctxConnection = con;
    }

    // if we've already used this connection at least once, send nothing special

    if (ctxConnection.isPostInitialRequestContexts())
    {
      return contexts;
    }
    else
    {
      // Until the connection is marked post-initial, each request resends the initial contexts and
      // reapplies the negotiated char and wchar code sets to it.
      if (codeSets != null)
      {
        ctxConnection.setCodeSets(
          ((com.ibm.rmi.CodeSetComponentInfo.CodeSetContext) this.codeSets).char_data, 
            ((com.ibm.rmi.CodeSetComponentInfo.CodeSetContext) this.codeSets).wchar_data);
      }

      return firstContexts;
    }
  }

  /**
   ** Consume the CodeBase and PartnerVersion service contexts of the
   ** response and record them on its connection.
   */
  public final void consumeServiceContexts(ClientResponse response)
  {
    ServiceContext[] contexts = response.getServiceContextList();
    for (int i = 0; i < contexts.length; i++)
    {
      switch (contexts[i].getId())
      {
      case 6: // CodeBase
      {
        byte[] data = contexts[i].getContextData();
        CDRInputStream cdrin = orb.newInputStream(data, data.length);
        cdrin.consumeEndian();
        // The codebase IOR is decoded from its encapsulation and stored only when the reply has a
        // connection.
        IOR cb = com.ibm.CORBA.iiop.ORB.createIOR((com.ibm.CORBA.iiop.ORB) orb);
        cb.read(cdrin);
        CDRConnection con = ((IIOPInputStream) response).getConnection();
        if (con != null)
        {
          con.setCodeBaseRef(cb);
        }
        break;
      }
      case 1229081874: // PartnerVersion
      {
        byte[] data = contexts[i].getContextData();
        CDRInputStream cdrin = orb.newInputStream(data, data.length);
        cdrin.consumeEndian();
        // The context holds a ushort extended flag, then a ulong with the major version in the
        // high 16 bits and the minor in the low 16. Example: 0x00030002 gives major 3, minor 2.
        short valueptr = (short) cdrin.read_ushort();
        long version = cdrin.read_ulong();
        short majorvalue = (short) ((version & ~0xffffL) >>> 16);
        short minorvalue = (short) (version & 0xffffL);
        PartnerVersion conn = ((IIOPInputStream) response).getConnection();
        if (conn != null)
        {
          // A zero version is recorded as the ORB11 major with minor 0 instead of 0.0.
          if (version == 0)
          {
            conn.setPartnerVersion(PartnerVersionUtil.getORB11(), (short) 0);
          }
          else
          {
            conn.setPartnerVersion(majorvalue, minorvalue);
          }
          conn.setPartnerExtended(valueptr);
        }
        break;
      }

      default:
      {
        break; // do nothing
      }
      }
    }
  }

  public ClientRequest createRequest(org.omg.CORBA.Object self, String op, 
    boolean responseExpected)
  {
    return createRequest(self, op, responseExpected, null);
  }

  /**
   * A request parked on this thread by invoke supplies the target and retry count; the parked
   * object itself is discarded and a fresh request is built. Without one the target is locatedIOR
   * and the count starts at 0. fromDII marks the parked case, so the WLM path keeps its chosen
   * target.
   */
  public ClientRequest createRequest(org.omg.CORBA.Object self, String op, 
    boolean responseExpected, Request doiRequest)
  {
    if (ORBRas.isTrcLogging)
    {
      ORBRas.orbTrcLogger.entry(4100L, traceThis, 
        "createRequest:1207", ((self == null) ? null : self.getClass()), op);
    }
    IOR target = null;
    ClientRequest clientRequest = null;
    int retryCount = 0;

    target = this.locatedIOR;

    boolean fromDII = false;

    clientRequest = (ClientRequest) this.threadCache.remove(
      Thread.currentThread());

    if (clientRequest != null)
    {
      retryCount = clientRequest.getRetryCount();
      target = clientRequest.getRetryIOR();
      fromDII = true;
    }

    clientRequest = null;

    if (this.WLMClient != null)
    {
      clientRequest = _createRequest_WLM(self, target, op, 
        responseExpected, doiRequest, fromDII);
    }
    else
    {
      clientRequest = _createRequest(self, target, op, 
        responseExpected, doiRequest);
    }
    // Carrying the count over keeps invoke's retry limit across rebuilt requests.
    clientRequest.setRetryCount(retryCount);

    // need to set PRE_MARSHALL time after setting up the request
    if (this.pmiServer != null)
    {
      clientRequest.setMarshalStartTime(System.currentTimeMillis());
    }

    if (ORBRas.isTrcLogging)
    {
      ORBRas.orbTrcLogger.exit(4100L, traceThis, "createRequest:1248");
    }
    return clientRequest;
  }

  /**
   * Releasing a reply needs no work in this delegate; both overloads are empty.
   */
  public final void releaseReply(ClientResponse reply, String operation, 
    Exception exception)
    throws WrongTransaction, SystemException
  {
  }

  public final void releaseReply(org.omg.CORBA.Object object, InputStream reply)
  {
  }

  /**
   * Equivalent when the other reference shares this delegate, or when it is backed by another
   * ClientDelegate whose IOR is equivalent; null or otherwise delegated objects are never
   * equivalent. Dynamic stubs are unwrapped to their real stub first.
   */
  public final boolean is_equivalent(org.omg.CORBA.Object self, 
    org.omg.CORBA.Object object)
  {
    if (ORBRas.isTrcLogging)
    {
      ORBRas.orbTrcLogger.entry(4100L, traceThis, 
        "is_equivalent:1302", ((self == null) ? null : self.getClass()), 
          ((object == null) ? null : object.getClass()));
    }
    if (object == null)
    {
      if (ORBRas.isTrcLogging)
      {
        ORBRas.orbTrcLogger.exit(4100L, traceThis, 
          "is_equivalent:1311", "false");
      }
      return false;
    }

    if (object instanceof DynamicStub)
    {
      object = ((DynamicStub) object).getStub();
    }

    ClientSubcontract dg = (ClientSubcontract) ((ObjectImpl) object)._get_delegate();
    if (dg == this)
    {
      if (ORBRas.isTrcLogging)
      {
        ORBRas.orbTrcLogger.exit(4100L, traceThis, 
          "is_equivalent:1327", "true");
      }
      return true;
    }
    else if (!(dg instanceof ClientDelegate))
    {
      if (ORBRas.isTrcLogging)
      {
        ORBRas.orbTrcLogger.exit(4100L, traceThis, 
          "is_equivalent:1335", "false");
      }
      return false;
    }

    boolean result = ior.isEquivalent(dg.marshal());
    if (ORBRas.isTrcLogging)
    {
      ORBRas.orbTrcLogger.exit(4100L, traceThis, 
        "is_equivalent:1344", String.valueOf(result));
    }
    return result;
  }

  /**
   * Hashes the stringified IOR into 0..maxValue, treating a negative maxValue as 0. Example:
   * hashCode -23 with maxValue 9 gives 23 % 10 = 3.
   */
  public final int hash(org.omg.CORBA.Object object, int maxValue)
  {
    int ret = ior.stringify().hashCode();
    if (maxValue < 0)
    {
      maxValue = 0;
    }
    if (ret < 0)
    {
      ret = -ret;
    }
    return ret % (maxValue + 1);
  }

  /**
   * References are not counted here: duplicate returns the same object and release does nothing.
   */
  public final org.omg.CORBA.Object duplicate(org.omg.CORBA.Object object)
  {
    return object;
  }

  public final void release(org.omg.CORBA.Object object)
  {
  }

  /**
   * DII requests are built as RequestImpl on this delegate's ORB; the shorter overloads pass null
   * for the lists they lack.
   */
  public final Request create_request(org.omg.CORBA.Object self, Context ctx, 
    String operation, NVList arg_list, NamedValue result)
  {
    return new RequestImpl(orb, self, ctx, operation, arg_list, result, null, 
      null);
  }

  /**
   * Creates a bare DII request with no context, arguments, result, exception list or context list.
   */
  public Request request(org.omg.CORBA.Object self, String operation)
  {
    if (ORBRas.isTrcLogging)
    {
      ORBRas.orbTrcLogger.entry(4100L, traceThis, "request:1435", 
        ((self == null) ? null : self.getClass()), operation);
    }
    if (ORBRas.isTrcLogging)
    {
      ORBRas.orbTrcLogger.exit(4100L, traceThis, "request:1441");
    }
    return new RequestImpl(orb, self, null, operation, null, null, null, null);
  }

  public final org.omg.CORBA.ORB orb(org.omg.CORBA.Object self)
  {
    return orb;
  }

  public final Request create_request(org.omg.CORBA.Object self, Context ctx, 
    String operation, NVList arg_list, NamedValue result, 
    ExceptionList exceptions, ContextList contexts)
  {
    return new RequestImpl(orb, self, ctx, operation, arg_list, result, 
      exceptions, contexts);
  }

  /**
   * Sends the _interface operation and reads an object reference from the reply; a system
   * exception in the reply is thrown. On RemarshalException the call repeats, and createRequest
   * then uses the parked retry target.
   */
  public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self)
  {
    if (ORBRas.isTrcLogging)
    {
      ORBRas.orbTrcLogger.entry(4100L, traceThis, 
        "get_interface_def:1499", 
          ((self == null) ? null : self.getClass()));
    }
    ClientRequest request = createRequest(self, 
        "_interface", false);
    ClientResponse response;
    try
    {
      response = invoke(request);
      if (response.isSystemException())
      {
        throw response.getSystemException();
      }
      if (ORBRas.isTrcLogging)
      {
        ORBRas.orbTrcLogger.exit(4100L, traceThis, 
          "get_interface_def:1515");
      }
      return response.read_Object();
    }
    catch (RemarshalException ex)
    {
      if (ORBRas.isTrcLogging)
      {
        ORBRas.orbTrcLogger.trace(8208L, traceThis, 
          "get_interface_def:1523", ex.toString());
      }
      return get_interface_def(self);
    }
  }

  // check repid
  // return false means that you need to test against the server by a remote call
  // true means that it is a valid repid
  protected final boolean is_a_byRepid(org.omg.CORBA.Object self, String repid)
  {
    // A match against the IOR's type id or any id the stub declares settles is_a without a remote
    // call.
    String[] repids = ((ObjectImpl) self)._ids();
    if (repid.equals(ior.getTypeId()))
    {
      return true;
    }

    for (int i = 0 ; i < repids.length; i++)
    {
      if (repid.equals(repids[i]))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Checks locally first and asks the server only when no local id matches.
   */
  public boolean is_a(org.omg.CORBA.Object self, String repid)
  {
    if (ORBRas.isTrcLogging)
    {
      ORBRas.orbTrcLogger.entry(4100L, traceThis, "is_a:1562", 
        repid, ((self == null) ? null : self.getClass()));
    }

    if (is_a_byRepid(self, repid))
    {
      if (ORBRas.isTrcLogging)
      {
        ORBRas.orbTrcLogger.exit(4100L, traceThis, "is_a:1572", 
          "true");
      }
      return true;
    } // end of RepId test

    boolean result = is_a_byServer(self, repid);

    if (ORBRas.isTrcLogging)
    {
      ORBRas.orbTrcLogger.exit(4100L, traceThis, "is_a:1580", 
        String.valueOf(result));
    }
    return result;
  }

  /**
   * The lookup maps repid to its index in the shared isACache, then scans only this delegate's
   * true and false lists, so an id seen by another delegate still costs one remote call here. An
   * uncached answer comes from the _is_a operation and is recorded; on RemarshalException the
   * whole is_a check reruns.
   */
  protected final boolean is_a_byServer(org.omg.CORBA.Object self, 
    String repid)
  {
    ClientRequest request = null;

    // check the cache
    int where = isACache.indexOf(repid);
    if (where > -1)
    {
      for (int i = 0; i < numTrues; i++)
      {
        if (where == isATrues[i])
        {
          if (ORBRas.isTrcLogging)
          {
            ORBRas.orbTrcLogger.trace(4112L, traceThis, 
              "is_a_byServer:1602", "cached true");
          }
          return true;
        }
      }
      for (int i = 0; i < numFalses; i++)
      {
        if (where == isAFalses[i])
        {
          if (ORBRas.isTrcLogging)
          {
            ORBRas.orbTrcLogger.trace(4112L, traceThis, 
              "is_a_byServer:1612", "cached false");
          }
          return false;
        }
      }
    } // end of checking the cache

    // The _is_a request carries the repository id as its only argument.
    request = createRequest(self, "_is_a", false);
    request.write_string(repid);

    ClientResponse res;
    try
    {
      res = invoke(request);
      if (res.isSystemException())
      {
        throw res.getSystemException();
      }

      // where is -1 for an id never seen, which makes addDestStringToCache append it to the shared
      // list.
      boolean result = res.read_boolean();
      addDestStringToCache(repid, result, where);
      return result;
    }
    catch (RemarshalException ex)
    {
      if (ORBRas.isTrcLogging)
      {
        ORBRas.orbTrcLogger.trace(8208L, traceThis, 
          "is_a_byServer:1640", ex.toString());
      }
      return is_a(self, repid);
    }
  }

  /**
   * Appends a new id under the shared list's lock, then stores its index in the true or false
   * list, growing a full list to one and a half times its size plus one. Example: a full list of
   * 10 grows to 16, then 25.
   */
  private void addDestStringToCache(String repid, boolean b, int where)
  {
    if (where == -1)
    {
      synchronized (isACache)
      {
        isACache.addElement(repid);
        where = isACache.size() - 1;
      }
    }
    if (b == true)
    {
      if (numTrues == isATrues.length)
      {
        int[] temp = new int[(numTrues * 3) / 2 + 1];
        System.arraycopy(isATrues, 0, temp, 0, isATrues.length);
        isATrues = temp;
      }
      isATrues[numTrues++] = where;
    }
    else
    {
      if (numFalses == isAFalses.length)
      {
        int[] temp = new int[(numFalses * 3) / 2 + 1];
        System.arraycopy(isAFalses, 0, temp, 0, isAFalses.length);
        isAFalses = temp;
      }
      isAFalses[numFalses++] = where;
    }
  }

  /**
   * OBJECT_NOT_EXIST or OBJ_ADAPTER, whether returned in the reply or thrown, means the object is
   * gone; other system exceptions propagate. A remarshal reruns the whole check.
   */
  public boolean non_existent(org.omg.CORBA.Object self)
  {
    if (ORBRas.isTrcLogging)
    {
      ORBRas.orbTrcLogger.entry(4100L, traceThis, 
        "non_existent:1696", 
          ((self == null) ? null : self.getClass()));
    }
    try
    {
      ClientResponse response = invoke(createRequest
                                      (self, "_non_existent", false));
      if (response.isSystemException())
      {
        SystemException sysex = response.getSystemException();
        if (sysex instanceof OBJECT_NOT_EXIST)
        {
          if (ORBRas.isTrcLogging)
          {
            ORBRas.orbTrcLogger.trace(8208L, traceThis, 
              "non_existent:1712", sysex.toString());
          }
          return true;
        }

        else if (sysex instanceof OBJ_ADAPTER)
        {
          if (ORBRas.isTrcLogging)
          {
            ORBRas.orbTrcLogger.trace(8208L, traceThis, 
              "non_existent:1722", sysex.toString());
          }
          return true;
        }

        ORBRas.orbTrcLogger.exception(4104L, traceThis, 
          "non_existent:1730", sysex);
        throw sysex;
      }

      // A normal reply carries the server's answer as a boolean.
      boolean result = response.read_boolean();
      if (ORBRas.isTrcLogging)
      {
        ORBRas.orbTrcLogger.exit(4100L, traceThis, 
          "non_existent:1740", String.valueOf(result));
      }
      return result;

    }
    catch (RemarshalException ex)
    {
      if (ORBRas.isTrcLogging)
      {
        ORBRas.orbTrcLogger.trace(8208L, traceThis, 
          "non_existent:1749", ex.toString());
      }
      boolean result = non_existent(self);
      if (ORBRas.isTrcLogging)
      {
        ORBRas.orbTrcLogger.exit(4100L, traceThis, 
          "non_existent:1756", String.valueOf(result));
      }
      return result;
    }
    catch (SystemException ex)
    {
      if (ex instanceof OBJECT_NOT_EXIST)
      {
        if (ORBRas.isTrcLogging)
        {
          ORBRas.orbTrcLogger.trace(8208L, traceThis, 
            "non_existent:1767", ex.toString());
        }
        return true;
      }

      else if (ex instanceof OBJ_ADAPTER)
      {
        if (ORBRas.isTrcLogging)
        {
          ORBRas.orbTrcLogger.trace(8208L, traceThis, 
            "non_existent:1777", ex.toString());
        }
        return true;
      }

      ORBRas.orbTrcLogger.exception(4104L, traceThis, 
        "non_existent:1785", ex);
      throw ex;
    }
  }

  /**
   * The returned ClientRequest is also the OutputStream that the stub marshals arguments into and
   * later passes back to invoke(Object, OutputStream).
   */
  public OutputStream request(org.omg.CORBA.Object self, 
    String operation, boolean responseExpected)
  {
    if (ORBRas.isTrcLogging)
    {
      ORBRas.orbTrcLogger.entry(4100L, traceThis, "request:1824", 
        operation, ((self == null) ? null : self.getClass()));
    }
    if (ORBRas.isTrcLogging)
    {
      ORBRas.orbTrcLogger.exit(4100L, traceThis, "request:1831");
    }
    return (OutputStream) createRequest(self, operation, !responseExpected);
  }

  /**
   * Reports every object as remote.
   */
  public boolean is_local(org.omg.CORBA.Object self)
  {
    if (ORBRas.isTrcLogging)
    {
      ORBRas.orbTrcLogger.entry(4100L, traceThis, "is_local:1856", 
        ((self == null) ? null : self.getClass()));
    }
    if (ORBRas.isTrcLogging)
    {
      ORBRas.orbTrcLogger.exit(4100L, traceThis, "is_local:1863", 
        "false");
    }
    return false;
  }

  /**
   * Returns the codebase recorded in the IOR, or null when no IOR is set.
   */
  public final String get_codebase(org.omg.CORBA.Object self)
  {
    if (ORBRas.isTrcLogging)
    {
      ORBRas.orbTrcLogger.entry(4100L, traceThis, 
        "get_codebase:1881", ((self == null) ? null : self.getClass()));
    }
    String codebase = null;
    if (ior != null)
    {
      codebase = ior.getCodebase();
    }
    if (ORBRas.isTrcLogging)
    {
      ORBRas.orbTrcLogger.exit(4100L, traceThis, "get_codebase:1894", 
        codebase);
    }
    return codebase;
  }

  /**
   * Returns the stringified IOR, or null before an IOR is set.
   */
  public final String toString()
  {
    if (ior != null)
    {
      return ior.stringify();
    }
    else
    {
      return null;
    }
  }

  /**
   * Synchronized so callers waiting on the lock find the flag already cleared and skip a second
   * locate. The first caller resolves the original IOR through GIOP, and the target counts as
   * direct when the answer is equivalent to it; otherwise nIOR comes back unchanged.
   */
  private final synchronized IOR locate(ClientGIOP giop, IOR nIOR)
  {
    if (this.needLocateRequest)
    {
      this.isDirect = false;
      this.locatedIOR = giop.locate(this.ior, this);
      this.isDirect =
      this.ior.isEquivalent(this.locatedIOR);
      this.needLocateRequest = false;
      nIOR = this.locatedIOR;
    }
    return nIOR;
  }

  /**
   * Create a new request on the target, retrying retryable system exceptions
   * up to requestRetriesCount times.
   */
  private final ClientRequest _createRequest(org.omg.CORBA.Object self, 
    IOR target, String op, boolean responseExpected, Request doiRequest)
  {
    ClientRequest clientRequest = null;
    ClientGIOP giop = orb.getClientGIOP();

    // A request is retried only when the system exception is retryable,
    // i.e. the request was not completed before the exception was thrown.
    // The delay between retries tolerates interrupts.

    int exceptionStatus = 0;
    // exceptionStatus counts attempts from 0 through requestRetriesCount, so a count of 2 allows
    // three tries; the last failure, or any failure that is not retryable, is rethrown from the
    // catch.
    for (; exceptionStatus <= this.requestRetriesCount; exceptionStatus++)
    {
      try
      {
        // A locate request resolves the target before the first attempt, and again after a failed
        // attempt that re-enabled it.
        if (this.needLocateRequest)
        {
          target = locate(giop, target);
        }

        clientRequest = giop.createRequest(target, op, responseExpected, 
          self, this, doiRequest);

        break; // no exception, we're out of here
      }
      catch (RuntimeException ex)
      {
        if ((exceptionStatus >= this.requestRetriesCount) || !exceptionIsRetryable(ex))
        {
          if (ORBRas.isTrcLogging)
          {
            ORBRas.orbTrcLogger.exception(4104L, traceThis, 
              "_createRequest:1974", ex);
          }
          throw ex;
        }

        if (ORBRas.isTrcLogging)
        {
          ORBRas.orbTrcLogger.trace(8208L, traceThis, 
            "_createRequest:1953", ex.toString());
        }

        // A failed attempt asks for a new locate unless the target is known to be direct or the
        // ORB disables locate requests.
        this.needLocateRequest =
          (!isDirect) && (orb.getLocateRequest());

        if ((requestRetriesDelay > 0)
          && (!(ex instanceof NO_PERMISSION)))
        {
          if (ORBRas.isTrcLogging)
          {
            ORBRas.orbTrcLogger.trace(8208L, traceThis, 
              "_createRequest:1962", 
                new StringBuffer().append("Sleeping: Delay(").append(requestRetriesDelay).append(
                ")").toString());
          }
          _CDSleep(requestRetriesDelay);
        }
      }
    } // end of for loop

    if (exceptionStatus > this.requestRetriesCount)
    {
      // should not be reachable
      INTERNAL e = new INTERNAL(
          "Reached unreachable code: requestRetriesCount=" + 
          this.requestRetriesCount);
      ORBRas.orbTrcLogger.exception(4104L, traceThis, 
        "_createRequest:1987", e);
      throw e;
    }

    return clientRequest;
  }

  /** Create a new request on the target chosen by the WLM plugin. A request
   ** that is not being retried asks the plugin for its next target first. If
   ** creation fails, the plugin is asked for another target until it has none,
   ** and then the exception is rethrown.
   */
  private final ClientRequest _createRequest_WLM(org.omg.CORBA.Object self, 
    IOR target, String op, boolean responseExpected, Request doiRequest, boolean fromDII)
  {
    IOR nextIOR = null;
    ClientRequest clientRequest = null;
    ClientGIOP giop = orb.getClientGIOP();

    // The PI current holds the last WLM-chosen target for this delegate; a new request passes it,
    // or locatedIOR when none is set, to getNextTarget and stores the answer back.
    nextIOR = this.piCurrent.getIOR(this);
    if (ORBRas.isTrcLogging)
    {
      ORBRas.orbTrcLogger.trace(8208L, traceThis, 
        "_createRequest_WLM:2008", "<piCurrent.getIOR nextIOR", nextIOR);
    }

    if (!fromDII)
    { // only for newly created requests (not retried)
      if (nextIOR != null)
      {
        if (ORBRas.isTrcLogging)
        {
          ORBRas.orbTrcLogger.trace(8208L, traceThis, 
            "_createRequest_WLM:2018", ">WLMClient.getNextTarget nextIOR");
        }
        nextIOR = this.WLMClient.getNextTarget(this, nextIOR);
      }
      else
      {
        if (ORBRas.isTrcLogging)
        {
          ORBRas.orbTrcLogger.trace(8208L, traceThis, 
            "_createRequest_WLM:2028", 
              ">WLMClient.getNextTarget locatedIOR", this.locatedIOR);
        }
        nextIOR = this.WLMClient.getNextTarget(this, this.locatedIOR);
      }

      if (ORBRas.isTrcLogging)
      {
        ORBRas.orbTrcLogger.trace(8208L, traceThis, 
          "_createRequest_WLM:2038", ">piCurrent.setIOR nextIOR", 
            ((nextIOR == null) ? null : nextIOR.stringify()), nextIOR);
      }
      this.piCurrent.setIOR(this, nextIOR);
    }

    // A null from the plugin, or from the PI current on a retried request, falls back to the
    // target given by createRequest.
    if (nextIOR == null)
    {
      nextIOR = target;

      if (ORBRas.isTrcLogging)
      {
        ORBRas.orbTrcLogger.trace(8208L, traceThis, 
          "_createRequest_WLM:2051", "nextIOR from targetIOR", 
            ((nextIOR == null) ? null : nextIOR.stringify()), nextIOR);
      }
    }

    boolean retry = true;

    while (retry)
    {
      retry = false;

      try
      {
        clientRequest = giop.createRequest(nextIOR,
          op, responseExpected, self, this, doiRequest);
      }
      catch (SystemException ex)
      {
        // Only SystemException is offered to the plugin, and other runtime exceptions leave
        // directly. No attempt limit applies: the loop runs until creation succeeds or the plugin
        // returns null.
        if (ORBRas.isTrcLogging)
        {
          ORBRas.orbTrcLogger.trace(8208L, traceThis, 
            "_createRequest_WLM:2067", ">WLMClient.handleRemoteException nextIOR", 
              nextIOR, ex.toString());
        }
        nextIOR = this.WLMClient.handleRemoteException(this, nextIOR, 
            ex);
        if (ORBRas.isTrcLogging)
        {
          ORBRas.orbTrcLogger.trace(8208L, traceThis, 
            "_createRequest_WLM:2077", 
              "<WLMClient.handleRemoteException nextIOR", 
                ((nextIOR == null) ? null : nextIOR.stringify()), nextIOR);
        }

        if (null == nextIOR)
        {
          throw ex;
        }
        if (ORBRas.isTrcLogging)
        {
          ORBRas.orbTrcLogger.trace(8208L, traceThis, 
            "_createRequest_WLM:2089", ">piCurrent.setIOR nextIOR");
        }
        this.piCurrent.setIOR(this, nextIOR);
        retry = true;
      }
    } // end of while loop

    return clientRequest;
  }

  /**
   * Interruption ends the wait early and is only traced; Thread.sleep has already cleared the
   * thread's interrupt status.
   */
  private void _CDSleep(int sleepTime)
  {
    try
    {
      Thread.sleep(sleepTime);
    }
    catch (InterruptedException ex)
    {
      if (ORBRas.isTrcLogging)
      {
        ORBRas.orbTrcLogger.trace(8208L, traceThis, "_CDSleep:2114", 
          "Interrupted Sleep", ex.toString());
      }
    }
  }

  /**
   * Retryable means a system exception with COMPLETED_NO that is COMM_FAILURE, TRANSIENT,
   * NO_RESOURCES or NO_PERMISSION; any other runtime exception is not retried.
   */
  private static boolean exceptionIsRetryable(RuntimeException ex)
  {
    return ((ex instanceof SystemException) && 
           ((((SystemException) ex).completed == CompletionStatus.COMPLETED_NO) && 
           ((ex instanceof COMM_FAILURE) || (ex instanceof TRANSIENT) || 
           (ex instanceof NO_RESOURCES) || (ex instanceof NO_PERMISSION))));
  }
  
  /**
   * Turns a missing class into NoClassDefFoundError carrying the lookup's message.
   */
  static Class loadClass(String className) {
	  try {
		  return Class.forName(className);
	  } catch (ClassNotFoundException e)
	  {
		  NoClassDefFoundError err = new NoClassDefFoundError(e.getMessage());
		  throw err;
	  }
  }

}
