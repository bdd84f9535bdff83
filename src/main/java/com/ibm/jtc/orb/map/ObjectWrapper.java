package com.ibm.jtc.orb.map;

/**
 * Turns a map key into the form a cache keeps beside its value, and back. <code>unwrap</code>
 * gives null once the key can no longer be had.
 */
public interface ObjectWrapper {
    Object wrap(Object o);

    Object unwrap(Object o);
}
