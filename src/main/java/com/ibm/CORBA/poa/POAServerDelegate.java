package com.ibm.CORBA.poa;

import com.ibm.CORBA.iiop.ExtendedServerRequestInfo;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.UserKey;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.corba.ClientSubcontract;
import com.ibm.rmi.corba.ServerRequestImpl;
import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.iiop.CancelRequestException;
import com.ibm.rmi.iiop.ServerRequestReader;
import com.ibm.rmi.pi.ForwardRequestWrapper;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;
import com.ibm.rmi.poa.POADestroyed;
import com.ibm.rmi.poa.POAImpl;
import com.ibm.rmi.util.Utility;

import java.rmi.Remote;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableServer.DynamicImplementation;
import org.omg.PortableServer.ForwardRequest;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

/**
 * Represents the base server object adapter implementation for an object
 * exported through a POA. This class
 * is used by the server subcontract.
 */
public class POAServerDelegate extends ServerDelegate
{
    /**
     * Used as the class name in every trace and first-failure-data-capture record this class
     * writes.
     */
    private static final String CLASS = com.ibm.CORBA.poa.POAServerDelegate.class.getName();

    /** Indicates whether the subcontract id marks transient objects.
     * @return boolean
     */   
    public final boolean isTransient() {
        // A true result turns on the server id check in getPOAServant and dispatch.
        return (id == 0x00000015);
    }

    /**
     * Does nothing.
     */
    protected final void setObjectManager() {}

    /**
     * Returns a servant object from an object key description.
     * This method is used by the POA server subcontract to retrieve a
     * servant based on a requested ID and operation. Throws an exception
     * if there are any errors resolving the servant object.
     * @param oid object key
     * @param info request information, including the operation name
     * @exception ForwardRequest If the object has been moved to a new location
     * @exception POADestroyed The POA is being destroyed
     */
    public InvokeHandler getPOAServant(ObjectKey oid, ExtendedServerRequestInfo info)
        throws ForwardRequest, POADestroyed
    {
        if (Trc.enabled()) Trc.begin(Trc.FINEST, CLASS, "getPOAServant:130");

        byte[] oaid = oid.getPOAName();
        UserKey key = oid.getUserKeyObject();
        InterceptorManager ipm = (InterceptorManager)getOrb().getInterceptorManager();
        int rServerId = oid.getServerId();
        // A transient reference is served only when its server id equals this ORB's id. Otherwise
        // it is rejected as OBJECT_NOT_EXIST before any POA lookup.
        if (isTransient() && rServerId != getOrb().getServerId()) {
          if (Trc.enabled()) Trc.fail(CLASS, "getPOAServant:142");
          SystemException ex = new OBJECT_NOT_EXIST("BAD_SERVER_ID (2):0x" +
                                          Integer.toHexString(rServerId),
                                          1229126659,
                                          CompletionStatus.COMPLETED_NO);
          throw ex;
        }
        // POA, cookie, operation and object id are kept on the returned object so that
        // releasePOAServant can run post-invoke and return the servant with the same values.
        POAServantObject so = new POAServantObject(getOrb());

        so.poa = (POAImpl)POAImpl.getPOA(getOrb(), oaid);
        so.cookieHolder = new CookieHolder();
        so.method       = info.operation();
        so.objectId     = key.getBytes();
        so.servant      = so.poa.getServant(so.objectId, so.cookieHolder, so.method);

        // info is cast to ServerRequestInfoImpl only when server interceptors exist. The target
        // and POA are set so that interceptors can see them.
        if (ipm.haveServerInterceptors()) {
          ServerRequestInfoImpl sri = (ServerRequestInfoImpl)info;
          sri.setTarget(so.servant);
          sri.setPOA(so.poa);
          ipm.setThreadCurrent(sri.getRequestCurrent());
        }

        if (Trc.enabled()) Trc.complete(Trc.FINEST, CLASS, "getPOAServant:168");
        return so;
    }

