package com.ibm.jtc.orb.map;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Map;

/** A value held weakly; once collected, its map entry is removed. */
public class WeakValue extends WeakReference implements Value {
    private final Object key;

    public WeakValue(Object key, Object value, ReferenceQueue queue) {
        super(value, queue);
        this.key = key;
    }

    public Object getKey() {
        return key;
    }

    public void remove(Map map, Object key) {
        if (key != null && map.get(key) == this)
            map.remove(key);
    }
}
