/*
 * Wraps one ImplicitActivationPolicyValue as an unchangeable POA policy of type 20; copy returns a
 * new wrapper around the same value, and toString names that value by its integer code.
 */
package com.ibm.rmi.poa;

import org.omg.CORBA.Policy;
import org.omg.PortableServer.ImplicitActivationPolicy;
import org.omg.PortableServer.ImplicitActivationPolicyValue;

/**
 * The ImplicitActivationPolicy of a POA (policy type 20).
 */
public final class ImplicitActivationPolicyImpl extends org.omg.CORBA.LocalObject implements ImplicitActivationPolicy {
    private static final long serialVersionUID = 0L;
    /**
     * The order must follow the value codes, IMPLICIT_ACTIVATION being 0 and
     * NO_IMPLICIT_ACTIVATION 1, since toString indexes this array with them.
     */
    private static final String[] NAMES = { "IMPLICIT_ACTIVATION", "NO_IMPLICIT_ACTIVATION" };

    private final ImplicitActivationPolicyValue value;

    public ImplicitActivationPolicyImpl(ImplicitActivationPolicyValue value) {
        this.value = value;
    }

    public ImplicitActivationPolicyValue value() {
        return value;
    }

    public int policy_type() {
        return 20;
    }

    public Policy copy() {
        // The value is immutable, so sharing it between copies is harmless.
        return new ImplicitActivationPolicyImpl(value);
    }

    public void destroy() {
        // A POA policy holds only its value, so there is nothing to release.
    }

    public String toString() {
        return "ImplicitActivationPolicy[" + NAMES[value.value()] + "]";
    }
}