    /**
     * Releases the servant object that was retrieved for the object
     * described by the object key and operation. This method is used
     * by the POA server subcontract to release a servant after the method
     * invocation has been made on the servant end. Errors during the
     * post-invoke step are ignored; the servant is always returned to its POA.
     * @param servantObject the servant object returned by getPOAServant
     * @param oid object key
     * @param info request information
     */
    public void releasePOAServant(Object servantObject, ObjectKey oid, ExtendedServerRequestInfo info)
    {
        if (Trc.enabled()) Trc.begin(Trc.FINEST, CLASS, "releasePOAServant:181");

        // so stays null if the cast fails, and then the finally block releases nothing.
        POAServantObject so = null;

        try {
            so = (POAServantObject)servantObject;
            doPostinvoke(so.poa, oid, so.servant, so.cookieHolder, so.method);
        } catch (ClassCastException cce) {
            // ignored
        } catch (Exception ex) {
            // ignored
        } finally {
            // The servant is returned whenever a POA was resolved, even when post-invoke threw.
            if (so != null && so.poa != null) so.poa.returnServant(so.objectId);
        }

        if (Trc.enabled()) Trc.complete(Trc.FINEST, CLASS, "releasePOAServant:200");
    }

    public ServerResponse dispatch(ServerRequest r)
    {
        if (Trc.enabled()) Trc.begin(Trc.FINE, CLASS, "dispatch:216");

        ServerResponse response = null ;
        Exception e = null ;
        ServerRequestInfoImpl sri = null;
        ServerRequestReader requestReader = (ServerRequestReader)r;
        // check to see if we need to throw an exception for interceptor
        InterceptorManager ipm = (InterceptorManager)getOrb().getInterceptorManager();
        POAImpl poa = null;
        UserKey key = null;

        try {
            if (ipm.haveServerInterceptors()) {
              // This may rethrow an exception raised earlier by an interceptor. It is turned into
              // a reply by the catch blocks below.
              requestReader.throwInterceptorException();
              sri = requestReader.getServerRequestInfo();
              ipm.setThreadCurrent(sri.getRequestCurrent());
            }
            if (e == null) {
              // Check serverId and consume service contexts
              ObjectKey oid         = requestReader.getObjectKeyObject();
              int       rServerId   = oid.getServerId();
              if (isTransient() && rServerId != getOrb().getServerId()) {
                if (Trc.enabled()) Trc.fail(CLASS, "dispatch:246");
                throw new OBJECT_NOT_EXIST("BAD_SERVER_ID (2):0x" +
                                          Integer.toHexString(rServerId),
                                          1229126659,
                                          CompletionStatus.COMPLETED_NO);
              }

              requestReader.consumeServiceContexts();
            }

            ObjectKey oid = requestReader.getObjectKeyObject();
            key = oid.getUserKeyObject();
            byte[] oaid       = oid.getPOAName();

            // internalDispatch returns null when the POA was destroyed or the request was stalled.
            // In the first case the loop looks the POA up again by name and retries.
            while (response == null) {
              poa = (POAImpl) POAImpl.getPOA(getOrb(), oaid);

              response = internalDispatch(poa, key, requestReader,
                                          ipm, sri);
              if (requestReader.needsDelayedProcessing() == true) {
                if (Trc.enabled()) Trc.complete(Trc.FINE, "Stalling request=" + requestReader.getRequestId() + 
                                                ", operation=" + requestReader.getOperationName(), CLASS, "dispatch:270");
                // Null tells the caller that the request is stalled. The finally block still runs
                // here.
                return null ;
              }
            }
        } catch (CancelRequestException canceledEx) {
          // Propagate the exception to our caller
          throw canceledEx;
        } catch (org.omg.CORBA.portable.UnknownException uex) {
          // Propagate the original exception up, if it's of a certain type.
          if (uex.originalEx instanceof CancelRequestException) {
            // A cancel that was wrapped in UnknownException is unwrapped, so it reaches the caller
            // just like a direct CancelRequestException.
            throw (CancelRequestException)uex.originalEx;
          }

          if (Trc.enabled()) {
            Trc.warn(uex, CLASS, "dispatch:284");
            Trc.warn(requestReader.getOperationName(), uex.originalEx, CLASS, "dispatch:285");
          }
          // Create response from exception
          response = requestReader.createUnknownExceptionResponse(uex);
        } catch (ThreadDeath death) {
          // Don't ffdc ThreadDeath.
          Trc.fail("Caught exception: " + death, CLASS, "dispatch:290");
          throw death;
        } catch (Throwable t) {
          Trc.ffdc("Caught exception during " + requestReader.getOperationName() + ": " + t, CLASS, "dispatch:295");

          // Throwables are mapped to replies. A system exception becomes a system exception reply,
          // and an interceptor forward becomes a location forward. Anything else becomes UNKNOWN
          // if the reader already holds an exception, otherwise an unknown exception reply.
          if (t instanceof SystemException) {
            response = requestReader.createSystemExceptionResponse((SystemException)t);
          } else if (t instanceof org.omg.PortableInterceptor.ForwardRequest) {
            Object obj = ((org.omg.PortableInterceptor.ForwardRequest)t).forward;
            response = requestReader.createLocationForward(getOrb().objectToIOR((org.omg.CORBA.Object)obj));
          } else if (t instanceof ForwardRequestWrapper) {
            Object obj = ((ForwardRequestWrapper)t).forward.forward;
            response = requestReader.createLocationForward(getOrb().objectToIOR((org.omg.CORBA.Object)obj));
          } else if (requestReader.hasException()) {
              UNKNOWN new_e = new UNKNOWN(t.toString());
              new_e.initCause(t);
              response = requestReader.createSystemExceptionResponse(new_e);
          } else {
              UnknownException new_e = new UnknownException(t);
              new_e.initCause(t);
              response = requestReader.createUnknownExceptionResponse(new_e);
          }
        } finally {
            // key is always set before poa, so key is non-null here whenever poa is.
            if (poa != null) poa.returnServant(key.getBytes());
        }

        if (Trc.enabled()) Trc.complete(Trc.FINE, CLASS, "dispatch:326");
        return response;
    }

