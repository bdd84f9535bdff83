package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.orb.CallLink;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * What a GIOP connection keeps per request id: the request data of a message still being
 * received (header walk progress, fragment queue, or the exception that ended it), and the call
 * link a reply or error is routed to, with the time the request expires (0 for never). Once the
 * connection is marked closed, every request sees the close as its exception.
 */
public abstract class RequestDataStore {
    private final Map requestData = new HashMap();
    private final Map callLinks = new HashMap();
    private IOException closeException;

    /** A stored call link and when its request times out. */
    private static final class LinkEntry {
        final CallLink link;
        final long expiry;

        LinkEntry(CallLink link, long expiry) {
            this.link = link;
            this.expiry = expiry;
        }
    }

    protected synchronized void storeRequestData(int requestId, Object data) {
        requestData.put(Integer.valueOf(requestId), data);
    }

    /** The data stored for the request; the close exception once the connection is closed. */
    protected synchronized Object retrieveRequestData(int requestId) {
        Object data = requestData.get(Integer.valueOf(requestId));
        return data == null ? closeException : data;
    }

    protected synchronized void clearRequestData(int requestId) {
        requestData.remove(Integer.valueOf(requestId));
    }

    /** Replaces the request's data with the exception that ended it. */
    protected synchronized void storeException(int requestId, IOException exception) {
        requestData.put(Integer.valueOf(requestId), exception);
    }

    /** The exception stored for the request, the close exception, or null. */
    protected synchronized IOException retrieveException(int requestId) {
        Object data = requestData.get(Integer.valueOf(requestId));
        return data instanceof IOException ? (IOException) data : closeException;
    }

    /** Marks the connection closed: the exception is given for every request from now on. */
    protected synchronized void markCloseConnection(IOException exception) {
        closeException = exception;
    }

    protected synchronized boolean noRequestData() {
        return requestData.isEmpty();
    }

    protected void storeCallLink(int requestId, CallLink link) {
        storeCallLink(requestId, link, 0);
    }

    protected synchronized void storeCallLink(int requestId, CallLink link, long expiry) {
        callLinks.put(Integer.valueOf(requestId), new LinkEntry(link, expiry));
    }

    /** Removes and returns the request's call link, or null. */
    protected synchronized CallLink clearCallLink(int requestId) {
        LinkEntry e = (LinkEntry) callLinks.remove(Integer.valueOf(requestId));
        return e == null ? null : e.link;
    }

    /** The keys of the stored call links, taken now. */
    protected synchronized Object[] getCallLinkKeySet() {
        return callLinks.keySet().toArray();
    }

    protected int getIdForKey(Object key) {
        return ((Integer) key).intValue();
    }

    /** Removes and returns the key's call link if its request has expired, else null. */
    protected synchronized CallLink clearCallLinkIfTimeout(Object key) {
        LinkEntry e = (LinkEntry) callLinks.get(key);
        if (e == null || e.expiry == 0 || e.expiry > System.currentTimeMillis())
            return null;
        callLinks.remove(key);
        return e.link;
    }

    /** Removes and returns the key's call link if it still waits for its reply, else null. */
    protected synchronized CallLink clearCallLinkIfWaiting(Object key) {
        LinkEntry e = (LinkEntry) callLinks.remove(key);
        return e == null ? null : e.link;
    }

    protected synchronized boolean noCallLink() {
        return callLinks.isEmpty();
    }
}
