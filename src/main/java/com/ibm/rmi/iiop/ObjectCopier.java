package com.ibm.rmi.iiop;

import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * Copies an object (or the arguments of a call) for a collocated call, so that caller and callee
 * don't share mutable state. Made by ObjectCopierFactory.
 */
public interface ObjectCopier {

    /** The stream the object is written to for a stream copy; null for a deep (reflective) copy. */
    OutputStream getOutputStream();

    /** Whether the object may be copied by the deep copier rather than through a stream. */
    boolean isDeepCopyAllowed() throws Exception;

    /** Finishes the copy; rethrows what the copy failed with. */
    void waitForCompletion() throws Exception;

    /** The copy, once complete. */
    Object getCopy() throws Exception;
}
