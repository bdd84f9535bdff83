package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ExtendedIORInfo;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.LocalObjectImpl;
import com.ibm.rmi.corba.ORB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.Policy;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.IORInfo;

/**
 * This class implements the PortableInterceptor IORInfo interface for the server
 */
public class IORInfoImpl extends LocalObjectImpl implements IORInfo, ExtendedIORInfo {
		
	// implementation

	/**
	 * Tagged components for all profiles, and for specific profiles
	 */
	private List allProfiles = new ArrayList();
	/**
	 * Components are keyed by profile id. Only id 0 is accepted, so at most one key exists.
	 */
	private Map specificProfiles = new HashMap(1); 
	private Profile iorProfile;
	private org.omg.CORBA.Object targetObject;
	public IORInfoImpl(ORB orb, Profile profile, Object obj) {
		super(orb);
		iorProfile = profile;
		// For a non-CORBA object, targetObject stays null and getTarget returns null.
		if (obj instanceof org.omg.CORBA.Object) {
			targetObject = (org.omg.CORBA.Object)obj;
		}
	}
	/**
	 * This method is not implemented.
	 */
	public Policy get_effective_policy(int type) {
		
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this, "get_effective_policy:91", String.valueOf(type));
		}
		// This always throws, after tracing the requested policy type.
		throw new NO_IMPLEMENT("get_effective_policy  not implemented",0x4f4d0001,CompletionStatus.COMPLETED_NO);
	}

	/**
	 * Adds a new tagged component to be added to all ORB profiles
	 * @param component <code>TaggedComponent</code>
	 */
	public void add_ior_component(TaggedComponent component) {
		
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this, "add_ior_component:102", Integer.toHexString(component.tag));
		}
		// Every cached array contains the all-profile components, so the whole cache is cleared,
		// not one id.
		allProfiles.add(
			new Profile.TaggedComponent(component.tag,component.component_data));

		// clear the return table since all profiles are invalid now.
		returnProfiles.clear();
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exit(4100L, this, "add_ior_component:110");
		}
	}
	
	/**
	 * Adds a component to a specific IOR Profile
	 * @param component The tagged component
	 * @param id The profile Id to which the component should be added
	 */
	public void add_ior_component_to_profile(TaggedComponent component, int id) {
	
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this, "add_ior_component_to_profile:118", Integer.toHexString(component.tag), String.valueOf(id));
		}
		// only allow the master iop profile
		if (id != 0) {
			// This is rejected before anything is stored, so a bad id leaves the state unchanged.
			throw new BAD_PARAM("add_ior_component_to_profile invalid ior profile",0x4f4d001d,CompletionStatus.COMPLETED_NO);
		}
		Integer profileId = new Integer(id);
		List list = (List) specificProfiles.get(profileId);
		if (list == null) {
			list = new ArrayList();
			specificProfiles.put(profileId,list);
		}			
		list.add(new Profile.TaggedComponent(component.tag,component.component_data));
		
		// clear the return table so that it gets rebuilt when needed.
		returnProfiles.remove(profileId);
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exit(4100L, this, "add_ior_component_to_profile:137");
		}
	}
	
	/**
	 * ExtendedIORInfo method to return the current profile of the IOR.
	 * @return <code>com.ibm.CORBA.iiop.Profile</code>
	 */
	public com.ibm.CORBA.iiop.Profile getProfile() {
		
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this, "getProfile:148");
		}
			
		Profile current = iorProfile;

		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exit(4100L, this, "getProfile:155");
		}
		
		return current;
			
	}
	public org.omg.CORBA.Object getTarget() {

		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.entry(4100L, this, "getTarget:164");
		}
		org.omg.CORBA.Object obj = targetObject;
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exit(4100L, this, "getTarget:171", obj);
		}
		return obj;
	}
	/**
	 * This caches the merged component array per profile id. Field initializers run before the
	 * constructor body, so the map exists before any add call.
	 */
	private Map returnProfiles = new HashMap(1);
	public Profile.TaggedComponent[] getComponents(int id) {
		
		Integer profileId = new Integer(id);
		Profile.TaggedComponent[] returnProfile = (Profile.TaggedComponent[]) returnProfiles.get(profileId);
		if (returnProfile == null) {
			List list = (List) specificProfiles.get(profileId);
			int allSize = allProfiles.size();
			int listSize = (list == null) ? 0 : list.size();
			// The array is sized exactly so toArray fills it in place. All-profile components come
			// first, then profile-specific ones at offset allSize. With 2 general components and 1
			// specific one, the length is 3 and the specific one sits at index 2.
			returnProfile = new Profile.TaggedComponent[allSize + listSize];
			returnProfile = (Profile.TaggedComponent[]) allProfiles.toArray(returnProfile);
			if (list != null) {	
				// retrieved list
				Profile.TaggedComponent[] comps = new Profile.TaggedComponent[listSize];
				comps = (Profile.TaggedComponent[]) list.toArray(comps);
				System.arraycopy(comps,0,returnProfile,allSize,listSize);
			}
			// cache the return value.
			returnProfiles.put(profileId,returnProfile);
		}
		// Repeated calls return the same array object until an add call drops the cache entry.
		return returnProfile;
	}

}
