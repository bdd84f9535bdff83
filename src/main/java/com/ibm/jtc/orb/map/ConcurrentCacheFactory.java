/*
 * Declares the ways to build a ConcurrentCache over a ConcurrentMapFactory: with or without an
 * ObjectFactory for missing keys, and optionally with an initial capacity and a concurrency level.
 */
package com.ibm.jtc.orb.map;

/** Makes concurrent caches; see <code>CacheFactories</code>. */
public interface ConcurrentCacheFactory {
    ConcurrentCache create(ConcurrentMapFactory factory);

    ConcurrentCache create(ConcurrentMapFactory factory, ObjectFactory valueFactory);

    ConcurrentCache create(ConcurrentMapFactory factory, int initialCapacity);

    ConcurrentCache create(ConcurrentMapFactory factory, int initialCapacity, int concurrencyLevel);

    ConcurrentCache create(ConcurrentMapFactory factory, ObjectFactory valueFactory, int initialCapacity);

    ConcurrentCache create(ConcurrentMapFactory factory, ObjectFactory valueFactory, int initialCapacity,
                           int concurrencyLevel);
}
