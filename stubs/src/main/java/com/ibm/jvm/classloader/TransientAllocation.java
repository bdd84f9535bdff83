/*
 * Stand-in for the vendor JVM's marker interface com.ibm.jvm.classloader.TransientAllocation (a
 * hint that instances are short-lived). On this JVM it carries no meaning.
 */
package com.ibm.jvm.classloader;

public interface TransientAllocation {
}
