/*
 * Server-side subcontract for POA objects: it turns an incoming request into a reply, and it also
 * builds and locates object references. dispatch first surfaces any exception left by server
 * interceptors and rejects keys from another transient server. It then calls internalDispatch,
 * which resolves the POA from the name in the object key, borrows a servant, passes it to
 * dispatchToServant and gives it back afterwards. Failures travel up as exceptions, and dispatch
 * converts each kind into a system-exception, unknown-exception or location-forward reply. getPOA
 * walks the length-prefixed POA name path down from the RootPOA, and locate uses the same lookup
 * to tell whether a key still names a reachable servant.
 */
package com.ibm.rmi.poa;

import com.ibm.CORBA.iiop.ClientSubcontract;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.ServerDelegate;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.IOR;
import com.ibm.rmi.corba.SpecialMethod;
import com.ibm.rmi.iiop.CancelRequestException;
import com.ibm.rmi.iiop.ServerRequestImpl;
import com.ibm.rmi.pi.ForwardRequestWrapper;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;
import com.ibm.rmi.util.Utility;

import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableServer.DynamicImplementation;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAPackage.AdapterNonExistent;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

public class GenericPOAServerSC extends ServerDelegate {

    public boolean isTransient() {
        // True only when the inherited id equals 21; dispatch checks server ids only in that case.
        return (id == 21);
    }

    public ServerResponse dispatch(ServerRequest request) {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(0x1004, this, "dispatch:110");
        }


        Throwable exception = null;

