package com.ibm.net.ssl.www.protocol.http;

import java.util.ArrayList;
import java.util.List;

/**
 * The requests in progress, each with its progress record, from the sending
 * of the request to the end of the response.
 */
public class ConnectionPool {
    public static final ConnectionPool DEFAULT = new ConnectionPool();
    public static final ConnectionPool instance = DEFAULT;

    private final List<ContentTypeInfo> active = new ArrayList<ContentTypeInfo>();

    public synchronized void register(ContentTypeInfo info) {
        active.add(info);
    }

    public synchronized void release(ContentTypeInfo info) {
        active.remove(info);
    }
}
