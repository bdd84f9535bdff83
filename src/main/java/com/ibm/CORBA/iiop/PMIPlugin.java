package com.ibm.CORBA.iiop;

import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.IORInterceptor_3_0;
import org.omg.PortableInterceptor.Interceptor;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * A performance monitoring plug-in (com.ibm.CORBA.ORBPluginClass.&lt;class&gt;): the ORB tells it of
 * requests on its connections and how long its steps take, in milliseconds.
 */
public interface PMIPlugin extends Plugin {
    public void newRequest();

    public void requestCompleted();

    public void onInterceptorRegister(Interceptor interceptor);

    public void postInterceptorRun(ClientRequestInterceptor interceptor, long time);

    public void postInterceptorRun(ServerRequestInterceptor interceptor, long time);

    public void postInterceptorRun(IORInterceptor interceptor, long time);

    public void postInterceptorRun(IORInterceptor_3_0 interceptor, long time);

    public void postObjectReferenceLookup(long time);

    public void postRequestMarshalling(long time);
}
