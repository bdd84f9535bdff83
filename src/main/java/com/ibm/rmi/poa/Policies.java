package com.ibm.rmi.poa;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.iiop.ORB;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.omg.CORBA.Policy;
import org.omg.PortableServer.IdAssignmentPolicy;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.IdUniquenessPolicy;
import org.omg.PortableServer.IdUniquenessPolicyValue;
import org.omg.PortableServer.ImplicitActivationPolicy;
import org.omg.PortableServer.ImplicitActivationPolicyValue;
import org.omg.PortableServer.LifespanPolicy;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POAPackage.InvalidPolicy;
import org.omg.PortableServer.RequestProcessingPolicy;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.ServantRetentionPolicy;
import org.omg.PortableServer.ServantRetentionPolicyValue;
import org.omg.PortableServer.ThreadPolicy;
import org.omg.PortableServer.ThreadPolicyValue;

/**
 * Holds the set of <code>Policies</code> for a POA.
 */
public final class Policies
{
    /**
     * These seven values are read once in the constructor and never change afterwards. The is/use
     * accessors compare them against the int constants of each policy value type.
     */
    private int thread;
    private int lifespan;
    private int idUniqueness;
    private int idAssignment;
    private int servantRetention;
    private int requestProcessing;
    private int implicitActivation;

    // Policies will be stored in a map, keyed on their
    // policy types (Integers).
    private HashMap policies = new HashMap();

    /**
     * Nobody except the POA should be allowed to create
     * Policies.
     */
    Policies(Policy[] policyList, ORB orb)
             throws InvalidPolicy
    {
        // extract the policies from the list passed down
        // from the POA create call.
        if (policyList != null)
        {
            // Duplicates make addPolicies throw before validate runs. validate checks the caller's
            // whole list, including entries that addPolicies dropped for lack of a factory.
            addPolicies(policyList, orb);
            POAPolicyChecker.validate(policyList);
        }

        // add defaults for policies which have not explicitly
        // been set by the user.
        addDefaultPolicies();

        // now extract the various policy values and save them
        // as integers; these are constant once the POA has been
        // created.
        Policy p;
        // addDefaultPolicies has filled all seven type keys, so getPolicy cannot return null here.
        // Each stored object must implement the interface matching its key, or the cast throws
        // ClassCastException.
        p = getPolicy(16); // THREAD_POLICY_ID
        thread = ((ThreadPolicy) p).value().value();

        p = getPolicy(17); // LIFESPAN_POLICY_ID
        lifespan = ((LifespanPolicy) p).value().value();

        p = getPolicy(18); // ID_UNIQUENESS_POLICY_ID
        idUniqueness = ((IdUniquenessPolicy) p).value().value();

        p = getPolicy(19); // ID_ASSIGNMENT_POLICY_ID
        idAssignment = ((IdAssignmentPolicy) p).value().value();

        p = getPolicy(21); // SERVANT_RETENTION_POLICY_ID
        servantRetention = ((ServantRetentionPolicy) p).value().value();

        p = getPolicy(22); // REQUEST_PROCESSING_POLICY_ID
        requestProcessing = ((RequestProcessingPolicy) p).value().value();

        p = getPolicy(20); // IMPLICIT_ACTIVATION_POLICY_ID
        implicitActivation = ((ImplicitActivationPolicy) p).value().value();
    }

