package com.ibm.rmi.iiop;

import java.util.ArrayList;

/**
 * A pool of reusable objects: <code>getObject</code> hands out a pooled one or a new one made by
 * <code>createObject</code>, and <code>releaseObject</code> takes it back while fewer than the
 * pool's size are kept.
 */
public abstract class ObjectPool {
    private final String name;
    private final int size;
    private final ArrayList free;

    protected ObjectPool(String name, int size) {
        this.name = name;
        this.size = size;
        this.free = new ArrayList(size);
    }

    /** Makes a new object for the pool. */
    public abstract Object createObject();

    public Object getObject() {
        synchronized (free) {
            if (!free.isEmpty())
                return free.remove(free.size() - 1);
        }
        return createObject();
    }

    public void releaseObject(Object o) {
        if (o == null)
            return;
        synchronized (free) {
            if (free.size() < size)
                free.add(o);
        }
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name + "[" + free.size() + "/" + size + "]";
    }
}