    private ServerResponse internalDispatch(POAImpl poa, UserKey key, ServerRequestReader r,
                                             InterceptorManager ipm, ServerRequestInfoImpl sri)
    {
      if (Trc.enabled()) Trc.begin(Trc.FINE, CLASS, "internalDispatch:338");

      ServerResponse response = null;
      String operationName = r.getOperationName();

      CookieHolder cookieHolder = new CookieHolder();
      // The minor code records the failure stage. The first value applies while the servant is
      // being resolved, and the second applies after.
      int minorCode = 1229126568;
      try {
        Servant servant = poa.getServant(key.getBytes(), cookieHolder, operationName);
        // Registered before dispatch so that the reader can run post-invoke later with this
        // servant and cookie.
        r.setPostInvoke(this, poa, servant, cookieHolder);

        // The servant is resolved; later failures use a different minor code.
        minorCode = 1229126570;
        // The asynchronous path is taken only for Tie servants whose target the plugin accepts,
        // and only on the first pass, not on a re-dispatch after a stall.
        if (null != asynchPlugin && servant instanceof Tie) {

            Remote target = ((Tie)servant).getTarget();

            if(asynchPlugin.isAsynchServant(target) && !r.needsDelayedProcessing()){

              Object[] args = new Object[2];
              args[0] = getOrb();
              args[1] = r;

              // Invoke on Stall Punt logic.

              if(asynchPlugin.shouldRequestBeStalled(operationName,
                                                     target,
                                                     (InputStream)r,
                                                     args)){

                // The request is marked stalled, and null is returned. dispatch sees
                // needsDelayedProcessing and returns null to its caller.
                r.setDelayedProcessing(true);
                return null;
              } else {

                response = dispatchToServant(poa, servant, r, ipm, sri);
                r.setDelayedProcessing(false);

                return response;
              }
            }
        }

        response = dispatchToServant(poa, servant, r, ipm, sri);

      } catch (POADestroyed ex) {
        // Null makes the dispatch loop fetch the POA again and retry.
        return null;
      } catch (ForwardRequest fr) {
        // A ForwardRequest from a servant manager is answered with a location forward marshalled
        // by the forward reference's own delegate.
        ClientSubcontract csC =
          (ClientSubcontract)((ObjectImpl)fr.forward_reference)._get_delegate();
        response = r.createLocationForward(csC.marshal());

        /*
         *  Catch ForwardRequest object containing an object reference and return it to the client.
         */
      } catch (org.omg.PortableInterceptor.ForwardRequest fr) {
        if(Trc.enabled())
        {
          Trc.warn(r.getOperationName(), fr, CLASS, "internalDispatch:385");
        }

        response = r.createLocationForward(getOrb().objectToIOR(fr.forward));

      } catch (SystemException ex) {
        Trc.ffdc(ex, CLASS, "internalDispatch:389");

        if (Trc.enabled()) Trc.fail(CLASS, "internalDispatch:391");

        // add end_server_intercepter point
        if (ipm.haveServerInterceptors())
          sri.setPOA(poa);
        throw ex;
      } catch (Throwable t) {
        Trc.ffdc("Caught throwable: " + t, CLASS, "internalDispatch:397");
        if (Trc.enabled()) Trc.fail(CLASS, "internalDispatch:399");

        // The servant may already have run, so non-system throwables become OBJ_ADAPTER with
        // COMPLETED_MAYBE and the cause is kept.
        OBJ_ADAPTER new_ex = new OBJ_ADAPTER(t.toString(), minorCode, CompletionStatus.COMPLETED_MAYBE);
        new_ex.initCause(t);
        throw new_ex;
      }

      if (Trc.enabled()) Trc.complete(Trc.FINE, CLASS, "internalDispatch:406");
      return response;
    }

