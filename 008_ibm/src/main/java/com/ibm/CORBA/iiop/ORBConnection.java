package com.ibm.CORBA.iiop;

import com.ibm.CORBA.transport.TransportConnection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public interface ORBConnection 
{
    /**
     * Declared to throw Exception, as cleanUp is, so every caller must catch or rethrow any
     * checked exception.
     */
    public void doReaderWorkOnce() throws Exception;

    public void setStreams(InputStream in, OutputStream out, TransportConnection transportConnection, Socket socket);

    public boolean isBusy();
    
    public boolean isMoreStaleThan(ORBConnection other);
    
    public void cleanUp() throws Exception;
    
    public void abortConnection();
    
    public String getConnectionParameterString();
}
