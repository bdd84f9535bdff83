package com.ibm.rmi.util;

import java.util.Collection;

/**
 * The values of one key of a LimitedMultiMap, with the idle ones among them.
 */
public interface ListInterface {
    /**
     * The values that are free for use. It is safe to use without the map's lock.
     */
    Collection getFreeList();
}
