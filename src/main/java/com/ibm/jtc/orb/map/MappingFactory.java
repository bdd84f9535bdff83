package com.ibm.jtc.orb.map;

/** Finds, or makes and remembers, the object that an argument maps to. */
public interface MappingFactory {
    Object get(Object argument);
}
