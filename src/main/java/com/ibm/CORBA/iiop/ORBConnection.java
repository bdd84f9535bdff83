package com.ibm.CORBA.iiop;

import com.ibm.CORBA.transport.TransportConnection;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Collection;
import java.util.Comparator;

/**
 * A GIOP connection as the transports and the connection table see it: its streams, its reader
 * work, its use count and staleness (for choosing and closing connections), and its place in the
 * connection table.
 */
public interface ORBConnection
{
    /**
     * Orders connections with the most stale (least recently used) first; null (an unused slot
     * of a partly filled array) sorts after every connection.
     */
    public static final Comparator MOST_STALE_FIRST = new Comparator() {
        public int compare(Object a, Object b) {
            if (a == null || b == null)
                return a == b ? 0 : (a == null ? 1 : -1);
            ORBConnection x = (ORBConnection) a, y = (ORBConnection) b;
            if (x.isMoreStaleThan(y))
                return -1;
            if (y.isMoreStaleThan(x))
                return 1;
            return 0;
        }
    };

    /**
     * Reads and handles one message from the connection. Declared to throw Exception, as cleanUp
     * is, so every caller must catch or rethrow any checked exception.
     */
    public void doReaderWorkOnce() throws Exception;

    public void setStreams(InputStream in, OutputStream out, TransportConnection transportConnection);

    public boolean isBusy();

    public boolean isMoreStaleThan(ORBConnection other);

    public void cleanUp() throws Exception;

    public void abortConnection();

    public String getConnectionParameterString();

    public boolean isServer();

    /** Marks the connection taken; true if it was not taken before. */
    public boolean checkAndGrab();

    public Collection getFreeList();

    public void setFreeList(Collection list);

    public int getUsage();

    public int incrementUseCount();

    public int decrementUseCount();

    /** The token that removes the connection from the table (handed out once). */
    public Object getRemoveToken();

    public void setRemoveToken(Object token);

    public Socket getSocket();
}
