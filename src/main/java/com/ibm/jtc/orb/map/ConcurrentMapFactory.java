package com.ibm.jtc.orb.map;

import java.util.concurrent.ConcurrentMap;

/** Makes the concurrent maps that concurrent caches store their entries in. */
public interface ConcurrentMapFactory extends MapFactory {
    ConcurrentMap create();

    ConcurrentMap create(int initialCapacity);

    ConcurrentMap create(int initialCapacity, float loadFactor, int concurrencyLevel);
}
