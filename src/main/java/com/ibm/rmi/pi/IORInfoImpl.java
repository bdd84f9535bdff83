package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ExtendedIORInfo;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.LocalObjectImpl;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.poa.POAImpl;
import com.ibm.rmi.poa.POAManagerImpl;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.Policy;
import org.omg.IOP.TAG_INTERNET_IOP;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.IORInfo;
import org.omg.PortableInterceptor.ObjectReferenceFactory;
import org.omg.PortableInterceptor.ObjectReferenceTemplate;

/**
 * An implementation of the IORInfo interface and the ExtendedIORInfo
 * interface.
 *
 * IORInfoImpl accumulates interceptor-supplied TaggedComponents to
 * be placed in an IOR.
 **/
public class IORInfoImpl extends LocalObjectImpl
    implements IORInfo
             , ExtendedIORInfo
{
    /** Class name used in trace output. */
    private static final String CLASS = IORInfoImpl.class.getName();

    /**
     * TaggedComponent objects to be placed in every Profile.
     **/
    private List allProfiles = new ArrayList();

    /**
     * TaggedComponent objects to be placed in a single Profile, keyed by
     * the Integer-wrapped profile id.  The value of this map is a List
     * of Profile.TaggedComponent.
     **/
    private Map specificProfiles = new HashMap( 1 );

    /**
     * The Profile of the IOR for which this IORInfo is being used.
     **/
    private Profile iorProfile;

    /**
     * The target of the invocation - wrapped by this IOR.
     **/
    private org.omg.CORBA.Object targetObject;

    /**
     * The target POA for this invocation.
     **/
    private POAImpl poaImpl;

    /**
     * The ORBs template for this POA as supplied by the ORB.
     **/
    private ObjectReferenceTemplate adapterTemplate;

    /**
     * The current ObjectReferenceFactory for the interceptors to use.
     **/
    private ObjectReferenceFactory currentFactory;

    /**
     * The id of the POA manager for the target POA.
     **/
    private int poaManagerId = -1;

    /**
     * The POA manager for the target POA.
     **/
    private POAManagerImpl poaManager;

    /**
     * The interceptor state of this IORInfo.
     **/
    private int interceptorState = 0;

    /**
     * The constructor.
     **/
    public IORInfoImpl(ORB orb
                     , Profile p
                     , Object iorFactory
                     , POAImpl poa
                     )
    {
        super(orb);

        this.iorProfile = p;
        // Only a CORBA object is kept as the target. Any other factory leaves targetObject null,
        // so getTarget can return null.
        if (iorFactory instanceof org.omg.CORBA.Object) {
            this.targetObject = (org.omg.CORBA.Object)iorFactory;
        }
        this.poaImpl = poa;
    }

    /**
     * Get the effective policy of the specified type.
     **/
    public Policy get_effective_policy(int type) {
        if (Trc.enabled())
            Trc.begin1(Trc.FINEST, String.valueOf(type), CLASS, "get_effective_policy109");

        // The state check runs before the POA check, so a call outside the two interceptor phases
        // gets BAD_INV_ORDER even when there is no POA.
        checkEstablishOrEstablished("get_effective_policy");

        // The constructor accepts a null POA. Without one, no policy can be looked up, and the
        // caller gets INV_POLICY instead of a null dereference.
        if (poaImpl == null)
            throw new INV_POLICY("pi get_effective_policy: " +
                "there is no POA - can't find policies",
                1330446338,
                CompletionStatus.COMPLETED_NO);

        Policy p = poaImpl.getPolicy(type);

        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "get_effective_policy121");

        return p;
    }

    /**
     * Add a TaggedComponent that will be placed in every IIOP Profile.
     **/
    public void add_ior_component(TaggedComponent tc) {
        if (Trc.enabled())
            Trc.begin1(Trc.FINEST, "0x" + Integer.toHexString(tc.tag), CLASS, "add_ior_component129");
        checkEstablishComponents("add_ior_component");
        // Components are kept in call order, and a repeated tag is not rejected.
        allProfiles.add(new Profile.TaggedComponent(tc.tag, tc.component_data));
        // Make sure getComponents is re-run.
        returnProfiles.clear();
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "add_ior_component137");
    }

    /**
     * Add a TaggedComponent to only the specified IOR profile.
     **/
    public void add_ior_component_to_profile(TaggedComponent tc, int profileId)
    {
        if (Trc.enabled())
            Trc.begin2(Trc.FINEST, "0x" + Integer.toHexString(tc.tag), String.valueOf(profileId), CLASS, "add_ior_component_to_profile143");
        checkEstablishComponents("add_ior_component_to_profile");
        // Only the IIOP profile id is accepted, so specificProfiles can only ever hold the
        // TAG_INTERNET_IOP key.
        if (profileId != TAG_INTERNET_IOP.value)
            throw new BAD_PARAM("add_ior_component_to_profile"+
                " invalid ior profile", 1330446365,
                CompletionStatus.COMPLETED_NO);

        Integer pid = new Integer(profileId);
        List taggedComponents = (List)specificProfiles.get(pid);
        // The per-profile list is created on the first add for that id.
        if (taggedComponents == null) {
            taggedComponents = new ArrayList();
            specificProfiles.put(pid, taggedComponents);
        }
        // These go after earlier specific components for the same id. getComponents places all of
        // them after the global ones.
        taggedComponents.add(
            new Profile.TaggedComponent(tc.tag, tc.component_data));
        // Make sure getComponents is re-run
        returnProfiles.remove(pid);
        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "add_ior_component_to_profile161");
    }

    /**
     * Get the POA template as created by the ORB.
     **/
    public ObjectReferenceTemplate adapter_template() {
        checkComponentsEstablished("adapter_template");
        // On the first call, the POA is made both the template and the current factory, and later
        // calls return that same template.
        if (adapterTemplate == null) {
            adapterTemplate = poaImpl;
            currentFactory = adapterTemplate;
        }
        return adapterTemplate;
    }

    /**
     * Get the current ObjectReferenceFactory.
     **/
    public ObjectReferenceFactory current_factory() {
        // This returns null until adapter_template or the setter has assigned a factory.
        checkComponentsEstablished("current_factory [read]");
        return currentFactory;
    }

    /**
     * Set the current ObjectReferenceFactory.
     **/
    public void current_factory(ObjectReferenceFactory currentFactory) {
        checkComponentsEstablished("current_factory [write]");
        // The factory is stored here and also handed to the POA, so both hold the same object.
        this.currentFactory = currentFactory;
        poaImpl.setCurrentFactory(this.currentFactory);
    }

    /**
     * @see IORInfo for documentation.
     **/
    public int manager_id() {
        checkEstablishOrEstablished("manager_id");
        // A value of -1 means the id has not been read yet. After the first read the id is cached,
        // unless the manager itself reports -1, in which case it is fetched again on every call.
        if (poaManagerId == -1)
            poaManagerId = getPOAManager().getID();
        return poaManagerId;
    }

    /**
     * The state of the target POA.
     **/
    public short state() {
        checkEstablishOrEstablished("state");
        // Unlike manager_id, the state is read fresh on every call, then narrowed to short.
        return (short)getPOAManager().get_state().value();
    }

    /**
     * The manager is looked up once per IORInfo and cached. poaImpl must be non-null here.
     */
    private POAManagerImpl getPOAManager() {
        if (poaManager == null)
            poaManager = (POAManagerImpl)poaImpl.the_POAManager();
        return poaManager;
    }

    /**
     * Set the interceptor response state.
     **/
    void setState(int state) { interceptorState = state; }

    /**
     * Ensure that the interceptor response state is ESTABLISH_COMPONENTS.
     **/
    private void checkEstablishComponents(String methodName) {
        // Must match the value setState is given for the establish_components phase.
        if (interceptorState != InterceptorManager.STATE_ESTABLISH_COMPONENTS) {
            String message = methodName + " can only be called " +
                "during establish_components.";
            throw new BAD_INV_ORDER(message,
                1330446350,
                CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Ensure that the interceptor response state is COMPONENTS_ESTABLISHED.
     **/
    private void checkComponentsEstablished(String methodName) {
        // Must match the value setState is given for the components_established phase.
        if (interceptorState != InterceptorManager.STATE_COMPONENTS_ESTABLISHED) {
            String message = methodName + " can only be called " +
                "during components_established.";
            throw new BAD_INV_ORDER(message,
                1330446350,
                CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Ensure that the interceptor response state is ESTABLISH_COMPONENTS or
     * COMPONENTS_ESTABLISHED.
     **/
    private void checkEstablishOrEstablished(String methodName) {
        if (interceptorState != InterceptorManager.STATE_ESTABLISH_COMPONENTS &&
            interceptorState != InterceptorManager.STATE_COMPONENTS_ESTABLISHED) {
            String message = methodName + " can only be called " +
                "during establish_components or components_established.";
            throw new BAD_INV_ORDER(message,
                1330446350,
                CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * @see ExtendedIORInfo for documentation.
     **/
    public com.ibm.CORBA.iiop.Profile getProfile() {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "getProfile299");

        com.ibm.CORBA.iiop.Profile result = iorProfile;

        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "getProfile304");

        return result;
    }

    /**
     * @see ExtendedIORInfo for documentation.
     **/
    public org.omg.CORBA.Object getTarget() {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "getTarget311");

        org.omg.CORBA.Object result = targetObject;

        if (Trc.enabled())
            Trc.complete(Trc.FINEST, (result == null? null : result.getClass()), CLASS, "getTarget316");

        return result;
    }

    /**
     * Cache of Profile.TaggedComponent[] keyed by the Integer-wrapped
     * profile id.
     **/
    private Map returnProfiles = new HashMap( 1 );

    /**
     * Get the TaggedComponents for the given profile id: the global
     * components followed by those specific to that profile.
     **/
    public Profile.TaggedComponent[]
    getComponents(int tag)
    {
        // Results are cached per profile id, and both add methods invalidate the cache. Callers
        // get the cached array itself, so writing into it changes what later calls return.
        Integer i = new Integer(tag);
        Profile.TaggedComponent[] result = (Profile.TaggedComponent[])returnProfiles.get(i);
        if (result == null) {
            // ---  compute tagged components for this IOR profile
            List specific = (List)specificProfiles.get( i );
            // ---  place the global TaggedComponents first
            int globalLength = allProfiles.size();
            // With no specific components, the result is just the global ones. An id with no
            // components at all yields an empty array, which is cached too.
            int specificLength = specific == null ? 0 : specific.size();
            // Example: 2 global and 1 specific component give length 3, with the global ones at
            // indexes 0 and 1 and the specific one at index 2.
            result = new Profile.TaggedComponent[globalLength + specificLength];
            // The array is large enough, so toArray fills it in place. When it is longer than the
            // list, toArray sets the slot at globalLength to null, and the arraycopy below
            // overwrites that slot.
            result = (Profile.TaggedComponent[])allProfiles.toArray(result);
            if (specific != null) {
                // ---  append the tagged components, specific to this profile
                System.arraycopy(specific.toArray(new Profile.TaggedComponent[ specificLength ])
                               , 0
                               , result
                               , globalLength
                               , specificLength
                               );
            }

            // ---  cache these components
            returnProfiles.put(i, result);
        }
        return result;
    }
    /////////////////////////////////////////////////
    // java.io.Serializable

    private static final long serialVersionUID = 0L;
    /**
     * @see         java.io.Serializable for implementation documentation.
     **/
    private void writeObject(ObjectOutputStream oos)
        throws IOException
    {
        // Serialization always fails, and the exception is recorded through Trc.ffdc before it is
        // thrown.
        NotSerializableException ex = new NotSerializableException(this.getClass().getName());
        Trc.ffdc(ex, CLASS, "writeObject:361");
        throw ex;
    }
}
