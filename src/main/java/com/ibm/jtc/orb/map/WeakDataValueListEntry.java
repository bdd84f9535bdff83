package com.ibm.jtc.orb.map;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * A list entry that lives only as long as a guard object (weakly held); once the guard is
 * collected the entry is queued, and <code>remove</code> unlinks it from the list in the map.
 */
public class WeakDataValueListEntry extends WeakReference implements DataValueListEntry, Value {
    private final Object key;
    private final Object data;
    private DataValueListEntry next;

    public WeakDataValueListEntry(Object key, Object data, DataValueListEntry next, Object guard,
                                  ReferenceQueue queue) {
        super(guard, queue);
        this.key = key;
        this.data = data;
        this.next = next;
    }

    public Object getData() {
        return data;
    }

    public Object getKey() {
        return key;
    }

    public DataValueListEntry getNext() {
        return next;
    }

    public void remove(Map map, Object mapKey) {
        if (mapKey == null)
            return;
        DataValueListEntry first = (DataValueListEntry) map.get(mapKey);
        if (first == this) {
            if (next == null)
                map.remove(mapKey);
            else
                map.put(mapKey, next);
            return;
        }
        for (DataValueListEntry e = first; e != null; e = e.getNext()) {
            if (e instanceof WeakDataValueListEntry && e.getNext() == this) {
                ((WeakDataValueListEntry) e).next = next;
                return;
            }
        }
    }
}