        ServerRequestInfoImpl info = null;
        InterceptorManager interceptorManager = orb.getInterceptorManager();
        // Interceptor state is set up only when server interceptors are registered; otherwise info
        // stays null, and dispatchToServant reads it only under the same check or passes it along.
        if (interceptorManager.haveServerInterceptors()) {
            info = ((ServerRequestImpl) request).getServerRequestInfo();
            interceptorManager.setThreadCurrent(info.getRequestCurrent());
            // An exception raised earlier by an interceptor is caught here rather than thrown, so
            // it skips the key checks below and is rethrown inside the later try, where it is
            // mapped to a reply like any dispatch failure.
            try {
                ((ServerRequestImpl) request).throwInterceptorException();
            } catch (Throwable e) {
                exception = e;
            }
        }
        if (exception == null) {
            ObjectKey key = new ObjectKey(request.getObjectKey());
            int serverId = key.getServerId();
            // Keys minted by a different transient server are rejected before dispatch, and this
            // OBJECT_NOT_EXIST leaves dispatch directly instead of becoming a reply. Example: a
            // key with server id 5 reaching an ORB whose transient id is 7 fails here.
            if (isTransient() && (serverId != orb.getTransientServerId())) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.exit(0x1004,
                            this,
                            "dispatch:141");
                }
                throw new OBJECT_NOT_EXIST("BAD_SERVER_ID (2)", 1229126659,
                        CompletionStatus.COMPLETED_NO);
            }

            // Discard any remaining service contexts
            ((ServerRequestImpl) request).consumeServiceContexts();
        }

        //
        // Decode the target, determine its type, and delegate to the
        // appropriate method
        //

        ServerResponse resp = null;
        try {
            // Rethrowing the saved interceptor exception sends it through the same catch chain as
            // a dispatch failure.
            if (exception != null) {
                throw exception;
            }

            resp = internalDispatch(request, interceptorManager, info);

        } catch (CancelRequestException cre) {
            // Cancellation is never turned into a reply; it propagates to the caller, including
            // when it arrives wrapped in an UnknownException.
            throw cre;
        } catch (UnknownException uex) {

            if (uex.originalEx instanceof CancelRequestException) {
                throw (CancelRequestException) uex.originalEx;
            }
            ORBRas.orbTrcLogger.trace(0x1008, this, "dispatch:168", request.getOperationName(), uex.originalEx);
            // Other UnknownExceptions already carry their cause, so they become an
            // unknown-exception reply as they are.
            resp = request.createUnknownExceptionResponse(uex);
        } catch (ThreadDeath death) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(0x1004, this, "dispatch:179");
            }
            throw death;
        } catch (Throwable ex) {

            ORBRas.orbTrcLogger.trace(0x1008, this, "dispatch:187", request.getOperationName(), ex);

            // System exceptions become system-exception replies, both forward forms become
            // location-forward replies to the IOR of the forward object, and anything else is
            // wrapped in UnknownException.
            if (ex instanceof SystemException) {
                resp = request.createSystemExceptionResponse((SystemException) ex, null);
            } else if (ex instanceof ForwardRequest) {

                org.omg.CORBA.Object fwdRef = ((ForwardRequest) ex).forward;

                resp = request.createLocationForward(orb.objectToIOR(fwdRef), null);
            } else if (ex instanceof ForwardRequestWrapper) {

                // The wrapper holds a PortableInterceptor ForwardRequest, whose forward field is
                // the target object.
                org.omg.CORBA.Object fwdRef = ((ForwardRequestWrapper) ex).forward.forward;

                resp = request.createLocationForward(orb.objectToIOR(fwdRef), null);
            } else {
                resp = request.createUnknownExceptionResponse(new UnknownException(ex));
            }
        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(0x1004, this, "dispatch:213");
        }
        return resp;
    }

    private ServerResponse internalDispatch(ServerRequest request,
            InterceptorManager interceptorManager,
            ServerRequestInfoImpl info) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(0x1004, this, "internalDispatch");
        }

        Servant servant = null;
        ServerResponse resp;
        String operation = request.getOperationName();
        byte[] key = request.getObjectKey();
        ObjectKey okey = new ObjectKey(key);
        byte[] objectId = okey.getUserKey();
        byte[] poaname = okey.getPOAName();
        CookieHolder cookieHolder = new CookieHolder();
        // Minor code for the OBJ_ADAPTER thrown below: it keeps this first value if getServant
        // fails and switches to the second once a servant was obtained, so the code tells a lookup
        // failure from a dispatch failure.
        int minorCode = 1229126568;
        // getPOA runs outside the try, so a missing POA sends its OBJ_ADAPTER straight to dispatch
        // without reaching returnServant.
        POAImpl poa = (POAImpl) getPOA(poaname);
        try {
            servant = poa.getServant(objectId, cookieHolder, operation);
            minorCode = 1229126570;

            resp = dispatchToServant(poa, servant, request, interceptorManager, info);

        } catch (POADestroyed poaest) {
            // A POA destroyed during the call is retried from scratch, and the recursive call
            // resolves the POA by name again; the finally block below still runs after the retry
            // returns, and servant may be null here.
            return internalDispatch(request, interceptorManager, info);
        } catch (org.omg.PortableServer.ForwardRequest fex) {

            // A servant manager's ForwardRequest is answered with a location forward built from
            // the marshalled form of the forward reference's delegate, which must be a
            // ClientSubcontract.
            ObjectImpl fwdRef = (ObjectImpl) fex.forward_reference;
            ClientSubcontract sc =
                    (ClientSubcontract) fwdRef._get_delegate();

            byte[] fwdObjKey = sc.marshal();

            resp = request.createLocationForward(fwdObjKey, null);
        } catch (SystemException ex) {
            ORBRas.orbTrcLogger.trace(0x1008, this, "internalDispatch:260", request.getOperationName(), ex);
            // System exceptions keep their own minor code and completion status.
            throw ex;
        } catch (Throwable ex) {
            ORBRas.orbTrcLogger.trace(0x1008, this, "internalDispatch:269", request.getOperationName(), ex);
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(0x1004, this, "internalDispatch:277");
            }
            // Every other failure becomes OBJ_ADAPTER with COMPLETED_NO and the minor code chosen
            // above.
            throw new OBJ_ADAPTER(ex.toString(),
                    minorCode,
                    CompletionStatus.COMPLETED_NO);
        } finally {
            // Runs on every exit from the try, so a borrowed servant is given back whether
            // dispatch succeeded, forwarded or failed; servant is null when getServant did not
            // return.
            poa.returnServant(servant, objectId, cookieHolder, operation);
        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(0x1004, this, "internalDispatch:287");
        }
        return resp;
    }

    /**
     * Finds the POA named by the given POA id, starting at the RootPOA.
     */
    public POA getPOA(byte[] poaId) {

        // An empty id names the RootPOA itself.
        POAImpl poa = (POAImpl) getRootPOA();
        // The id is a sequence of entries, each a length byte followed by that many name bytes,
        // resolved child by child from the root. Example: bytes {1,'A',2,'B','C'} find child "A"
        // under the RootPOA and then "BC" under "A".
        for (int i = 0; i < poaId.length; /* Increment inside */) {

            int nameLen = (new Byte(poaId[i])).intValue();
            i++;
            byte[] b = new byte[nameLen];
            System.arraycopy(poaId, i, b, 0, nameLen);
            // Name bytes are decoded with the platform default charset.
            String name = new String(b);
            i += nameLen;

            // A missing child POA and any other non-system failure both surface as OBJ_ADAPTER
            // with COMPLETED_NO, each with its own minor code, while system exceptions pass
            // through.
            try {
                poa = (POAImpl) poa.find_POA(name, true, true);
            } catch (AdapterNonExistent e) {
                ORBRas.orbTrcLogger.exception(0x1008, this, "getPOA:311", e);
                throw new OBJ_ADAPTER(1229126567,
                        CompletionStatus.COMPLETED_NO);
            } catch (SystemException e) {
                ORBRas.orbTrcLogger.exception(0x1008, this, "getPOA:320", e);
                throw e;
            } catch (Exception e) {
                ORBRas.orbTrcLogger.exception(0x1008, this, "getPOA:328", e);
                throw new OBJ_ADAPTER(1229126556,
                        CompletionStatus.COMPLETED_NO);
            }

            // A null result from find_POA is treated like a lookup failure.
            if (poa == null) {
                throw new OBJ_ADAPTER(1229126556,
                        CompletionStatus.COMPLETED_NO);
            }
        }
        return poa;
    }

    /**
     * Resolve the RootPOA reference
     */
    private POA getRootPOA() {
        // Resolved again on every call; any failure to resolve becomes OBJ_ADAPTER with
        // COMPLETED_NO.
        try {
            org.omg.CORBA.Object obj = orb.resolve_initial_references("RootPOA");
            return (POA) obj;
        } catch (Exception e) {
            ORBRas.orbTrcLogger.exception(0x1008, this, "getRootPOA:349", e);
            throw new OBJ_ADAPTER(e.toString(),
                    1229126567,
                    CompletionStatus.COMPLETED_NO);
        }

    }

    /**
     * Dispatches the request to a special method, an InvokeHandler servant
     * or a DynamicImplementation servant.
     */
    private ServerResponse dispatchToServant(POAImpl poa,
            Servant servant,
            ServerRequest request,
            InterceptorManager interceptorManager,
            ServerRequestInfoImpl info) throws Throwable {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(0x1004, this, "dispatchToServant:368");
        }


        ServerResponse resp = null;
        String operation = request.getOperationName();

        // Special methods are matched by operation name before the servant's type is examined, so
        // they take precedence over the servant's own skeleton.
        if (SpecialMethod.isSpecialMethod(operation)) {
            // When interceptors are present, the receive-request interception points run after the
            // target and POA are recorded in the request info and before the servant is invoked.
            if (interceptorManager.haveServerInterceptors()) {
                info.setTarget(servant);
                info.setPOA(poa);
                interceptorManager.iterateReceiveRequest(info);
            }
            SpecialMethod m = SpecialMethod.getSpecialMethod(operation);
            resp = m.invoke(servant, request);
        } else if (servant instanceof InvokeHandler) {
            if (interceptorManager.haveServerInterceptors()) {
                info.setTarget(servant);
                info.setPOA(poa);
                interceptorManager.iterateReceiveRequest(info);
            }
            InvokeHandler ih = (InvokeHandler) servant;
            // The request object serves both as the argument stream and as the response handler,
            // and the stream the skeleton returns is the reply.
            resp = (ServerResponse) ih._invoke(operation, (InputStream) request, request);
        } else {
            //
            // Dynamic implementation: create the ServerRequest
            //
            com.ibm.rmi.corba.ServerRequestImpl serverRequestImpl =
                    new com.ibm.rmi.corba.ServerRequestImpl(request,
                    orb,
                    interceptorManager,
                    info,
                    servant);
            // Any servant that is neither a special-method target nor an InvokeHandler is taken to
            // be a DynamicImplementation; here the interceptor info goes to the request wrapper
            // instead of being iterated.
            DynamicImplementation dynamicImpl = (DynamicImplementation) servant;
            java.io.InputStream in = (java.io.InputStream) request;
            dynamicImpl.invoke(serverRequestImpl);

            // checkResultCalled yields the exception the servant set, or null for a normal result.
            Any ex = serverRequestImpl.checkResultCalled();
            if (ex == null) {
                // there is no exception, so we create a normal reply
                resp = request.createResponse(null);
                // and marshal the result into the reply
                serverRequestImpl.marshalReplyParams((OutputStream) resp);
            } else if (Utility.isSystemException(ex.type().id())) {
                // System exceptions are recognised by repository id, decoded back into a
                // SystemException and sent as a system-exception reply.
                InputStream exIn = (InputStream) ex.create_input_stream();
                SystemException sysEx = Utility.readSystemException(exIn);

                resp = request.createSystemExceptionResponse(sysEx, null);
            } else {
                // Any other exception is treated as a user exception, and its value is written
                // straight into the user-exception reply.
                resp = request.createUserExceptionResponse(null);
                ex.write_value((OutputStream) resp);
            }
        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(0x1004, this, "dispatchToServant:444");
        }
        return resp;
    }

    /**
     * Builds the delegate for a new reference: the system key combines the POA id and user id, and
     * the IOR pairs that key with this server's IIOP profile, the repository id and the owning
     * POA.
     */
    Delegate createDelegate(String repositoryId,
            byte[] userId,
            byte[] poaId,
            POAImpl poaImpl) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(0x1004, this, "createDelegate:457");
        }
        byte[] okey = constructSystemKey(poaId, userId);
        ClientSubcontract trans = getClientDelegate(okey,
                new IOR(orb,
                repositoryId,
                getServerIIOPProfile(),
                okey,
                null,
                poaImpl));

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(0x1004, this, "createDelegate:471");
        }
        return (Delegate) trans;
    }

    /**
     * Tells whether an object key names something this server can serve: a foreign server id, an
     * unknown POA path or a user key the POA cannot resolve each raise OBJECT_NOT_EXIST with
     * COMPLETED_NO, and a null return means the key was accepted.
     */
    public com.ibm.CORBA.iiop.IOR locate(byte[] objectKey)
    {
        ObjectKey key = new ObjectKey(objectKey);
        int serverId = key.getServerId();
        // Unlike dispatch, this check runs whether or not isTransient is true.
        if (serverId != orb.getTransientServerId()) { // BAD_SERVER_ID
            throw new OBJECT_NOT_EXIST("BAD_SERVER_ID (1)", 1229126658, CompletionStatus.COMPLETED_NO);
        }
        byte[] pid = key.getPOAName();
        POAImpl poa = null;
        try {
            poa = (POAImpl) getPOA(pid);
        } catch (OBJ_ADAPTER e) { // SERVANT_NOT_FOUND
            throw new OBJECT_NOT_EXIST("SERVANT_NOT_FOUND (2)", 1229126674, CompletionStatus.COMPLETED_NO);
        }

        boolean ok = poa.canGetServant(key.getUserKey());
        if (!ok) { //SERVANT_NOT_FOUND
            throw new OBJECT_NOT_EXIST("SERVANT_NOT_FOUND (2)", 1229126674, CompletionStatus.COMPLETED_NO);
        }
        return null;

    }

    /**
     * Pairs this server subcontract with the client delegate type used for its references.
     */
    public Class getClientSubcontractClass() {
        return GenericPOAClientSC.class;
    }

    public boolean isServantSupported() {
        return false;
    }

    public Object getServant(byte[] objectKey) {
        throw new OBJ_ADAPTER("GenericPOAServerSC.getServant not implemented",
                1229126572,
                CompletionStatus.COMPLETED_MAYBE);
    }

    public void destroyObjref(Object obj) {
        throw new OBJ_ADAPTER("GenericPOAServerSC.destroyObjref not implemented",
                1229126572,
                CompletionStatus.COMPLETED_MAYBE);
    }

    public Object createObjref(byte[] objectKey, Object servant) {
        throw new OBJ_ADAPTER("GenericPOAServerSC.creatObjref not implemented",
                1229126572,
                CompletionStatus.COMPLETED_MAYBE);
    }
}
