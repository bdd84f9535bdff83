package com.ibm.jtc.orb.map;

/** Makes the value a cache stores for a key it does not hold yet. */
public interface ObjectFactory {
    Object create();
}
