package com.ibm.rmi.io;

/**
 * Computes the default serial version UID of a class (when it declares none).
 */
abstract class ComputeSerialVersionUIDFactoryStrategy {
    /** The UID computed from the class's structure; 0 for an array class. */
    abstract long _computeSerialVersionUID(Class cl, boolean isArray);
}
