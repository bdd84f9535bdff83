package com.ibm.rmi.poa;

import org.omg.CORBA.Policy;
import org.omg.PortableServer.ServantRetentionPolicy;
import org.omg.PortableServer.ServantRetentionPolicyValue;

/**
 * The ServantRetentionPolicy of a POA (policy type 21).
 */
public final class ServantRetentionPolicyImpl extends org.omg.CORBA.LocalObject implements ServantRetentionPolicy {
    private static final long serialVersionUID = 0L;
    private static final String[] NAMES = { "RETAIN", "NON_RETAIN" };

    private final ServantRetentionPolicyValue value;

    public ServantRetentionPolicyImpl(ServantRetentionPolicyValue value) {
        this.value = value;
    }

    public ServantRetentionPolicyValue value() {
        return value;
    }

    public int policy_type() {
        return 21;
    }

    public Policy copy() {
        return new ServantRetentionPolicyImpl(value);
    }

    public void destroy() {
        // A POA policy holds only its value, so there is nothing to release.
    }

    public String toString() {
        return "ServantRetentionPolicy[" + NAMES[value.value()] + "]";
    }
}
