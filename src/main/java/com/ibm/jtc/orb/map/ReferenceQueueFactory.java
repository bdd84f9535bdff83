package com.ibm.jtc.orb.map;

import java.lang.ref.ReferenceQueue;

/** Gives each cache the queue its collected references are put on. */
public final class ReferenceQueueFactory {
    private ReferenceQueueFactory() {
    }

    /** A new queue: a cache polls only references of its own kind from it. */
    public static ReferenceQueue getReferenceQueue() {
        return new ReferenceQueue();
    }
}
