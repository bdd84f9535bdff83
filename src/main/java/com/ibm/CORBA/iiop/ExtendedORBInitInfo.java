/*
 * Extends the standard ORB initializer info with more ways to register request and IOR
 * interceptors; each may throw DuplicateName, as the inherited add methods do.
 */
package com.ibm.CORBA.iiop;

import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * The ORB init info given to ORBInitializers: interceptors may be added asynchronous (async) or
 * ahead of the others (_first).
 */
public interface ExtendedORBInitInfo extends ORBInitInfo
{
    /**
     * Overload of the inherited add method; the extra flag marks the interceptor asynchronous.
     */
    void add_client_request_interceptor(ClientRequestInterceptor interceptor, boolean async) throws DuplicateName;

    void add_server_request_interceptor(ServerRequestInterceptor interceptor, boolean async) throws DuplicateName;

    void add_client_request_interceptor_first(ClientRequestInterceptor interceptor, boolean async) throws DuplicateName;

    void add_server_request_interceptor_first(ServerRequestInterceptor interceptor, boolean async) throws DuplicateName;

    /**
     * Unlike the request interceptor variants, this one takes no async flag.
     */
    void add_ior_interceptor_first(IORInterceptor interceptor) throws DuplicateName;
}
