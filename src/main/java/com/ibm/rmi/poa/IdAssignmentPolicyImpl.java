package com.ibm.rmi.poa;

import org.omg.CORBA.Policy;
import org.omg.PortableServer.IdAssignmentPolicy;
import org.omg.PortableServer.IdAssignmentPolicyValue;

/**
 * The IdAssignmentPolicy of a POA (policy type 19).
 */
public final class IdAssignmentPolicyImpl extends org.omg.CORBA.LocalObject implements IdAssignmentPolicy {
    private static final long serialVersionUID = 0L;
    private static final String[] NAMES = { "USER_ID", "SYSTEM_ID" };

    private final IdAssignmentPolicyValue value;

    public IdAssignmentPolicyImpl(IdAssignmentPolicyValue value) {
        this.value = value;
    }

    public IdAssignmentPolicyValue value() {
        return value;
    }

    public int policy_type() {
        return 19;
    }

    public Policy copy() {
        return new IdAssignmentPolicyImpl(value);
    }

    public void destroy() {
        // A POA policy holds only its value, so there is nothing to release.
    }

    public String toString() {
        return "IdAssignmentPolicy[" + NAMES[value.value()] + "]";
    }
}
