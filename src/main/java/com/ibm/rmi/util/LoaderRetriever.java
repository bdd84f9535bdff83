package com.ibm.rmi.util;

/**
 * Finds the class loader to use for user classes: the latest user-defined loader on the stack.
 */
public interface LoaderRetriever {
    ClassLoader getUserDefinedLoader();
}
