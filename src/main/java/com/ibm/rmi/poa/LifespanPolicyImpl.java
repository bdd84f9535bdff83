package com.ibm.rmi.poa;

import org.omg.CORBA.Policy;
import org.omg.PortableServer.LifespanPolicy;
import org.omg.PortableServer.LifespanPolicyValue;

/**
 * The LifespanPolicy of a POA (policy type 17).
 */
public final class LifespanPolicyImpl extends org.omg.CORBA.LocalObject implements LifespanPolicy {
    private static final long serialVersionUID = 0L;
    private static final String[] NAMES = { "TRANSIENT", "PERSISTENT" };

    private final LifespanPolicyValue value;

    public LifespanPolicyImpl(LifespanPolicyValue value) {
        this.value = value;
    }

    public LifespanPolicyValue value() {
        return value;
    }

    public int policy_type() {
        return 17;
    }

    public Policy copy() {
        return new LifespanPolicyImpl(value);
    }

    public void destroy() {
        // A POA policy holds only its value, so there is nothing to release.
    }

    public String toString() {
        return "LifespanPolicy[" + NAMES[value.value()] + "]";
    }
}
