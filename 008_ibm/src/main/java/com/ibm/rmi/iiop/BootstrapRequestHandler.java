/*
 * Handles requests to the bootstrap service as a server subcontract. dispatch runs any server
 * interceptors, reads the operation name and arguments from the request, calls the
 * BootstrapObjectImpl servant built in the constructor, and writes the result into the response.
 * Only "get" and "list" are answered. Any other operation, and any exception raised along the way,
 * becomes a system exception response instead of propagating. The other subcontract methods return
 * the servant, return null, do nothing, or throw NO_IMPLEMENT.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.iiop.ServerSubcontract;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.pi.InterceptorManager;
import com.ibm.rmi.pi.ServerRequestInfoImpl;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;

final class BootstrapRequestHandler implements ServerSubcontract {

    private ORB orb;

    private BootstrapObjectImpl servant;

    public BootstrapRequestHandler(ORB orb, BootstrapServiceProperties props) {
        this.orb = orb;
        servant = new BootstrapObjectImpl(orb, props);
    }

    public ServerResponse dispatch(ServerRequest request) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "dispatch:226");

        ServerResponse response = null;

        try {
            // At this point the request is fully constructed - deliver the
            // request to the interceptors.
            InterceptorManager interceptorManager = orb.getInterceptorManager();
            // Interceptor setup runs only when server interceptors are registered, and it casts
            // the request to ServerRequestImpl, so such requests must be of that type.
            if (interceptorManager.haveServerInterceptors()) {
                ServerRequestImpl requestImpl = (ServerRequestImpl) request;
                ServerRequestInfoImpl ri = requestImpl.getServerRequestInfo();
                interceptorManager.setThreadCurrent(ri.getRequestCurrent());

                // If this throws, the interceptor iteration and the operation below are skipped,
                // and the catch blocks build the response.
                requestImpl.throwInterceptorException();

                // Set the RequestInfo reference to the target object to null
                // since we do not have one.
                ri.setTarget(null);

                interceptorManager.iterateReceiveRequest(ri);

            }

            // start of default handler.
            ((ServerRequestImpl) request).consumeServiceContexts();
            // The request and response objects are themselves the CDR streams, so arguments are
            // read and results written by casting them.
            com.ibm.CORBA.iiop.CDRInputStream input = (com.ibm.CORBA.iiop.CDRInputStream) request;
            String operationName = request.getOperationName();
            // The response is created before the operation name is checked; for an unsupported
            // name it is replaced by the exception response built in the catch block.
            response = request.createResponse(null);
            com.ibm.CORBA.iiop.CDROutputStream output = (com.ibm.CORBA.iiop.CDROutputStream) response;

            if (operationName.equals("get")) {
                String name = input.read_string();
                // servant.get returns null both for an unknown name and for a reference that
                // failed to convert, and that value is written as is.
                output.write_Object(servant.get(name));
            } else if (operationName.equals("list")) {
                String[] names = servant.list();
                // The result is encoded as a count followed by each string; for example, two names
                // give the long 2 and then both strings.
                output.write_long(names.length);
                for (int i = 0; i < names.length; i++) {
                    output.write_string(names[i]);
                }
            } else {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112L, this, "dispatch:286",
                                                                            "BootstrapRequestHandler: \""
                                                                            + operationName + "\""
                                                                            + " is an unsupported method name");
                // COMPLETED_NO tells the client that nothing was executed.
                throw new BAD_OPERATION("Operation not \"get\" or \"list\"", 1229123997, CompletionStatus.COMPLETED_NO);
            }

        } catch (SystemException ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "dispatch:301", ex);
            // System exceptions, including the BAD_OPERATION above, are sent back to the client
            // unchanged.
            response = request.createSystemExceptionResponse(ex, null);
        } catch (java.lang.RuntimeException ex) {
            ORBRas.orbTrcLogger.exception(4104L, this, "dispatch:311", ex);
            // Other runtime exceptions are replaced by UNKNOWN, so only CORBA system exceptions
            // reach the client.
            response = request.createSystemExceptionResponse(new UNKNOWN("Caught RuntimeException in BootstrapServer.dispatch",
                    1229127327, CompletionStatus.COMPLETED_NO), null);
        } catch (Throwable thrown) {
            // ThreadDeath is rethrown so that a thread being stopped still stops; every other
            // Throwable, such as an Error, becomes UNKNOWN.
            if ((thrown instanceof java.lang.ThreadDeath)) {
                throw (java.lang.ThreadDeath) thrown;
            }
            ORBRas.orbTrcLogger.trace(4104L, this, "dispatch:327", thrown.toString(), thrown);
            response = request.createSystemExceptionResponse(new UNKNOWN("Caught Throwable in BootstrapServer.dispatch",
                    1229127328, CompletionStatus.COMPLETED_NO), null);
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L, this, "dispatch:341");
        return response;
    }

    /**
     * Every object key gets null, so no location is offered for any key.
     */
    public IOR locate(byte[] objectKey) {
        return null;
    }

    public void destroyObjref(Object objectRef) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "destroyObjref:364", objectRef);
    }

    public Object createObjref(byte[] objectKey, Object proServer, Profile profile) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "createObjref:381", objectKey, proServer);
        throw new NO_IMPLEMENT("createObjref not implemented", 1229125902, CompletionStatus.COMPLETED_NO);
    }

    public Object getServant(byte[] objectKey) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "getServant:422", objectKey);
        // The object key is ignored: every key maps to the one servant.
        return servant;
    }

    public void setOrb(com.ibm.CORBA.iiop.ORB subcontractOrb) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "setOrb:436", subcontractOrb);
        throw new NO_IMPLEMENT("setOrb not implemented", 1229125907, CompletionStatus.COMPLETED_NO);
    }

    public void setId(int subcontractId) {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "setId:453", String.valueOf(subcontractId));
        throw new NO_IMPLEMENT("setId not implemented", 1229125908, CompletionStatus.COMPLETED_NO);
    }

    public Class getClientSubcontractClass() {
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L, this, "getSubcontractClass:470");
        throw new NO_IMPLEMENT("getSubcontractClass not implemented", 1229125909, CompletionStatus.COMPLETED_NO);
    }
}
