package com.ibm.jtc.orb.map;

/** Makes caches; see <code>CacheFactories</code>. */
public interface CacheFactory {
    /** A cache handing out <code>Cache.FutureEntry</code> placeholders for missing keys. */
    Cache create(MapFactory factory);

    /** A cache filling missing keys from the value factory. */
    Cache create(MapFactory factory, ObjectFactory valueFactory);
}
