/*
 * Answers every request that reaches this server-side subcontract by redirecting the client to one
 * fixed object reference. dispatch runs any server request interceptors, consumes the request's
 * service contexts, and then replies with a location forward that carries the IOR of objref.
 * locate returns that same IOR for any key. Failures become system exception responses rather than
 * propagating. getServant hands back a servant built once in the constructor, while the setup
 * methods for creating references, the ORB, the id and the client class throw NO_IMPLEMENT.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;

final class INSAgent implements ServerSubcontract {
    private com.ibm.rmi.iiop.ORB orb;
    private String key;
    private org.omg.CORBA.Object objref;
    private INSObjectImpl servant;

    /**
     * The servant is built here once and shared by every getServant call; orb and objref are kept
     * to rebuild the forward IOR on each dispatch and locate.
     */
    public INSAgent(com.ibm.rmi.iiop.ORB orb, String key, org.omg.CORBA.Object objref) {
        this.orb = orb;
        this.key = key;
        this.objref = objref;
        this.servant = new INSObjectImpl();
    }

    /**
     * The forward IOR is recomputed from objref on every call, so the client is always sent to the
     * same target whatever the object key. A SystemException goes back to the client as is. Any
     * other RuntimeException or Throwable is replaced by UNKNOWN with COMPLETED_NO, because no
     * operation has run on the target.
     */
    public ServerResponse dispatch(ServerRequest request) {
        Object contexts = null;
        ServerResponse response;
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "dispatch:117");
        }

        try {
            InterceptorManager interceptorManager = this.orb.getInterceptorManager();
            // Interceptor work is skipped entirely when none are registered. When some are, the
            // thread current is set before anything else so interceptors see this request's slots.
            // An exception raised by throwInterceptorException or by receive_request ends dispatch
            // through the catch blocks below. The target is set to null because no local servant
            // handles the call.
            if (interceptorManager.haveServerInterceptors()) {
                com.ibm.rmi.iiop.ServerRequestImpl requestImpl = (com.ibm.rmi.iiop.ServerRequestImpl)request;
                ServerRequestInfoImpl requestInfo = requestImpl.getServerRequestInfo();
                interceptorManager.setThreadCurrent(requestInfo.getRequestCurrent());
                requestImpl.throwInterceptorException();
                requestInfo.setTarget((org.omg.CORBA.Object)null);
                interceptorManager.iterateReceiveRequest(requestInfo);
            }

            ((com.ibm.rmi.iiop.ServerRequestImpl)request).consumeServiceContexts();
            // Every request is answered with a forward to the real object
            response = request.createLocationForward(this.orb.objectToIOR(this.objref), null);
        } catch (SystemException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "dispatch:146", e);
            response = request.createSystemExceptionResponse(e, null);
        } catch (RuntimeException e) {
            ORBRas.orbTrcLogger.exception(4104L, this, "dispatch:154", e);
            response = request.createSystemExceptionResponse(new UNKNOWN("Caught RuntimeException in INSAgent.dispatch", 1229127329, CompletionStatus.COMPLETED_NO), null);
        } catch (Throwable t) {
            // ThreadDeath is rethrown so that stopping the thread is not turned into an UNKNOWN
            // reply.
            if (t instanceof ThreadDeath) {
                throw (ThreadDeath)t;
            }

            if (t instanceof Exception) {
                ORBRas.orbTrcLogger.exception(4104L, this, "dispatch:169", (Exception)t);
            } else {
                ORBRas.orbTrcLogger.trace(4104L, this, "dispatch:173", t.toString(), t);
            }

            response = request.createSystemExceptionResponse(new UNKNOWN("Caught Throwable in INSAgent.dispatch", 1229127330, CompletionStatus.COMPLETED_NO), null);
        }

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L, this, "dispatch:186");
        }

        return response;
    }

    /**
     * The object key is ignored; every locate resolves to objref's IOR.
     */
    public IOR locate(byte[] objectKey) {
        return this.orb.objectToIOR(this.objref);
    }

    /**
     * Only traces the call; there is nothing held per reference to release.
     */
    public void destroyObjref(Object objref) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "destroyObjref:209", objref);
        }

    }

    /**
     * This and the remaining setup methods trace their entry and then always fail with
     * NO_IMPLEMENT.
     */
    public Object createObjref(byte[] objectKey, Object servant, Profile profile) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "createObjref:223", objectKey, servant);
        }

        throw new NO_IMPLEMENT("createObjref not implemented", 1229125902, CompletionStatus.COMPLETED_NO);
    }

    public Object getServant(byte[] objectKey) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "getServant:242", objectKey);
        }

        return this.servant;
    }

    public void setOrb(com.ibm.CORBA.iiop.ORB orb) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "setOrb:256", orb);
        }

        throw new NO_IMPLEMENT("setOrb not implemented", 1229125907, CompletionStatus.COMPLETED_NO);
    }

    public void setId(int id) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "setId:273", String.valueOf(id));
        }

        throw new NO_IMPLEMENT("setId not implemented", 1229125908, CompletionStatus.COMPLETED_NO);
    }

    public Class getClientSubcontractClass() {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L, this, "getSubcontractClass:290");
        }

        throw new NO_IMPLEMENT("getSubcontractClass not implemented", 1229125909, CompletionStatus.COMPLETED_NO);
    }
}
