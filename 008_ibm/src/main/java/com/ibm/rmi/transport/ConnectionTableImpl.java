/*
 * Keeps one transport's open ORBConnections in a Hashtable keyed by ConnectionKey, with plain add,
 * lookup and remove operations, and evicts idle stale connections when the table grows too large.
 * checkConnectionTable calls cleanUp only once the size passes the high water mark. cleanUp does
 * nothing below the low water mark; otherwise it runs up to NCLEAN passes, and each pass scans the
 * whole table for the stalest connection that is not busy, removes it and closes it. Both marks
 * are read from the ORB once, at construction.
 */
package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.ConnectionKey;
import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.CORBA.transport.Transport;
import com.ibm.rmi.iiop.ORB;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The class that keeps track of an EndPoint's connections.
 * <p>
 *
 * @see Transport
 * @see ConnectionKey
 * @see ORBConnection
 *
 **/
public class ConnectionTableImpl implements ConnectionTable {

    public ConnectionTableImpl(ORB orb, Transport transport) {
        this.orb = orb;
        this.transport = transport;
        // The marks are copied into int fields here, so a later change in the ORB's values does
        // not reach this table.
        this.highWaterMark = orb.getHighWaterMark();
        this.lowWaterMark = orb.getLowWaterMark();
    }


    /**
     * Clean up some of the oldest stale ORBConnections in the
     * transport's ORBConnection cache.  The number is determined by
     * the implementation.
     * <p>
     *
     * @return boolean true if connections were cleaned up
     *
     *
     **/
    public boolean cleanUp() {
        // By default we handle NCLEAN stale connections on each call to cleanUp.

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L,
                                      this,
                                      "cleanUp:132",
                                      ("lowWaterMark="
                                       + lowWaterMark
                                       + " highWaterMark="
                                       + highWaterMark
                                       + " size="
                                       + connectionCache.size()));

        // Direct callers reach this guard with any size; through checkConnectionTable the size
        // already exceeds the high mark.
        if (connectionCache.size() < lowWaterMark)
            return false;

        // Each pass rescans every entry, so a table of n entries costs up to 5n lookups. Example:
        // with 12 entries of which 3 are idle, passes 1 to 3 each remove one, pass 4 finds none
        // and returns false, although three were cleaned.
        for (int i = 0; i < NCLEAN; i++) {
            Enumeration e = connectionCache.keys();
            ConnectionKey staleKey = null;
            ORBConnection staleConnection = null;

            while (e.hasMoreElements()) {
                ConnectionKey key = (ConnectionKey) e.nextElement();
                // An entry may be gone by the time get runs, so the null check skips it.
                ORBConnection connection =
                    (ORBConnection) connectionCache.get(key);

                // Find the most stale connection that is not busy
                if (connection != null && !connection.isBusy()
                    && (connection.isMoreStaleThan(staleConnection))) {
                    // staleConnection starts as null, so isMoreStaleThan(null) decides whether the
                    // first idle connection becomes a candidate.
                    staleConnection = connection;
                    staleKey = key;
                }
            }

            // No idle connection is left, so the remaining passes are skipped.
            if (staleConnection == null)
                return false;

            // clean up this stale connection
            connectionCache.remove(staleKey);

            // The connection is already out of the table, so a failure while closing it cannot
            // leave it cached.
            try {
                if (ORBRas.isTrcLogging)
                    ORBRas.orbTrcLogger.trace(4112L, this,
                                              "cleanUp:177",
                                              ("just before calling cleanUp on connection "
                                               + staleConnection));

                staleConnection.cleanUp();
            } catch (Exception ei) {
                // This is logged whether or not trace logging is on, and the loop goes on to the
                // next pass.
                ORBRas.orbTrcLogger.exception(4104L,
                                              this, "cleanUp:191", ei);
            }
        }

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
                                     this,
                                     "cleanUp:200");

        // Reached only when all NCLEAN passes each removed one connection.
        return true;
    }

    /**
     * Cleans up stale connections once the cache has grown
     * past the high water mark.
     **/
    public void checkConnectionTable() {

        // The test is strictly greater, so a table exactly at the high mark is left alone.
        if (connectionCache.size() > highWaterMark) {
            cleanUp();
        }
    }


    public String toString() {
        String r = this.getClass().getName() + '@'
                   + Integer.toHexString(hashCode());

        // This holds this object's monitor, which no other method here takes; the Hashtable's own
        // operations use its own lock.
        synchronized (this) {
            r += " size=" + connectionCache.size();

            // The loop has an empty body: its update clause appends each cached connection on a
            // new line.
            for (Enumeration e = connectionCache.elements(); e.hasMoreElements();
                    r += "\n"
                         + e.nextElement().toString());
        }

        return r;
    }


    public void addConnection(ConnectionKey key, ORBConnection connection) {

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L,
                                      this,
                                      "addConnection:248",
                                      key,
                                      connection);

        // An entry already stored under an equal key is replaced; Hashtable throws
        // NullPointerException for a null key or connection.
        connectionCache.put(key, connection);

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
                                     this,
                                     "addConnection:256",
                                     "cache size is "
                                     + connectionCache.size());
    }


    public void removeConnection(ConnectionKey key) {

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L,
                                      this,
                                      "removeConnection:267",
                                      key);

        // Removing a key that is not present leaves the table unchanged.
        connectionCache.remove(key);

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
                                     this,
                                     "removeConnection:275",
                                     "cache size is "
                                     + connectionCache.size());
    }


    public ORBConnection getConnection(ConnectionKey key) {

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.entry(4100L,
                                      this,
                                      "getConnection:285",
                                      key);

        // Null when no connection is stored under the key.
        ORBConnection result = (ORBConnection) connectionCache.get(key);

        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.exit(4100L,
                                     this,
                                     "getConnection:293",
                                     result);

        return result;
    }

    /**
     * Maps ConnectionKey to ORBConnection; read and written by all the methods above.
     */
    protected Hashtable connectionCache = new Hashtable();

    protected ORB orb;

    protected Transport transport;

    protected int lowWaterMark;

    protected int highWaterMark;

    // Number of stale connections to be cleaned up when cleanUp is called
    private static final int NCLEAN = 5;
}