    private ServerResponse dispatchToServant(POAImpl poa, Servant servant, ServerRequestReader r,
                                             InterceptorManager ipm, ServerRequestInfoImpl sri)
      throws Throwable
    {
      if (Trc.enabled()) Trc.begin(Trc.FINE, CLASS, "dispatchToServant:418");

      ServerResponse response = null;

      String operationName = r.getOperationName();

      // check for special methods
      if (SpecialMethod.isSpecialMethod(operationName)) {
        if (ipm.haveServerInterceptors()) {
          sri.setTarget(servant);
          sri.setPOA(poa);
          ipm.iterateReceiveRequest(sri);
        }

          // special method
          return SpecialMethod.getSpecialMethod(operationName).invoke(servant, r);
      } else if (servant instanceof InvokeHandler) {

        if (ipm.haveServerInterceptors()) {
          sri.setTarget(servant);
          sri.setPOA(poa);
          ipm.iterateReceiveRequest(sri);
        }

        InvokeHandler ih = (InvokeHandler)servant;

        // On a re-dispatch after a stall, the reader supplies the handler in place of the servant
        // itself.
        if (r.needsDelayedProcessing())
          ih = r.getAsynchronousInvokeHandler();

        // invoke
        return (ServerResponse)ih._invoke(operationName,
                                               (InputStream)r,
                                               r);
      }
      else {
        // Dynamic implementation
        ServerRequestImpl ds = new ServerRequestImpl(r, getOrb(), ipm, sri, servant);
        ((DynamicImplementation)servant).invoke(ds);
        // A null result means normal completion, and the reply parameters are marshalled.
        // Otherwise the Any holds an exception, and its repository id decides between a system
        // exception reply and a user exception reply.
        Any result = ds.checkResultCalled();

        if (result == null) {
          response = r.createResponse(null);
          // marshal reply
          ds.marshalReplyParams((OutputStream)response);
        } else {
          if (Utility.isSystemException(result.type().id()))
            response = r.createSystemExceptionResponse(Utility.readSystemException(result.create_input_stream()));
          else {
            response = r.createUserExceptionResponse();
            result.write_value((OutputStream)response);
          }
        }
      }

      if (Trc.enabled()) Trc.complete(Trc.FINE, CLASS, "dispatchToServant:489");
      return response;
    }

