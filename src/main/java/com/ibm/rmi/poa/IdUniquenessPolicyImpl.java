package com.ibm.rmi.poa;

import org.omg.CORBA.Policy;
import org.omg.PortableServer.IdUniquenessPolicy;
import org.omg.PortableServer.IdUniquenessPolicyValue;

/**
 * The IdUniquenessPolicy of a POA (policy type 18).
 */
public final class IdUniquenessPolicyImpl extends org.omg.CORBA.LocalObject implements IdUniquenessPolicy {
    private static final long serialVersionUID = 0L;
    private static final String[] NAMES = { "UNIQUE_ID", "MULTIPLE_ID" };

    private final IdUniquenessPolicyValue value;

    public IdUniquenessPolicyImpl(IdUniquenessPolicyValue value) {
        this.value = value;
    }

    public IdUniquenessPolicyValue value() {
        return value;
    }

    public int policy_type() {
        return 18;
    }

    public Policy copy() {
        return new IdUniquenessPolicyImpl(value);
    }

    public void destroy() {
        // A POA policy holds only its value, so there is nothing to release.
    }

    public String toString() {
        return "IdUniquenessPolicy[" + NAMES[value.value()] + "]";
    }
}
