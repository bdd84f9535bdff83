package com.ibm.rmi.util;

import java.util.IdentityHashMap;

/**
 * A table keyed by object identity (==) rather than equals, such as the written values of a stream.
 */
public class IdentityHashtable extends IdentityHashMap<Object, Object> {
}
