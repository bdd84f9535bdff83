package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.iiop.Request;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.poa.POAImpl;

import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.SystemException;
import org.omg.PortableInterceptor.ForwardRequest;

/**
 * A collocated call, as the portable interceptors see it. The client delegate makes one for a
 * local invocation when local client or server interceptors are registered, and drives it:
 * <ol>
 * <li>runRequestInterceptors1 before the servant is looked up: the client send_request points,
 *     then the server receive_request_service_contexts points;</li>
 * <li>runRequestInterceptors2 once the servant is found: the server receive_request points, with
 *     the server's slots made the thread's PICurrent while the servant runs;</li>
 * <li>runResponseInterceptors when the call ends: the server send points, then the client
 *     receive points.</li>
 * </ol>
 * Service contexts the client interceptors add are the request's contexts on the server side, and
 * the contexts the server interceptors add to the reply are seen by the client interceptors.
 */
public class LocalRequest implements Request {
    private static final String CLASS = LocalRequest.class.getName();

    private static int nextRequestId = 0;

    private final ORB orb;
    private final IOR ior;
    private final String operation;
    private final ClientDelegate delegate;
    private final org.omg.CORBA.Object self;
    private final InterceptorManager im;
    private final int requestId;
    private final Map serviceContexts = new HashMap();

    private ClientRequestInfoImpl clientInfo;
    private ServerRequestInfoImpl serverInfo;
    private boolean serverCurrentPushed = false;
    /** What ended the call before the servant ran, or null. */
    private Throwable exception;

    public LocalRequest(ORB orb, IOR ior, String operation, ClientDelegate delegate, org.omg.CORBA.Object self) {
        this.orb = orb;
        this.ior = ior;
        this.operation = operation;
        this.delegate = delegate;
        this.self = self;
        this.im = (InterceptorManager) orb.getInterceptorManager();
        synchronized (LocalRequest.class) {
            this.requestId = ++nextRequestId;
        }
    }

    /**
     * Runs the client send_request points and the server receive_request_service_contexts
     * points.
     */
    public void runRequestInterceptors1() throws ForwardRequest {
        if (Trc.enabled()) Trc.begin1(Trc.FINEST, operation, CLASS, "runRequestInterceptors1");

        if (im.haveLocalClientInterceptors()) {
            clientInfo = (ClientRequestInfoImpl) im.createClientInfo(this, null, delegate, self, null, null, true);
            im.iterateSendRequest(clientInfo);
        }
        if (im.haveLocalServerInterceptors()) {
            serverInfo = (ServerRequestInfoImpl) im.createServerInfo(this, null, null, true);
            im.iterateReceiveContext(serverInfo);
        }

        if (Trc.enabled()) Trc.complete(Trc.FINEST, CLASS, "runRequestInterceptors1");
    }

    /**
     * Runs the server receive_request points. From here until the response points, the thread's
     * PICurrent holds the server's slots.
     */
    public void runRequestInterceptors2() throws ForwardRequest {
        if (serverInfo != null) {
            im.getPICurrent().push();
            serverCurrentPushed = true;
            im.setThreadCurrent(serverInfo.getRequestCurrent());
            im.iterateReceiveRequest(serverInfo);
        }
    }

    /**
     * Records what ended the call before the servant could run.
     */
    public void setException(Throwable t) {
        exception = t;
    }

    /**
     * Runs the server send points and then the client receive points. A ForwardRequest raised on
     * the way, or a forward the call ended in, is thrown, so that the client delegate sends later
     * calls to the forward target. A system exception raised by an interceptor is thrown too.
     */
    public void runResponseInterceptors() throws ForwardRequest {
        if (Trc.enabled()) Trc.begin1(Trc.FINEST, operation, CLASS, "runResponseInterceptors");

        if (serverCurrentPushed) {
            im.getPICurrent().pop();
            serverCurrentPushed = false;
        }

        Throwable outcome = exception;
        LocalResponse serverResponse = new LocalResponse(orb, this, outcome);
        if (serverInfo != null) {
            serverInfo.setReply(serverResponse);
            try {
                if (outcome instanceof ForwardRequest) {
                    serverInfo.setLocationForward(((ForwardRequest) outcome).forward);
                    im.iterateSendOther(serverInfo);
                } else if (outcome != null) {
                    serverInfo.setException(outcome);
                    im.iterateSendException(serverInfo);
                } else {
                    im.iterateSendReply(serverInfo);
                }
            } catch (ForwardRequest fr) {
                outcome = fr;
            } catch (SystemException se) {
                outcome = se;
            }
        }

        if (clientInfo != null) {
            LocalResponse clientResponse = new LocalResponse(orb, this, outcome);
            ServiceContext[] replyContexts = serverResponse.getServiceContextList();
            for (int i = 0; i < replyContexts.length; i++)
                clientResponse.setServiceContext(replyContexts[i], true);
            clientInfo.setReply(clientResponse);
            try {
                if (outcome instanceof ForwardRequest) {
                    clientInfo.setLocationForward(((ForwardRequest) outcome).forward);
                    im.iterateReceiveOther(clientInfo);
                } else if (outcome != null) {
                    clientInfo.setException(outcome);
                    im.iterateReceiveException(clientInfo);
                } else {
                    im.iterateReceiveReply(clientInfo);
                }
            } catch (ForwardRequest fr) {
                outcome = fr;
            } catch (SystemException se) {
                outcome = se;
            }
        }

        if (Trc.enabled()) Trc.complete(Trc.FINEST, outcome, CLASS, "runResponseInterceptors");

        if (outcome instanceof ForwardRequest)
            throw (ForwardRequest) outcome;
        // The exception the call already ended in is thrown by the delegate itself.
        if (outcome != exception && outcome instanceof SystemException)
            throw (SystemException) outcome;
    }

    //---------------------------------------------------------------
    // Request
    //---------------------------------------------------------------

    public ObjectKey getObjectKeyObject() {
        return ior.getProfile().getObjectKeyObject();
    }

    public String getOperationName() {
        return operation;
    }

    public int getRequestId() {
        return requestId;
    }

    public byte[] getAdapterId() {
        ObjectKey key = getObjectKeyObject();
        return POAImpl.getId(key.getSCID() == com.ibm.CORBA.iiop.SubcontractRegistry.TRANSIENT_POA_SCID,
                             Integer.toString(key.getServerId()).getBytes(), key.getPOAName());
    }

    /** A collocated call always waits for its servant. */
    public boolean isOneWay() {
        return false;
    }

    public boolean isConnectionless() {
        return false;
    }

    public synchronized ServiceContext getServiceContext(int id) {
        return (ServiceContext) serviceContexts.get(new Integer(id));
    }

    /**
     * Adds a service context; an existing one with the same id is replaced only when replace is
     * true. Returns whether ctx was stored.
     */
    public synchronized boolean setServiceContext(ServiceContext ctx, boolean replace) {
        Integer id = new Integer(ctx.getId());
        if (!replace && serviceContexts.containsKey(id))
            return false;
        serviceContexts.put(id, ctx);
        return true;
    }
}
