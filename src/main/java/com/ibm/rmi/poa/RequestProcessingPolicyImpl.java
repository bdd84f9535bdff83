/*
 * Wraps one RequestProcessingPolicyValue as a local CORBA Policy of type 22. copy returns a new
 * wrapper around the same value object, and toString turns the value's integer into a readable
 * name.
 */
package com.ibm.rmi.poa;

import org.omg.CORBA.Policy;
import org.omg.PortableServer.RequestProcessingPolicy;
import org.omg.PortableServer.RequestProcessingPolicyValue;

/**
 * The RequestProcessingPolicy of a POA (policy type 22).
 */
public final class RequestProcessingPolicyImpl extends org.omg.CORBA.LocalObject implements RequestProcessingPolicy {
    private static final long serialVersionUID = 0L;
    private static final String[] NAMES = { "USE_ACTIVE_OBJECT_MAP_ONLY", "USE_DEFAULT_SERVANT", "USE_SERVANT_MANAGER" };

    private final RequestProcessingPolicyValue value;

    public RequestProcessingPolicyImpl(RequestProcessingPolicyValue value) {
        this.value = value;
    }

    public RequestProcessingPolicyValue value() {
        return value;
    }

    public int policy_type() {
        return 22;
    }

    public Policy copy() {
        return new RequestProcessingPolicyImpl(value);
    }

    public void destroy() {
        // A POA policy holds only its value, so there is nothing to release.
    }

    public String toString() {
        // The integer indexes NAMES, so USE_DEFAULT_SERVANT, whose value is 1, prints as
        // "RequestProcessingPolicy[USE_DEFAULT_SERVANT]".
        return "RequestProcessingPolicy[" + NAMES[value.value()] + "]";
    }
}
