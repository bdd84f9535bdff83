package com.ibm.rmi.util;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A map from a key to up to multiplicity values. Each key also has a free list, which the users
 * of the values fill and empty on their own. Removals may be scheduled from any thread and are
 * applied later by performScheduledRemovals. The map itself is not synchronized: callers lock
 * around it.
 */
public class LimitedMultiMap {

    /** Told of every value that leaves the map. */
    public interface Hook {
        void removed(Object key, Object value);
    }

    /** Names one value of one key, for a later scheduleRemoval. */
    public static final class RemoveToken {
        private final Object key;
        private final Object value;

        RemoveToken(Object key, Object value) {
            this.key = key;
            this.value = value;
        }
    }

    /** What put hands back: the value's remove token and its key's free list. */
    public static final class Handle {
        private final RemoveToken token;
        private final Collection freeList;

        Handle(RemoveToken token, Collection freeList) {
            this.token = token;
            this.freeList = freeList;
        }

        public RemoveToken getToken() {
            return token;
        }

        public Collection getFreeList() {
            return freeList;
        }
    }

    /** The values of one key. */
    private final class Values extends AbstractCollection implements ListInterface {
        private final Object key;
        private final List values = new ArrayList();
        private final Collection freeList = new ConcurrentLinkedQueue();

        Values(Object key) {
            this.key = key;
        }

        public Collection getFreeList() {
            return freeList;
        }

        public int size() {
            return values.size();
        }

        public Iterator iterator() {
            final Iterator it = values.iterator();
            return new Iterator() {
                private Object last;

                public boolean hasNext() {
                    return it.hasNext();
                }

                public Object next() {
                    return last = it.next();
                }

                public void remove() {
                    it.remove();
                    removedValue(Values.this, last);
                }
            };
        }
    }

    public final int multiplicity;

    private final Map map = new LinkedHashMap();

    private final Collection scheduled = new ConcurrentLinkedQueue();

    private int size = 0;

    private Hook hook;

    public LimitedMultiMap(int multiplicity) {
        this.multiplicity = multiplicity < 1 ? 1 : multiplicity;
    }

    public void setHook(Hook hook) {
        this.hook = hook;
    }

    /**
     * Adds value under key. Keeping a key within multiplicity values is up to the caller.
     */
    public Handle put(Object key, Object value) {
        Values v = (Values) map.get(key);
        if (v == null) {
            v = new Values(key);
            map.put(key, v);
        }
        v.values.add(value);
        size++;
        return new Handle(new RemoveToken(key, value), v.freeList);
    }

    /** The values of key, empty if none; the collection is also a ListInterface. */
    public Collection get(Object key) {
        Values v = (Values) map.get(key);
        return v == null ? new Values(key) : v;
    }

    public boolean remove(Object key, Object value) {
        Values v = (Values) map.get(key);
        if (v == null || !v.values.remove(value))
            return false;
        removedValue(v, value);
        return true;
    }

    private void removedValue(Values v, Object value) {
        size--;
        v.freeList.remove(value);
        if (v.values.isEmpty())
            map.remove(v.key);
        if (hook != null)
            hook.removed(v.key, value);
    }

    public void scheduleRemoval(Object key, Object value) {
        scheduled.add(new RemoveToken(key, value));
    }

    public void scheduleRemoval(RemoveToken token) {
        scheduled.add(token);
    }

    /**
     * Applies the removals scheduled so far. Returns true if any value was removed.
     */
    public boolean performScheduledRemovals() {
        boolean removed = false;
        for (Iterator it = scheduled.iterator(); it.hasNext();) {
            RemoveToken t = (RemoveToken) it.next();
            it.remove();
            removed |= remove(t.key, t.value);
        }
        return removed;
    }

    /** The number of values under all keys. */
    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public Iterator keyIterator() {
        return new ArrayList(map.keySet()).iterator();
    }

    /** Every value under every key; its remove takes the value out of the map. */
    public Iterator valueIterator() {
        final Iterator keys = new ArrayList(map.values()).iterator();
        return new Iterator() {
            private Iterator current = Collections.emptyIterator();

            public boolean hasNext() {
                while (!current.hasNext() && keys.hasNext())
                    current = ((Values) keys.next()).iterator();
                return current.hasNext();
            }

            public Object next() {
                if (!hasNext())
                    throw new NoSuchElementException();
                return current.next();
            }

            public void remove() {
                current.remove();
            }
        };
    }
}
