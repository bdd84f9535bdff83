/*
 * Registers one factory with the ORB for the seven POA policy types and, when the ORB requests one
 * of them, builds that policy through the root POA. initialize constructs and registers the
 * factory. The ORB then calls create_policy with the type id and an Any holding the policy value
 * as a long, which is turned into the matching POA policy value. A failure while building the
 * policy becomes PolicyError code 3, and an unknown type becomes code 2.
 */
package com.ibm.rmi.poa;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.corba.LocalObjectImpl;
import com.ibm.rmi.iiop.ORB;

import org.omg.CORBA.Any;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.IdUniquenessPolicyValue;
import org.omg.PortableServer.ImplicitActivationPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.ServantRetentionPolicyValue;
import org.omg.PortableServer.ThreadPolicyValue;

public class PolicyFactoryImpl
    extends LocalObjectImpl
    implements PolicyFactory
{
    public PolicyFactoryImpl(com.ibm.rmi.iiop.ORB orb)
    {
        super(orb);
    }

    /**
     * The single instance serves all seven type ids, so it keeps no per-type state.
     */
    public static void initialize(com.ibm.rmi.iiop.ORB orb) {
        PolicyFactoryImpl pf = new PolicyFactoryImpl(orb);
        pf.registerPolicies();
    }

    // POA policy type ids: 16 thread, 17 lifespan, 18 id uniqueness,
    // 19 id assignment, 20 implicit activation, 21 servant retention,
    // 22 request processing
    private void registerPolicies() {
        // Registration order does not follow the ids (20 comes last), but each id still maps to
        // this same instance.
        orb.register_policy_factory(16,
                                    this);
        orb.register_policy_factory(17,
                                    this);
        orb.register_policy_factory(18,
                                    this);
        orb.register_policy_factory(19,
                                    this);
        orb.register_policy_factory(21,
                                    this);
        orb.register_policy_factory(22,
                                    this);
        orb.register_policy_factory(20,
                                    this);
    }

    public Policy create_policy(int type, Any value)
        throws PolicyError
    {
        try {
            // The root POA is looked up on every call; if the lookup fails, the catch reports it
            // as PolicyError code 3.
            POA poa = (POA)orb.resolve_initial_references("RootPOA");
            switch (type) {
            case 16:
                // An Any that does not hold a long makes extract_long throw, and the error
                // surfaces as code 3.
                return poa.create_thread_policy(
                        ThreadPolicyValue.from_int(value.extract_long()));

            case 17:
                return poa.create_lifespan_policy(
                        LifespanPolicyValue.from_int(value.extract_long()));

            case 18:
                return poa.create_id_uniqueness_policy(
                        IdUniquenessPolicyValue.from_int(value.extract_long()));

            case 19:
                return poa.create_id_assignment_policy(
                        IdAssignmentPolicyValue.from_int(value.extract_long()));

            case 21:
                return poa.create_servant_retention_policy(
                        ServantRetentionPolicyValue.from_int(value.extract_long()));

            case 22:
                return poa.create_request_processing_policy(
                        RequestProcessingPolicyValue.from_int(value.extract_long()));

            case 20:
                return poa.create_implicit_activation_policy(
                        ImplicitActivationPolicyValue.from_int(value.extract_long()));

            }
        } catch (Exception ex) {
            // The failure is logged here because the PolicyError keeps only the exception's text.
            ORBRas.orbTrcLogger.exception(4104, this, "create_policy:112", ex);

            throw new PolicyError("Exception reading policy value: " + ex.toString(),
                                  (short)3);
        }

        // Reached only when no case matches, for example type 23, so unknown ids give code 2
        // rather than 3.
        throw new PolicyError("Invalid POA PolicyType: " + type, (short) 2);
    }
}