    public final IOR locate(ObjectKey oid)
    {
        int rServerId = oid.getServerId();
        // Unlike dispatch, this checks the server id whether or not the objects are transient.
        if (rServerId != getOrb().getServerId())
            throw new OBJECT_NOT_EXIST ("BAD_SERVER_ID (1) for key " + oid, 1229126658, CompletionStatus.COMPLETED_NO);
        byte[] oaid = oid.getPOAName();
        com.ibm.rmi.poa.POAImpl poa = null;
        try {
            poa = (com.ibm.rmi.poa.POAImpl)POAImpl.getPOA(getOrb(), oaid);
        } catch (OBJ_ADAPTER e) {
            // A POA that cannot be found is reported as a missing object, not as an adapter error.
            throw new OBJECT_NOT_EXIST ("SERVANT_NOT_FOUND (2) for key " + oid, 1229126674, CompletionStatus.COMPLETED_NO);
        }
        if (!poa.canGetServant(oid.getUserKeyObject().getBytes()))
            throw new OBJECT_NOT_EXIST ("SERVANT_NOT_FOUND (2a) for key " + oid, 1229126674, CompletionStatus.COMPLETED_NO);
        // Null means the object is served here, so no forward IOR is given.
        return null;
    }


    /**
     * Returns the client delegate class for objects exported through a POA.
     */
    public Class getClientSubcontractClass() {
        return com.ibm.CORBA.poa.POAClientDelegate.class;
    }

    /**
     * Returns the server IIOP profile provided by the superclass.
     */
    public final Profile getServerIIOPProfile() {
        return super.getServerIIOPProfile();
    }

    /**
     * Constructs the system key using the superclass implementation.
     * @param uk a user key
     * @param buri additional key bytes
     */
    public final ObjectKey constructSystemKey(UserKey uk, byte[] buri) {
        return super.constructSystemKey(uk, buri);
    }

    /**
     * Runs the POA post-invoke step for the given servant.
     * @param poa this POA
     * @param key object key
     * @param servant the servant
     * @param cookie the cookie
     * @param operation operation name
     * @see org.omg.PortableServer.POA
     */
    public final void doPostinvoke(POA poa, ObjectKey key, java.lang.Object servant, Object cookie, String operation) {
        ((POAImpl) poa).postInvoke((Servant)servant,  key.getUserKeyObject().getBytes(), 
                                  (CookieHolder)cookie, operation);
    }

    /**
     * Throws OBJ_ADAPTER exception.
     * @param oid generic stub ID
     * @exception OBJ_ADAPTER
     */
    public final java.lang.Object getServant(ObjectKey oid) {
        throw new OBJ_ADAPTER("GenericPOAServerSC.getServant not implemented",
                                1229126572,
                                CompletionStatus.COMPLETED_MAYBE);
    }

    /**
     * Throws OBJ_ADAPTER exception.
     * @exception OBJ_ADAPTER
     */
    public final void destroyObjref(java.lang.Object object) {
        throw new OBJ_ADAPTER("GenericPOAServerSC.destroyObjref not implemented",
                                1229126572,
                                CompletionStatus.COMPLETED_MAYBE);
    }

    /**
     * Throws OBJ_ADAPTER exception.
     * @exception OBJ_ADAPTER
     */
    public final java.lang.Object createObjref(UserKey uk, java.lang.Object object, Profile profile) {
        throw new OBJ_ADAPTER("GenericPOAServerSC.creatObjref not implemented",
                                1229126572,
                                CompletionStatus.COMPLETED_MAYBE);
    }

    /**
     * Always returns false.
     */
    public final boolean isServantSupported() {
        return false;
    }
}
