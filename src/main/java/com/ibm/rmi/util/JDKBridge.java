package com.ibm.rmi.util;

import com.ibm.rmi.io.IIOPInputStream;
import com.ibm.rmi.io.IIOPOutputStream;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.server.RMIClassLoader;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;
import java.security.AccessController;

/**
 * The ORB's links to the JDK: the Java serialization bridge streams, RMI codebases and JRMP.
 */
public final class JDKBridge {

    private JDKBridge() {
    }

    public static IIOPInputStream createInputStream() {
        return (IIOPInputStream) AccessController.doPrivileged(new CreateIIOPInputStream());
    }

    public static IIOPOutputStream createOutputStream() {
        return (IIOPOutputStream) AccessController.doPrivileged(new CreateIIOPOutputStream());
    }

    /**
     * This JVM's codebase (java.rmi.server.codebase), or null.
     */
    public static String getLocalCodebase() {
        String codebase = System.getProperty("java.rmi.server.codebase");
        return (codebase == null || codebase.trim().length() == 0) ? null : codebase;
    }

    /**
     * True unless java.rmi.server.useCodebaseOnly is false: then a codebase sent by the partner
     * may be used to load classes.
     */
    public static boolean useCodebaseOnly() {
        String value = System.getProperty("java.rmi.server.useCodebaseOnly", "true");
        return !"false".equalsIgnoreCase(value.trim());
    }

    /**
     * The codebase annotation of a class: where its loader loads it from, or the local codebase.
     */
    public static String getCodebase(Class c) {
        if (c == null)
            return null;
        String annotation = RMIClassLoader.getClassAnnotation(c);
        if (annotation == null || annotation.trim().length() == 0)
            return null;
        return annotation;
    }

    /** The JRMP stub of an object exported over JRMP, or null if it is not exported. */
    public static Remote getJRMPStub(Remote target) {
        try {
            return RemoteObject.toStub(target);
        } catch (NoSuchObjectException e) {
            return null;
        }
    }

    public static void unexportJRMP(Remote target) throws NoSuchObjectException {
        UnicastRemoteObject.unexportObject(target, true);
    }
}
