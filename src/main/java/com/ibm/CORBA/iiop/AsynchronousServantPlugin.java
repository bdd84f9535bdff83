package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.InputStream;

/**
 * A plug-in that may take requests to some servants off the ORB's thread: when
 * shouldRequestBeStalled answers true the ORB sends no reply itself; the plug-in finishes the
 * request later with the callback arguments (the ORB as RequestHandler and the request).
 */
public interface AsynchronousServantPlugin extends Plugin {
    public boolean isAsynchServant(Object servant);

    public boolean shouldRequestBeStalled(String operation, Object servant, InputStream in, Object[] callbackArgs);
}
