/*
 * Keeps idle connections in per-server lists, oldest first, each paired with its expiry time in
 * milliseconds. put appends a connection stamped with its expiry; get hands out the oldest
 * unexpired one and closes the expired ones it passes.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Idle keep-alive connections, by server (protocol, host, port) and by a
 * further key (such as the socket factory), each until its keep-alive
 * timeout ends; a connection taken out is no longer idle.
 */
public class ConnectionCache {
    private static final int DEFAULT_TIMEOUT = 5;

    private final Map<List<Object>, LinkedList<Object[]>> idle = new HashMap<List<Object>, LinkedList<Object[]>>();

    private static List<Object> keyOf(URL url, Object key) {
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        return Arrays.asList(url.getProtocol(), url.getHost().toLowerCase(), Integer.valueOf(port), key);
    }

    public synchronized Object get(URL url, Object key) {
        LinkedList<Object[]> list = idle.get(keyOf(url, key));
        long now = System.currentTimeMillis();
        while (list != null && !list.isEmpty()) {
            Object[] entry = list.removeFirst();
            FallbackHttpConnection c = (FallbackHttpConnection) entry[0];
            // An expired entry is closed and dropped before the next is tried; the live one
            // returned has already been removed from the list.
            if (((Long) entry[1]).longValue() > now) {
                return c;
            }
            c.closeSocket();
        }
        return null;
    }

    public synchronized void put(URL url, Object key, FallbackHttpConnection c) {
        List<Object> k = keyOf(url, key);
        LinkedList<Object[]> list = idle.get(k);
        if (list == null) {
            list = new LinkedList<Object[]>();
            idle.put(k, list);
        }
        // A timeout of zero or less falls back to 5 seconds, so a connection put at time t expires
        // at t + 5000 ms.
        int timeout = c.getKeepAliveTimeout() > 0 ? c.getKeepAliveTimeout() : DEFAULT_TIMEOUT;
        // An earlier entry for the same connection is removed, so it appears once, with the new
        // expiry.
        for (Iterator<Object[]> it = list.iterator(); it.hasNext();) {
            if (it.next()[0] == c) {
                it.remove();
            }
        }
        list.addLast(new Object[] { c, Long.valueOf(System.currentTimeMillis() + timeout * 1000L) });
    }
}
