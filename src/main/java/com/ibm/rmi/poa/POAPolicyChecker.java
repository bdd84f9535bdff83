package com.ibm.rmi.poa;

import org.omg.CORBA.Policy;
import org.omg.PortableServer.IdAssignmentPolicy;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.IdUniquenessPolicy;
import org.omg.PortableServer.IdUniquenessPolicyValue;
import org.omg.PortableServer.ImplicitActivationPolicy;
import org.omg.PortableServer.ImplicitActivationPolicyValue;
import org.omg.PortableServer.POAPackage.InvalidPolicy;
import org.omg.PortableServer.RequestProcessingPolicy;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.ServantRetentionPolicy;
import org.omg.PortableServer.ServantRetentionPolicyValue;

/**
 * Checks that the POA policies given to create_POA can be combined. A policy that is not in the
 * list takes its default value (UNIQUE_ID, SYSTEM_ID, NO_IMPLICIT_ACTIVATION, RETAIN,
 * USE_ACTIVE_OBJECT_MAP_ONLY). The index reported in InvalidPolicy is that of a listed policy
 * taking part in the conflict.
 */
final class POAPolicyChecker {

    private POAPolicyChecker() {
    }

    static void validate(Policy[] policies) throws InvalidPolicy {
        int uniqueness = IdUniquenessPolicyValue._UNIQUE_ID;
        int assignment = IdAssignmentPolicyValue._SYSTEM_ID;
        int implicit = ImplicitActivationPolicyValue._NO_IMPLICIT_ACTIVATION;
        int retention = ServantRetentionPolicyValue._RETAIN;
        int processing = RequestProcessingPolicyValue._USE_ACTIVE_OBJECT_MAP_ONLY;
        // Index of the listed policy of each type, or -1 when the default applies.
        int uniquenessAt = -1, assignmentAt = -1, implicitAt = -1, retentionAt = -1, processingAt = -1;

        for (short i = 0; i < policies.length; i++) {
            Policy p = policies[i];
            if (p instanceof IdUniquenessPolicy) {
                uniqueness = ((IdUniquenessPolicy) p).value().value();
                uniquenessAt = i;
            } else if (p instanceof IdAssignmentPolicy) {
                assignment = ((IdAssignmentPolicy) p).value().value();
                assignmentAt = i;
            } else if (p instanceof ImplicitActivationPolicy) {
                implicit = ((ImplicitActivationPolicy) p).value().value();
                implicitAt = i;
            } else if (p instanceof ServantRetentionPolicy) {
                retention = ((ServantRetentionPolicy) p).value().value();
                retentionAt = i;
            } else if (p instanceof RequestProcessingPolicy) {
                processing = ((RequestProcessingPolicy) p).value().value();
                processingAt = i;
            }
        }

        // USE_ACTIVE_OBJECT_MAP_ONLY needs RETAIN, and NON_RETAIN needs a default servant or a
        // servant manager: both are the same rule.
        if (retention == ServantRetentionPolicyValue._NON_RETAIN
                && processing == RequestProcessingPolicyValue._USE_ACTIVE_OBJECT_MAP_ONLY)
            throw new InvalidPolicy(index(retentionAt, processingAt));

        // A default servant serves many object ids, so it needs MULTIPLE_ID.
        if (processing == RequestProcessingPolicyValue._USE_DEFAULT_SERVANT
                && uniqueness == IdUniquenessPolicyValue._UNIQUE_ID)
            throw new InvalidPolicy(index(processingAt, uniquenessAt));

        // Implicit activation makes up the id and keeps the servant in the active object map.
        if (implicit == ImplicitActivationPolicyValue._IMPLICIT_ACTIVATION) {
            if (assignment == IdAssignmentPolicyValue._USER_ID)
                throw new InvalidPolicy(index(implicitAt, assignmentAt));
            if (retention == ServantRetentionPolicyValue._NON_RETAIN)
                throw new InvalidPolicy(index(implicitAt, retentionAt));
        }
    }

    private static short index(int first, int second) {
        return (short) (first >= 0 ? first : second);
    }
}
