package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ServiceContext;
import java.io.Serializable;
import java.util.ArrayList;

/** The service contexts of a message, at most one per id, in the order they were added. */
public class ServiceContextList implements com.ibm.CORBA.iiop.ServiceContextList, Serializable {
    private static final long serialVersionUID = 1L;

    private final ArrayList contexts = new ArrayList();

    public ServiceContextList() {
    }

    public ServiceContextList(ServiceContext[] list) {
        set(list);
    }

    /** The contexts (an empty array when there are none: callers iterate it). */
    public synchronized ServiceContext[] get() {
        return (ServiceContext[]) contexts.toArray(new ServiceContext[contexts.size()]);
    }

    /** Replaces the contexts by the array's (null clears them). */
    public synchronized void set(ServiceContext[] list) {
        contexts.clear();
        if (list != null)
            for (int i = 0; i < list.length; i++)
                if (list[i] != null)
                    contexts.add(list[i]);
    }

    public synchronized ServiceContext getServiceContext(int id) {
        int i = indexOf(id);
        return i < 0 ? null : (ServiceContext) contexts.get(i);
    }

    /**
     * Adds the context; one with the same id is replaced when <code>replace</code> is set, else
     * the context is not added and false is returned.
     */
    public synchronized boolean add(ServiceContext sc, boolean replace) {
        int i = indexOf(sc.getId());
        if (i < 0) {
            contexts.add(sc);
            return true;
        }
        if (!replace)
            return false;
        contexts.set(i, sc);
        return true;
    }

    public synchronized int size() {
        return contexts.size();
    }

    /** Whether the array holds the same contexts (by id and data), in any order. */
    public synchronized boolean isEqual(ServiceContext[] other) {
        int n = other == null ? 0 : other.length;
        if (n != contexts.size())
            return false;
        for (int j = 0; j < n; j++) {
            ServiceContext mine = getServiceContext(other[j].getId());
            if (mine == null || !java.util.Arrays.equals(mine.getContextData(), other[j].getContextData()))
                return false;
        }
        return true;
    }

    private int indexOf(int id) {
        for (int i = 0; i < contexts.size(); i++)
            if (((ServiceContext) contexts.get(i)).getId() == id)
                return i;
        return -1;
    }

    public synchronized String toString() {
        StringBuilder sb = new StringBuilder("ServiceContextList[");
        for (int i = 0; i < contexts.size(); i++)
            sb.append(i == 0 ? "" : ",").append("0x").append(Integer.toHexString(((ServiceContext) contexts.get(i)).getId()));
        return sb.append(']').toString();
    }
}
