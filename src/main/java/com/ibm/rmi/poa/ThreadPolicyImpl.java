package com.ibm.rmi.poa;

import org.omg.CORBA.Policy;
import org.omg.PortableServer.ThreadPolicy;
import org.omg.PortableServer.ThreadPolicyValue;

/**
 * The ThreadPolicy of a POA (policy type 16).
 */
public final class ThreadPolicyImpl extends org.omg.CORBA.LocalObject implements ThreadPolicy {
    private static final long serialVersionUID = 0L;
    private static final String[] NAMES = { "ORB_CTRL_MODEL", "SINGLE_THREAD_MODEL" };

    private final ThreadPolicyValue value;

    public ThreadPolicyImpl(ThreadPolicyValue value) {
        this.value = value;
    }

    public ThreadPolicyValue value() {
        return value;
    }

    public int policy_type() {
        return 16;
    }

    public Policy copy() {
        return new ThreadPolicyImpl(value);
    }

    public void destroy() {
        // A POA policy holds only its value, so there is nothing to release.
    }

    public String toString() {
        return "ThreadPolicy[" + NAMES[value.value()] + "]";
    }
}
