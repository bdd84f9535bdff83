package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.GIOPConnectionKey;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.ORB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The ORB connections of the channel transport: outbound ones under the connection key they were
 * opened for, so that later requests to the same place reuse them, and accepted ones under the
 * partner's address. Callers that look up and add under one lock hold the table's monitor.
 */
public class GIOPConnectionTable {
    private static final String CLASS = GIOPConnectionTable.class.getName();

    private final ORB orb;
    private final Map connections = new HashMap();

    public GIOPConnectionTable(ORB orb) {
        this.orb = orb;
    }

    public synchronized void addConnection(GIOPConnectionKey key, Connection conn) {
        connections.put(key, conn);
    }

    public synchronized void addConnection(ServerConnectionKey key, Connection conn) {
        connections.put(key, conn);
    }

    /** The connection opened for the key, or null. */
    public synchronized Connection getConnection(GIOPConnectionKey key) {
        return (Connection) connections.get(key);
    }

    public synchronized void removeConnection(Connection conn) {
        for (Iterator i = connections.values().iterator(); i.hasNext();) {
            if (i.next() == conn)
                i.remove();
        }
    }

    /** Closes every connection of the table and empties it (the ORB is shutting down). */
    public void shutdown() {
        List all;
        synchronized (this) {
            all = new ArrayList(connections.values());
            connections.clear();
        }
        for (Iterator i = all.iterator(); i.hasNext();) {
            Connection conn = (Connection) i.next();
            try {
                conn.cleanUp();
            } catch (Exception e) {
                if (Trc.enabled())
                    Trc.info(Trc.FINEST, "closing ", conn, " for ", orb, ": " + e, CLASS, "shutdown:66");
                conn.purge_calls();
            }
        }
    }

    public synchronized String toString() {
        return CLASS + "[" + connections.size() + " connections]";
    }
}