    /**
     * Add all of the Policies specified by the user to a
     * local store.  They will then be checked for consistency
     * and defaults will be supplied for missing policies.
     *
     * @param policyList from the POA create request
     */
    private void addPolicies(Policy[] policyList, ORB orb)
                      throws InvalidPolicy
    {
        // The counter is a short because InvalidPolicy reports the offending index as a short.
        for (short x = 0; x < policyList.length; x++)
        {
            Policy p = policyList[x];
            // Null entries are skipped silently and do not count as duplicates.
            if (p != null)
            {
                Integer key = new Integer(p.policy_type());
                // Duplicates are detected only against policies already kept. Two entries of a
                // type with no registered factory are both just traced.
                if (policies.containsKey(key))
                {
                    // We have a duplicate Policy, so throw an exception
                    // containing a descriptive string and the index
                    // at which the error occurred.
                    throw new InvalidPolicy("Duplicate policy at index ", x);
                }
                else
                {
                    // check the orb to see if the policy has been registered
                    if (orb.get_policy_factory(p.policy_type()) != null)
                    {
                        // The map holds the result of copy(), not the caller's object.
                        policies.put(key, p.copy());
                    }
                    else
                    {
                        // A type with no factory in the ORB is dropped rather than rejected. If it
                        // is one of the seven POA types, the default below takes its place.
                        ORBRas.orbTrcLogger.trace(4104L,
                                this,
                                "addPolicies:" + "123",
                                "Ignoring Policy - PolicyFactory for PolicyType does not exist in ORB: " + p.policy_type(),
                                p);
                    }
                }
            }
        }
    }

    /**
     * Add any default Policies necessary to ensure that
     * all Policies are represented.
     */
    private void addDefaultPolicies()
    {
        // Defaults are added only for keys still missing, so anything the user supplied always
        // takes precedence.
        Integer key = new Integer(16);
        if (!policies.containsKey(key))
        {
            // ORB_CTRL_MODEL
            ThreadPolicyImpl p = new
                    ThreadPolicyImpl(ThreadPolicyValue.ORB_CTRL_MODEL);
            policies.put(key, p);
        }

        key = new Integer(17);
        if (!policies.containsKey(key))
        {
            // TRANSIENT
            LifespanPolicyImpl p = new
                    LifespanPolicyImpl(LifespanPolicyValue.TRANSIENT);
            policies.put(key, p);
        }

        key = new Integer(18);
        if (!policies.containsKey(key))
        {
            // UNIQUE_ID
            IdUniquenessPolicyImpl p = new
                    IdUniquenessPolicyImpl(IdUniquenessPolicyValue.UNIQUE_ID);
            policies.put(key, p);
        }

        key = new Integer(19);
        if (!policies.containsKey(key))
        {
            // SYSTEM_ID
            IdAssignmentPolicyImpl p = new
                    IdAssignmentPolicyImpl(IdAssignmentPolicyValue.SYSTEM_ID);
            policies.put(key, p);
        }

        key = new Integer(21);
        if (!policies.containsKey(key))
        {
            // RETAIN
            ServantRetentionPolicyImpl p = new
                    ServantRetentionPolicyImpl(ServantRetentionPolicyValue.RETAIN);
            policies.put(key, p);
        }

        key = new Integer(22);
        if (!policies.containsKey(key))
        {
            // USE_ACTIVE_OBJECT_MAP_ONLY
            RequestProcessingPolicyImpl p = new
                    RequestProcessingPolicyImpl(RequestProcessingPolicyValue.USE_ACTIVE_OBJECT_MAP_ONLY);
            policies.put(key, p);
        }

        key = new Integer(20);
        if (!policies.containsKey(key))
        {
            // NO_IMPLICIT_ACTIVATION
            ImplicitActivationPolicyImpl p = new
                    ImplicitActivationPolicyImpl(ImplicitActivationPolicyValue.NO_IMPLICIT_ACTIVATION);
            policies.put(key, p);
        }
    }

    /**
     * Attempt to retrieve a <code>Policy</code> of the
     * provided <code>PolicyType</code>.
     *
     * @return the Policy requested, or null if the POA does not
     * have a <code>Policy</code> of that <code>PolicyType</code>
     */
    public Policy getPolicy(int policyId)
    {

        // Returns null for any type never stored, such as a non-POA type whose factory was not
        // registered.
        Integer key = new Integer(policyId);
        return (Policy) (policies.get(key));
    }

    public String toString()
    {

        // Entries appear in HashMap iteration order, which is unspecified. Each entry is followed
        // by a comma, and an empty map gives "Policies[]".
        StringBuffer sb = new StringBuffer();
        sb.append("Policies[");
        Collection c = policies.values();

        Iterator i = c.iterator();
        while (i.hasNext())
        {
            Policy p = (Policy) i.next();
            sb.append(p.toString());
            sb.append(",");
        }
        sb.append("]");
        return sb.toString();
    }

