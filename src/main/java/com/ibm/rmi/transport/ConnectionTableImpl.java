/*
 * Keeps a transport's connections in a LimitedMultiMap keyed by ConnectionKey, allowing a
 * configured number of connections per key. addConnection stores a connection and hands it a
 * removal token and free list; getConnection returns the single entry when multiplicity is 1,
 * otherwise grabs an idle connection from the key's free list or falls back to the least-used one.
 * Removals are scheduled and applied later, under the table's monitor, by
 * performScheduledRemovals. cleanUp applies those removals and, above the low-water mark, closes
 * up to NCLEAN of the stalest idle connections; when the ORB state is neither 1 nor 2 it shuts the
 * whole table down instead.
 */
package com.ibm.rmi.transport;

import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.ConnectionKey;
import com.ibm.CORBA.transport.ConnectionTable;
import com.ibm.CORBA.transport.Transport;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.ORB;
import com.ibm.rmi.util.LimitedMultiMap;
import com.ibm.rmi.util.ListInterface;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class ConnectionTableImpl implements ConnectionTable {

    private static final String CLASS = ConnectionTableImpl.class.getName();

    private final int lowWaterMark;

    private final int highWaterMark;

    /**
     * Structural changes happen while holding this table's monitor; removals requested elsewhere
     * only take effect at the next performScheduledRemovals.
     */
    private final LimitedMultiMap multimap;
    
    private ORB orb;

    /**
     * Upper bound on connections closed by one removeStaleConnections pass.
     */
    private static final int NCLEAN = 5;
    
    public ConnectionTableImpl(ORB orb, Transport transport) {
        this.orb=orb;
        this.highWaterMark = orb.getHighWaterMark();
        this.lowWaterMark = orb.getLowWaterMark();
        int multiplicity = orb.getConnectionMultiplicity();
        // A multiplicity of 1 selects the single-connection paths of getConnection and
        // removeConnection(key).
        this.multimap= new LimitedMultiMap(multiplicity);
    }
    
    public void shutdown() {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "shutdown:109");

        // Each pass closes and removes idle connections under the lock, then releases it and
        // yields so busy ones can finish; the loop only ends once the map is empty.
        while (true) {
            synchronized (this) {

                multimap.performScheduledRemovals();// extra protection

                for (Iterator it = multimap.valueIterator(); it.hasNext();) {

                    ORBConnection c = (ORBConnection) it.next();

                    if (!c.isBusy()) {
                        try {
                            c.cleanUp();
                        } catch (Exception t) {
                            Trc.fail(t, Trc.stackTrace(t), CLASS, "shutdown:122");
                        }
                        // Removed even when cleanUp threw, so a failing connection cannot keep the
                        // loop running.
                        it.remove();
                    }
                }
                if (multimap.isEmpty()) {
                    multimap.performScheduledRemovals();// extra protection
                    break;
                }
            }
            Thread.yield();
        }

        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "shutdown:140");
    }

    /**
     * Returns false when cleanUp throws, and the caller then leaves the map entry in place.
     */
    private boolean cleanUpConnection(ORBConnection c) {
        if (Trc.enabled())
            Trc.info(Trc.FINEST, "Cleaning up: ", c, CLASS, "cleanUpConnection:150");
        try {
            c.cleanUp();
            return true;
        } catch (Exception t) {
            Trc.ffdc(t, CLASS, "cleanUpConnection:155");
            // ignore
        }
        return false;
    }

    public boolean cleanUp() {

        int state = orb.getState();
        // Any ORB state other than 1 or 2 closes everything and reports true.
        if (state != 1 && state != 2) {
            shutdown();
            return true;
        }

        if (Trc.enabled())
            Trc.begin1(Trc.FINEST, "lowWaterMark=" + lowWaterMark + ", highWaterMark=" + highWaterMark, CLASS, "cleanUp:179");

        int size;
        int removed;
        int cleaned;
        boolean rc= true;

        synchronized (this) {

            size = multimap.size();

            // rc is the result of applying pending removals, forced to true when a
            // stale-connection pass runs.
            rc = multimap.performScheduledRemovals();

            removed = size - multimap.size();

            if (multimap.size() > lowWaterMark) {
                // try and clean up some connections
                rc= true;
                removeStaleConnections();
            }

            // Example: size 10, pending removals leave 8 (removed 2), the stale pass leaves 5, so
            // cleaned = 8 - 5 = 3.
            cleaned = (size - removed) - multimap.size();
        }
        
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, "size was " + size + ", removed: " + removed + ", cleaned: " + cleaned, 
                         CLASS, "cleanUp:196");
        
        return rc;
    }

    private void removeStaleConnections() {
        // Parallel arrays kept in MOST_STALE_FIRST order, so index 0 holds the stalest candidate
        // and oldKeys[i] is the key of oldConnections[i].
        ORBConnection[] oldConnections = new ORBConnection[NCLEAN];
        ConnectionKey[] oldKeys = new ConnectionKey[NCLEAN];
        // Select the most stale connections among those not busy
        for (Iterator it = multimap.keyIterator(); it.hasNext();) {
            ConnectionKey k = (ConnectionKey) it.next();
            Collection values = multimap.get(k);
            for (Iterator it2 = values.iterator(); it2.hasNext();) {
                ORBConnection c = (ORBConnection) it2.next();                
                if (c.isBusy())
                    continue;
                // A negative result encodes the insertion point: -1 means position 0, ahead of
                // every current candidate; a point of 5 or more falls outside the array, so that
                // connection is skipped. A non-negative result, meaning the comparator reports an
                // equal entry, also skips it.
                int ix = Arrays.binarySearch(oldConnections, c, ORBConnection.MOST_STALE_FIRST);
                if (ix < 0) {
                    // insertion point
                    ix = -ix - 1;
                    // reached limit so no more      
                    if (ix >= NCLEAN) // don't include it
                        continue;
                    // insert at ix
                    insert(c, oldConnections, ix);
                    insert(k, oldKeys, ix);
                }
            }
       }
        // Slots are filled from the front, so the first null ends the candidate list.
        for (int i = 0; i < NCLEAN; i++) {
            ORBConnection c = oldConnections[i];
            if (c == null)
                break;
            // checkAndGrab claims the connection so a concurrent getConnection cannot take it; the
            // map entry is dropped only if cleanUp succeeded.
            if (c.checkAndGrab()) {
                // remove so that I got ownership
                c.getFreeList().remove(c);
                ConnectionKey k = oldKeys[i];
                if(cleanUpConnection(oldConnections[i]))
                    multimap.remove(k, c);
            }
        }
    }

    /**
     * Shifts a[j..length-2] one place right and puts n at j, dropping the last element; with
     * length 5 and j 1, a[1..3] move to a[2..4] and the old a[4] is lost.
     */
    private final static void insert(Object n, Object[] a, int j) {
        int b = j + 1;
        System.arraycopy(a, j, a, b, a.length - b);
        a[j] = n;
    }

    public void checkConnectionTable() {
        // Only the high-water mark triggers a pass, but cleanUp then trims against the lower
        // low-water mark.
        if (multimap.size() > highWaterMark)
            cleanUp();
    }

    public synchronized String toString() { // for debug copy counts and sizes under the lock
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString());
        sb.append(" size=").append(multimap.size());

        for (Iterator it = multimap.valueIterator(); it.hasNext();) {
            Object c = it.next();
            sb.append("\n").append(c);
        }
        return sb.toString();
    }

    public void addConnection(com.ibm.CORBA.transport.ConnectionKey key, com.ibm.CORBA.iiop.ORBConnection c) {
        // Only client connections in a table allowing several connections per key count their use
        if (!c.isServer() && multimap.multiplicity != 1)
            c.incrementUseCount();

        if (Trc.enabled())
            Trc.begin2(Trc.FINE, key, c, CLASS, "addConnection:303");

        LimitedMultiMap.Handle h;
        synchronized (this) {
            // The returned handle's token and free list are copied onto the connection below,
            // outside the lock, for later use by removeConnection(c) and getConnection.
            multimap.performScheduledRemovals(); // extra protection
            h = multimap.put(key, c);
        }

        c.setRemoveToken(h.getToken());
        c.setFreeList(h.getFreeList());

        if (Trc.enabled())
            Trc.complete(Trc.FINE, "size=" + multimap.size(), CLASS, "addConnection:314");

    }

    protected void setHook(LimitedMultiMap.Hook hook) {
        this.multimap.setHook(hook);
    }

    LimitedMultiMap getMultiMap() {
        return multimap;
    }
    
    public void removeConnection(ConnectionKey key) {
        // don't need to pass the ORBConnection
        if (Trc.enabled())
            Trc.begin1(Trc.FINEST, key, CLASS, "removeConnection(key):323");

        // Key-based removal is only supported with one connection per key.
        if (multimap.multiplicity != 1) {
            throw new UnsupportedOperationException("The WAS pluggable transport does not support multiple connections");
        }

        synchronized (this) {
            
            Collection col = multimap.get(key);

            for (Iterator it = col.iterator(); it.hasNext();) {

                Object token = it.next();
                
                // Only schedules the removal; the entry leaves the map at the next
                // performScheduledRemovals.
                multimap.scheduleRemoval(key, token);
                
                break; // only want to do this once, subsequent calls would remove any new connection for this key
            }
        }

        if (Trc.enabled())
            Trc.complete(Trc.FINEST, "size=" + multimap.size(), CLASS, "removeConnection(key):336");

    }

    public void removeConnection(com.ibm.CORBA.iiop.ORBConnection c) {

        if (Trc.enabled())
            Trc.begin1(Trc.FINEST, c, CLASS, "removeConnection:347");

        LimitedMultiMap.RemoveToken t = (LimitedMultiMap.RemoveToken) c.getRemoveToken();

        // A connection that never received a token is ignored.
        if(t != null) multimap.scheduleRemoval(t);

        if (Trc.enabled())
            Trc.complete(Trc.FINEST, "size=" + multimap.size(), CLASS, "removeConnection:355");
    }

    public com.ibm.CORBA.iiop.ORBConnection getConnection(
            com.ibm.CORBA.transport.ConnectionKey key) {

        if (Trc.enabled())
            Trc.begin1(Trc.FINE, key, CLASS, "getConnection:361");

        ORBConnection c = null;
        ORBConnection leastUsed = null;
        int smallestUse = Integer.MAX_VALUE;
        long timeStamp= Long.MAX_VALUE;
        Collection col;
        ORBConnection mru= null;

        synchronized (this) {

            multimap.performScheduledRemovals(); // extra protection

            col = multimap.get(key);

            // Returns the first entry for the key, or null, without touching use counts.
            if (multimap.multiplicity == 1) { // single connection per key
                Iterator it;
                for (it = col.iterator(); it.hasNext();) {
                    ORBConnection ce = (ORBConnection) it.next();
                    if (Trc.enabled())
                        Trc.complete(Trc.FINE, this, ce, CLASS, "getConnection:380");
                    return ce;
                }
                return null;
            }
        }
        
        // The free list is scanned outside the table lock; checkAndGrab decides which thread gets
        // an idle connection, which is then taken off the free list and counted as used.
        Collection rawFreeList = ((ListInterface)col).getFreeList();
    
        Iterator it;
        
        if (null != rawFreeList)
            for (it = rawFreeList.iterator(); it.hasNext();) {
                ORBConnection current = (ORBConnection) it.next();
                if (current.checkAndGrab()) {
                    current.incrementUseCount();
                    it.remove(); 
                    if (Trc.enabled())
                        Trc.complete(Trc.FINE, this, current, CLASS, "getConnection:398");
                    return current;
                }
            }

        int n;

        synchronized (this) {
            
            n = col.size();

            // Prefers a connection with usage 0; the least-used one is returned only when the key
            // already holds the full multiplicity. Example: multiplicity 3, usages 2, 1, 4 returns
            // the usage-1 connection; with only usages 2, 1, null is returned.
            for (it = col.iterator(); it.hasNext();) {
                ORBConnection current = (ORBConnection) it.next();
                int currentUseCount = current.getUsage();
                if (currentUseCount == 0) {
                    c = current;
                    break;
                }
                if (currentUseCount < smallestUse) {
                    smallestUse= currentUseCount;
                    leastUsed= current;
                }
            }

            if (c == null && n == multimap.multiplicity)
                c = leastUsed;

            if (null != c)
                c.incrementUseCount();
        }
        
        if (Trc.enabled()) {
            Trc.info(Trc.FINE, "number of connections = " + n, CLASS, "getConnection:429");
            Trc.complete(Trc.FINE, c, CLASS, "getConnection:430");
        }

        return c;

    }

    /**
     * Two-step detection: the first call that finds a connection in a write block only marks it
     * stuck; a later call finding it still marked flags a write timeout and purges its calls.
     */
    public void removeConnectionsStuckInWrite(){

        synchronized(this) {

            for (Iterator it = multimap.keyIterator(); it.hasNext();) {

                ConnectionKey key = (ConnectionKey) it.next();

                Collection col= multimap.get(key);

                for (Iterator it2 = col.iterator(); it2.hasNext();) {
                    
                    Connection conn= (Connection)it2.next();
                    if( conn.inWriteBlock ){
                        if( conn.stuckInWriteBlock ) {
                            if( Trc.enabled() )
                                Trc.info(Trc.FINEST, conn, CLASS, "removeConnectionsStuckInWrite:468");
                            conn.writeTimeoutOccured= true;
                            conn.purge_calls();
                        } else
                            conn.stuckInWriteBlock= true;
                    }
                }
            }
        }
    }
}
