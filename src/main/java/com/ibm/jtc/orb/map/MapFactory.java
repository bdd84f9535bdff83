package com.ibm.jtc.orb.map;

import java.util.Map;

/** Makes the maps that caches store their entries in. */
public interface MapFactory {
    Map create();

    /** How the maps made here want keys to be kept outside them. */
    ObjectWrapper getKeyWrapper();
}