    // Following are methods to check if the value of
    // a policy of a particular type is set.
    // If that policy was not explicitly set by the user then,
    // a defined default value is returned

    /**
     * Checks if this POA was created with the
     * ThreadPolicyValue.ORB_CTRL_MODEL policy.
     */
    public final boolean isOrbControlledThreads()
    {
        return (thread == ThreadPolicyValue._ORB_CTRL_MODEL);
    }

    /**
     * Checks if this POA was created with the
     * ThreadPolicyValue.SINGLE_THREAD_MODEL policy.
     */
    public final boolean isSingleThreaded()
    {
        return (thread == ThreadPolicyValue._SINGLE_THREAD_MODEL);
    }

    /**
     * Checks if this POA was created with the
     * LifespanPolicyValue.TRANSIENT policy.
     */
    public final boolean isTransient()
    {
        return (lifespan == LifespanPolicyValue._TRANSIENT);
    }

    /**
     * Checks if this POA was created with the
     * LifespanPolicyValue.PERSISTENT policy.
     */
    public final boolean isPersistent()
    {
        return (lifespan == LifespanPolicyValue._PERSISTENT);
    }

    /**
     * Checks if this POA was created with the
     * IdUniquenessPolicyValue.UNIQUE_ID policy.
     */
    public final boolean isUniqueIds()
    {
        return (idUniqueness == IdUniquenessPolicyValue._UNIQUE_ID);
    }

    /**
     * Checks if this POA was created with the
     * IdUniquenessPolicyValue.MULTIPLE_ID policy.
     */
    public final boolean isMultipleIds()
    {
        return (idUniqueness == IdUniquenessPolicyValue._MULTIPLE_ID);
    }

    /**
     * Checks if this POA was created with the
     * IdAssignmentPolicyValue.USER_ID policy.
     */
    public final boolean isUserAssignedIds()
    {
        return (idAssignment == IdAssignmentPolicyValue._USER_ID);
    }

    /**
     * Checks if this POA was created with the
     * IdAssignmentPolicyValue.SYSTEM_ID policy.
     */
    public final boolean isSystemAssignedIds()
    {
        return (idAssignment == IdAssignmentPolicyValue._SYSTEM_ID);
    }

    /**
     * Checks if this POA was created with the
     * ServantRetentionPolicyValue.RETAIN policy.
     */
    public final boolean retainServants()
    {
        // ServantRetentionPolicyValue has only RETAIN and NON_RETAIN, so false here means
        // NON_RETAIN.
        return (servantRetention == ServantRetentionPolicyValue._RETAIN);
    }

    /**
     * Checks if this POA was created with the
     * RequestProcessingPolicyValue.USE_ACTIVE_OBJECT_MAP_ONLY policy.
     */
    public final boolean useActiveMapOnly()
    {
        return (requestProcessing ==
                RequestProcessingPolicyValue._USE_ACTIVE_OBJECT_MAP_ONLY);
    }

    /**
     * Checks if this POA was created with the
     * RequestProcessingPolicyValue.USE_DEFAULT_SERVANT policy.
     */
    public final boolean useDefaultServant()
    {
        return (requestProcessing ==
                RequestProcessingPolicyValue._USE_DEFAULT_SERVANT);
    }

    /**
     * Checks if this POA was created with the
     * RequestProcessingPolicyValue.USE_SERVANT_MANAGER policy.
     */
    public final boolean useServantManager()
    {
        return (requestProcessing ==
                RequestProcessingPolicyValue._USE_SERVANT_MANAGER);
    }

    /**
     * Checks if this POA was created with the
     * ImplicitActivationPolicyValue.IMPLICIT_ACTIVATION policy.
     */
    public final boolean isImplicitlyActivated()
    {
        // ImplicitActivationPolicyValue has two values, so false here means
        // NO_IMPLICIT_ACTIVATION, the default.
        return (implicitActivation ==
                ImplicitActivationPolicyValue._IMPLICIT_ACTIVATION);
    }

}
