package com.ibm.rmi.poa;

import com.ibm.CORBA.iiop.ObjectKey;
import com.ibm.CORBA.poa.POAServerDelegate;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.Profile;
import com.ibm.rmi.corba.UserKeyImpl;
import com.ibm.rmi.pi.IORInfoImpl;
import com.ibm.rmi.pi.InterceptorManager;

import java.io.IOException;
import java.io.NotSerializableException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.Policy;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.IOP.TAG_INTERNET_IOP;
import org.omg.PortableInterceptor.NON_EXISTENT;
import org.omg.PortableInterceptor.ObjectReferenceFactory;
import org.omg.PortableInterceptor.ObjectReferenceTemplate;
import org.omg.PortableServer.AdapterActivator;
import org.omg.PortableServer.ForwardRequest;
import org.omg.PortableServer.IdAssignmentPolicy;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.IdUniquenessPolicy;
import org.omg.PortableServer.IdUniquenessPolicyValue;
import org.omg.PortableServer.ImplicitActivationPolicy;
import org.omg.PortableServer.ImplicitActivationPolicyValue;
import org.omg.PortableServer.LifespanPolicy;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAManager;
import org.omg.PortableServer.POAPackage.AdapterAlreadyExists;
import org.omg.PortableServer.POAPackage.AdapterNonExistent;
import org.omg.PortableServer.POAPackage.InvalidPolicy;
import org.omg.PortableServer.POAPackage.NoServant;
import org.omg.PortableServer.POAPackage.ObjectAlreadyActive;
import org.omg.PortableServer.POAPackage.ObjectNotActive;
import org.omg.PortableServer.POAPackage.ServantAlreadyActive;
import org.omg.PortableServer.POAPackage.ServantNotActive;
import org.omg.PortableServer.POAPackage.WrongAdapter;
import org.omg.PortableServer.POAPackage.WrongPolicy;
import org.omg.PortableServer.RequestProcessingPolicy;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantActivator;
import org.omg.PortableServer.ServantLocator;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;
import org.omg.PortableServer.ServantManager;
import org.omg.PortableServer.ServantRetentionPolicy;
import org.omg.PortableServer.ServantRetentionPolicyValue;
import org.omg.PortableServer.ThreadPolicy;
import org.omg.PortableServer.ThreadPolicyValue;

/**
 * The Portable Object Adapter. A POA keeps its servants in an active object map (RETAIN) or asks
 * a default servant or a servant manager for them, and makes object references whose object keys
 * carry the POA's name path and the object id. Requests reach it through POAServerDelegate
 * (remote calls, SCID 21 for transient and 22 for persistent POAs) and POAClientDelegate
 * (collocated calls), which borrow a servant with getServant and give it back with returnServant.
 * <p>
 * The name path in object keys lists the names below the RootPOA, each as a two-byte length
 * followed by the name in UTF-8; the RootPOA's path is empty.
 * <p>
 * A POA is also the ObjectReferenceTemplate that IOR interceptors see: its template profile holds
 * the components the interceptors added when the POA was created.
 */
public class POAImpl extends org.omg.CORBA.LocalObject implements POA, ObjectReferenceTemplate {
    private static final String CLASS = POAImpl.class.getName();
    private static final long serialVersionUID = 0L;

    private static final String ROOT_NAME = "RootPOA";

    // OMG standard minor codes
    private static final int OMG_MINOR_BASE = 1330446336;
    private static final int NO_DEFAULT_SERVANT = OMG_MINOR_BASE + 3;
    private static final int NO_SERVANT_MANAGER = OMG_MINOR_BASE + 4;
    private static final int INCARNATE_POLICY_VIOLATION = OMG_MINOR_BASE + 5;
    private static final int NULL_SERVANT = OMG_MINOR_BASE + 7;
    private static final int SERVANT_MANAGER_EXISTS = OMG_MINOR_BASE + 6;
    private static final int WRONG_SERVANT_MANAGER = OMG_MINOR_BASE + 4;
    private static final int WAIT_IN_INVOCATION = OMG_MINOR_BASE + 3;
    // "SERVANT_NOT_FOUND", as the POA subcontract reports it
    private static final int SERVANT_NOT_FOUND = 1229126674;
    private static final int POA_NOT_FOUND = 1229126557;

    private final com.ibm.CORBA.iiop.ORB orb;
    private final String name;
    private final POAImpl parent;
    private final POAManagerImpl manager;
    /** True when create_POA was given no manager, so this POA made its own. */
    private final boolean ownManager;
    private final Policies policies;
    private final POACurrent current;
    /** The name path of this POA, as it stands in object keys. */
    private final byte[] poaId;

    private final Map children = new HashMap();
    private final Object activatorLock = new Object();
    private final Object incarnateLock = new Object();
    private final ReentrantLock singleThreadLock = new ReentrantLock();

    private AdapterActivator activator;
    private ServantManager servantManager;
    private Servant defaultServant;
    private ObjectReferenceFactory currentFactory;
    private Profile templateProfile;
    private boolean destroyed = false;
    /** Requests that have entered the POA manager and not yet returned their servant. */
    private int inProgress = 0;

    /**
     * One active object map entry. calls counts the requests using the servant; a deactivated
     * entry is etherealized when the last of them ends.
     */
    private static final class Entry {
        final byte[] id;
        final Servant servant;
        int calls = 0;
        boolean deactivated = false;

        Entry(byte[] id, Servant servant) {
            this.id = id;
            this.servant = servant;
        }
    }

    /** object id (as a ByteBuffer over a copy) -> Entry */
    private final Map activeObjects = new HashMap();
    /** servant -> Entry; kept for UNIQUE_ID POAs only */
    private final Map activeServants = new IdentityHashMap();

    // System ids are the POA's creation time followed by a counter.
    private final long idPrefix = System.currentTimeMillis();
    private int nextId = 0;

    private POAImpl(com.ibm.CORBA.iiop.ORB orb, String name, POAImpl parent, POAManagerImpl manager,
                    boolean ownManager, Policies policies, POACurrent current) {
        this.orb = orb;
        this.name = name;
        this.parent = parent;
        this.manager = manager;
        this.ownManager = ownManager;
        this.policies = policies;
        this.current = current;
        this.poaId = (parent == null) ? new byte[0] : appendName(parent.poaId, name);
        manager.addPOA(this);
    }

    /**
     * Creates the RootPOA of an ORB: ORB_CTRL_MODEL, TRANSIENT, UNIQUE_ID, SYSTEM_ID, RETAIN,
     * USE_ACTIVE_OBJECT_MAP_ONLY and IMPLICIT_ACTIVATION, with a manager of its own. The POA
     * policy factory is registered with the ORB first, so that policies given to create_POA and
     * ORB.create_policy are recognized. The ORB registers "POACurrent" before calling this and
     * initializes the template profile afterwards.
     */
    public static POAImpl createRootPOA(com.ibm.rmi.iiop.ORB orb) throws InvalidName, InvalidPolicy {
        if (Trc.enabled()) Trc.begin(Trc.FINEST, CLASS, "createRootPOA");

        com.ibm.CORBA.iiop.ORB theOrb = (com.ibm.CORBA.iiop.ORB) orb;
        PolicyFactoryImpl.initialize(orb);
        POACurrent current = (POACurrent) orb.resolve_initial_references("POACurrent");
        Policy[] rootPolicies = {
            new ImplicitActivationPolicyImpl(ImplicitActivationPolicyValue.IMPLICIT_ACTIVATION) };
        POAImpl root = new POAImpl(theOrb, ROOT_NAME, null, new POAManagerImpl(theOrb), true,
                                   new Policies(rootPolicies, orb), current);

        if (Trc.enabled()) Trc.complete(Trc.FINEST, CLASS, "createRootPOA");
        return root;
    }

    /**
     * Builds the profile that this POA's references are made from: the ORB's server profile
     * with the components that the IOR interceptors add for this POA.
     */
    public void initializeTemplateProfile() {
        if (Trc.enabled()) Trc.begin1(Trc.FINEST, name, CLASS, "initializeTemplateProfile");

        Profile profile = (Profile) orb.getServerIIOPProfile().clone();
        InterceptorManager im = (InterceptorManager) orb.getInterceptorManager();
        if (im.haveIORInterceptors()) {
            IORInfoImpl info = im.createIORInfo(profile, null, this);
            im.iterateEstablishComponents(info);
            im.iterateComponentsEstablished(info);
            profile.addTaggedComponents(info.getComponents(TAG_INTERNET_IOP.value));
        }
        profile.interceptorsRun(true);
        synchronized (this) {
            templateProfile = profile;
        }

        if (Trc.enabled()) Trc.complete(Trc.FINEST, CLASS, "initializeTemplateProfile");
    }

    /**
     * Finds the POA that a name path from an object key names, starting at the ORB's RootPOA.
     * Missing POAs are created by the adapter activators on the way, if there are any.
     *
     * @exception OBJ_ADAPTER if the POA does not exist
     */
    public static POA getPOA(org.omg.CORBA.ORB orb, byte[] poaName) {
        POAImpl poa;
        try {
            poa = (POAImpl) orb.resolve_initial_references(ROOT_NAME);
        } catch (InvalidName e) {
            throw new OBJ_ADAPTER("RootPOA not available: " + e, POA_NOT_FOUND, CompletionStatus.COMPLETED_NO);
        }
        int i = 0;
        while (poaName != null && i < poaName.length) {
            int len = (i + 2 <= poaName.length) ? ((poaName[i] & 0xff) << 8) | (poaName[i + 1] & 0xff) : -1;
            if (len < 0 || i + 2 + len > poaName.length)
                throw new OBJ_ADAPTER("Malformed POA name in object key", POA_NOT_FOUND, CompletionStatus.COMPLETED_NO);
            String childName = new String(poaName, i + 2, len, StandardCharsets.UTF_8);
            i += 2 + len;
            try {
                poa = (POAImpl) poa.find_POA(childName, true);
            } catch (AdapterNonExistent e) {
                throw new OBJ_ADAPTER("POA not found: " + childName, POA_NOT_FOUND, CompletionStatus.COMPLETED_NO);
            }
        }
        return poa;
    }

    /**
     * The adapter id of a POA: the name path, preceded by the server id for a transient POA,
     * whose references only live as long as the server.
     */
    public static byte[] getId(boolean isTransient, byte[] serverId, byte[] poaName) {
        byte[] path = (poaName == null) ? new byte[0] : poaName;
        if (!isTransient)
            return path.clone();
        byte[] id = new byte[serverId.length + path.length];
        System.arraycopy(serverId, 0, id, 0, serverId.length);
        System.arraycopy(path, 0, id, serverId.length, path.length);
        return id;
    }

    private static byte[] appendName(byte[] path, String name) {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        if (n.length > 0xffff)
            throw new org.omg.CORBA.BAD_PARAM("POA name too long", 0, CompletionStatus.COMPLETED_NO);
        byte[] result = new byte[path.length + 2 + n.length];
        System.arraycopy(path, 0, result, 0, path.length);
        result[path.length] = (byte) (n.length >> 8);
        result[path.length + 1] = (byte) n.length;
        System.arraycopy(n, 0, result, path.length + 2, n.length);
        return result;
    }

    private static ByteBuffer key(byte[] id) {
        return ByteBuffer.wrap(id.clone());
    }

    //---------------------------------------------------------------
    // POA hierarchy
    //---------------------------------------------------------------

    public POA create_POA(String adapter_name, POAManager a_POAManager, Policy[] policies)
        throws AdapterAlreadyExists, InvalidPolicy
    {
        if (Trc.enabled()) Trc.begin1(Trc.FINEST, adapter_name, CLASS, "create_POA");

        POAImpl child;
        synchronized (this) {
            checkNotDestroyed();
            if (children.containsKey(adapter_name))
                throw new AdapterAlreadyExists();
            Policies childPolicies = new Policies(policies, orb);
            POAManagerImpl childManager = (a_POAManager == null) ? new POAManagerImpl(orb) : (POAManagerImpl) a_POAManager;
            child = new POAImpl(orb, adapter_name, this, childManager, a_POAManager == null, childPolicies, current);
            child.initializeTemplateProfile();
            children.put(adapter_name, child);
        }

        if (Trc.enabled()) Trc.complete(Trc.FINEST, CLASS, "create_POA");
        return child;
    }

    public POA find_POA(String adapter_name, boolean activate_it) throws AdapterNonExistent {
        POAImpl child;
        synchronized (this) {
            child = (POAImpl) children.get(adapter_name);
        }
        if (child == null && activate_it) {
            // One activation at a time, so two requests for a missing POA create it only once.
            synchronized (activatorLock) {
                synchronized (this) {
                    child = (POAImpl) children.get(adapter_name);
                }
                AdapterActivator act = the_activator();
                if (child == null && act != null) {
                    boolean created;
                    try {
                        created = act.unknown_adapter(this, adapter_name);
                    } catch (org.omg.CORBA.SystemException e) {
                        throw new OBJ_ADAPTER("AdapterActivator failed: " + e, OMG_MINOR_BASE + 1, CompletionStatus.COMPLETED_NO);
                    }
                    synchronized (this) {
                        child = created ? (POAImpl) children.get(adapter_name) : null;
                    }
                }
            }
        }
        if (child == null)
            throw new AdapterNonExistent();
        return child;
    }

    private synchronized void removeChild(String childName, POAImpl child) {
        if (children.get(childName) == child)
            children.remove(childName);
    }

    public void destroy(boolean etherealize_objects, boolean wait_for_completion) {
        if (Trc.enabled()) Trc.begin1(Trc.FINEST, name, CLASS, "destroy");

        if (wait_for_completion && manager.isInInvocationContext())
            throw new BAD_INV_ORDER("destroy with wait_for_completion inside an invocation",
                                    WAIT_IN_INVOCATION, CompletionStatus.COMPLETED_NO);
        POAImpl[] kids;
        synchronized (this) {
            if (destroyed)
                return;
            destroyed = true;
            kids = (POAImpl[]) children.values().toArray(new POAImpl[children.size()]);
        }
        for (int i = 0; i < kids.length; i++)
            kids[i].destroy(etherealize_objects, wait_for_completion);
        // Once it is gone from its parent, requests look the POA up again (and may have it
        // recreated by an adapter activator).
        if (parent != null)
            parent.removeChild(name, this);

        if (wait_for_completion) {
            synchronized (this) {
                while (inProgress > 0)
                    try { wait(); } catch (InterruptedException ex) {}
            }
        }
        if (etherealize_objects)
            etherealizeAll();
        synchronized (this) {
            activeObjects.clear();
            activeServants.clear();
        }
        manager.removePOA(this);

        ((InterceptorManager) orb.getInterceptorManager()).iterateAdapterStateChanged(
            new ObjectReferenceTemplate[] { this }, NON_EXISTENT.value);

        if (Trc.enabled()) Trc.complete(Trc.FINEST, CLASS, "destroy");
    }

    private void checkNotDestroyed() {
        if (destroyed)
            throw new OBJECT_NOT_EXIST("POA " + name + " has been destroyed", 0, CompletionStatus.COMPLETED_NO);
    }

    public String the_name() {
        return name;
    }

    public POA the_parent() {
        return parent;
    }

    public synchronized POA[] the_children() {
        return (POA[]) children.values().toArray(new POA[children.size()]);
    }

    public POAManager the_POAManager() {
        return manager;
    }

    public synchronized AdapterActivator the_activator() {
        return activator;
    }

    public synchronized void the_activator(AdapterActivator the_activator) {
        activator = the_activator;
    }

    public byte[] id() {
        return getId(policies.isTransient(), Integer.toString(orb.getServerId()).getBytes(), poaId);
    }

    public Policy getPolicy(int type) {
        return policies.getPolicy(type);
    }

    //---------------------------------------------------------------
    // Policy factories
    //---------------------------------------------------------------

    public ThreadPolicy create_thread_policy(ThreadPolicyValue value) {
        return new ThreadPolicyImpl(value);
    }

    public LifespanPolicy create_lifespan_policy(LifespanPolicyValue value) {
        return new LifespanPolicyImpl(value);
    }

    public IdUniquenessPolicy create_id_uniqueness_policy(IdUniquenessPolicyValue value) {
        return new IdUniquenessPolicyImpl(value);
    }

    public IdAssignmentPolicy create_id_assignment_policy(IdAssignmentPolicyValue value) {
        return new IdAssignmentPolicyImpl(value);
    }

    public ImplicitActivationPolicy create_implicit_activation_policy(ImplicitActivationPolicyValue value) {
        return new ImplicitActivationPolicyImpl(value);
    }

    public ServantRetentionPolicy create_servant_retention_policy(ServantRetentionPolicyValue value) {
        return new ServantRetentionPolicyImpl(value);
    }

    public RequestProcessingPolicy create_request_processing_policy(RequestProcessingPolicyValue value) {
        return new RequestProcessingPolicyImpl(value);
    }

    //---------------------------------------------------------------
    // Servant managers and the default servant
    //---------------------------------------------------------------

    public synchronized ServantManager get_servant_manager() throws WrongPolicy {
        if (!policies.useServantManager())
            throw new WrongPolicy();
        return servantManager;
    }

    public synchronized void set_servant_manager(ServantManager imgr) throws WrongPolicy {
        if (!policies.useServantManager())
            throw new WrongPolicy();
        if (servantManager != null)
            throw new BAD_INV_ORDER("servant manager already set", SERVANT_MANAGER_EXISTS, CompletionStatus.COMPLETED_NO);
        // RETAIN needs an activator, NON_RETAIN a locator.
        if (policies.retainServants() ? !(imgr instanceof ServantActivator) : !(imgr instanceof ServantLocator))
            throw new OBJ_ADAPTER("servant manager of the wrong type for the servant retention policy",
                                  WRONG_SERVANT_MANAGER, CompletionStatus.COMPLETED_NO);
        servantManager = imgr;
    }

    public synchronized Servant get_servant() throws NoServant, WrongPolicy {
        if (!policies.useDefaultServant())
            throw new WrongPolicy();
        if (defaultServant == null)
            throw new NoServant();
        return defaultServant;
    }

    public void set_servant(Servant p_servant) throws WrongPolicy {
        if (!policies.useDefaultServant())
            throw new WrongPolicy();
        ensureDelegate(p_servant);
        synchronized (this) {
            defaultServant = p_servant;
        }
    }

    //---------------------------------------------------------------
    // Activation
    //---------------------------------------------------------------

    private synchronized byte[] newSystemId() {
        byte[] id = new byte[12];
        ByteBuffer.wrap(id).putLong(idPrefix).putInt(nextId++);
        return id;
    }

    /**
     * Gives a servant that has no delegate one bound to this POA, so that _this_object and
     * _poa work outside requests too.
     */
    private void ensureDelegate(Servant servant) {
        try {
            servant._get_delegate();
        } catch (BAD_INV_ORDER noDelegate) {
            servant._set_delegate(new DelegateImpl(orb, this));
        }
    }

    /**
     * Enters id and servant in the active object map.
     */
    private Entry activate(byte[] id, Servant servant) throws ServantAlreadyActive, ObjectAlreadyActive {
        ensureDelegate(servant);
        synchronized (this) {
            checkNotDestroyed();
            ByteBuffer k = key(id);
            if (activeObjects.containsKey(k))
                throw new ObjectAlreadyActive();
            if (policies.isUniqueIds() && activeServants.containsKey(servant))
                throw new ServantAlreadyActive();
            Entry e = new Entry(id.clone(), servant);
            activeObjects.put(k, e);
            if (policies.isUniqueIds())
                activeServants.put(servant, e);
            return e;
        }
    }

    public byte[] activate_object(Servant p_servant) throws ServantAlreadyActive, WrongPolicy {
        if (!policies.isSystemAssignedIds() || !policies.retainServants())
            throw new WrongPolicy();
        try {
            return activate(newSystemId(), p_servant).id;
        } catch (ObjectAlreadyActive e) {
            // System ids are never handed out twice.
            throw new org.omg.CORBA.INTERNAL("duplicate system id");
        }
    }

    public void activate_object_with_id(byte[] id, Servant p_servant)
        throws ServantAlreadyActive, ObjectAlreadyActive, WrongPolicy
    {
        if (!policies.retainServants())
            throw new WrongPolicy();
        activate(id, p_servant);
    }

    public void deactivate_object(byte[] oid) throws ObjectNotActive, WrongPolicy {
        if (!policies.retainServants())
            throw new WrongPolicy();
        Entry e;
        synchronized (this) {
            e = (Entry) activeObjects.remove(key(oid));
            if (e == null)
                throw new ObjectNotActive();
            if (activeServants.get(e.servant) == e)
                activeServants.remove(e.servant);
            e.deactivated = true;
            // Requests still using the servant etherealize it when the last one ends.
            if (e.calls > 0)
                return;
        }
        etherealize(e, false);
    }

    /**
     * Hands a servant that has left the active object map to the servant activator, if there
     * is one.
     */
    private void etherealize(Entry e, boolean cleanup) {
        ServantManager mgr;
        boolean remaining = false;
        synchronized (this) {
            mgr = servantManager;
            for (Iterator it = activeObjects.values().iterator(); it.hasNext() && !remaining;)
                remaining = ((Entry) it.next()).servant == e.servant;
        }
        if (policies.useServantManager() && mgr instanceof ServantActivator) {
            try {
                ((ServantActivator) mgr).etherealize(e.id, this, e.servant, cleanup, remaining);
            } catch (RuntimeException ex) {
                Trc.ffdc(ex, CLASS, "etherealize");
            }
        }
    }

    /**
     * Takes every servant out of the active object map and etherealizes it, when the POA has a
     * servant activator. Used when the POA's manager is deactivated with etherealize_objects and
     * when the POA is destroyed with it.
     */
    public void etherealizeAll() {
        while (true) {
            Entry e;
            synchronized (this) {
                if (!policies.retainServants() || !policies.useServantManager() || servantManager == null
                        || activeObjects.isEmpty())
                    return;
                Iterator it = activeObjects.values().iterator();
                e = (Entry) it.next();
                it.remove();
                if (activeServants.get(e.servant) == e)
                    activeServants.remove(e.servant);
                e.deactivated = true;
            }
            etherealize(e, true);
        }
    }

    //---------------------------------------------------------------
    // References
    //---------------------------------------------------------------

    public org.omg.CORBA.Object create_reference(String intf) throws WrongPolicy {
        if (!policies.isSystemAssignedIds())
            throw new WrongPolicy();
        return makeReference(newSystemId(), intf);
    }

    public org.omg.CORBA.Object create_reference_with_id(byte[] oid, String intf) {
        return makeReference(oid, intf);
    }

    private org.omg.CORBA.Object makeReference(byte[] oid, String intf) {
        ObjectReferenceFactory factory;
        synchronized (this) {
            checkNotDestroyed();
            factory = currentFactory;
        }
        if (factory != null && factory != this)
            return factory.make_object(intf, oid);
        return make_object(intf, oid);
    }

    /**
     * Makes a reference to object oid of this POA: a copy of the template profile, whose
     * components the IOR interceptors already gave, with an object key built by the POA
     * subcontract of the POA's lifespan.
     */
    public org.omg.CORBA.Object make_object(String repositoryId, byte[] oid) {
        Profile template;
        synchronized (this) {
            template = templateProfile;
        }
        POAServerDelegate sd = (POAServerDelegate) orb.getSubcontractRegistry().getServerSubcontract(
            policies.isTransient() ? com.ibm.CORBA.iiop.SubcontractRegistry.SC_TYPE_POA_TRANSIENT
                                   : com.ibm.CORBA.iiop.SubcontractRegistry.SC_TYPE_POA_PERSISTENT);
        ObjectKey key = sd.constructSystemKey(new UserKeyImpl(oid.clone()), poaId);

        com.ibm.CORBA.iiop.Profile.TaggedComponent[] tcs = template.getTaggedComponents();
        Profile.TaggedComponent[] components = new Profile.TaggedComponent[tcs.length];
        System.arraycopy(tcs, 0, components, 0, tcs.length);
        Profile profile = new Profile(orb, template.getHost(), template.getPort(), key, components);
        profile.setMinor(template.getMinor());
        profile.interceptorsRun(true);
        return orb.IORToObject(new com.ibm.rmi.IOR(orb, repositoryId, profile));
    }

    public synchronized void setCurrentFactory(ObjectReferenceFactory factory) {
        currentFactory = factory;
    }

    private static String interfaceOf(Servant servant, POA poa, byte[] oid) {
        return servant._all_interfaces(poa, oid)[0];
    }

    public byte[] servant_to_id(Servant p_servant) throws ServantNotActive, WrongPolicy {
        boolean retain = policies.retainServants();
        if (!policies.useDefaultServant() && !(retain && (policies.isUniqueIds() || policies.isImplicitlyActivated())))
            throw new WrongPolicy();
        if (retain && policies.isUniqueIds()) {
            synchronized (this) {
                Entry e = (Entry) activeServants.get(p_servant);
                if (e != null)
                    return e.id.clone();
            }
        }
        if (retain && policies.isImplicitlyActivated()) {
            try {
                return activate(newSystemId(), p_servant).id;
            } catch (ServantAlreadyActive e) {
                // activated by another thread meanwhile
                return servant_to_id(p_servant);
            } catch (ObjectAlreadyActive e) {
                throw new org.omg.CORBA.INTERNAL("duplicate system id");
            }
        }
        POACurrent.Invocation inv = current.peek();
        if (policies.useDefaultServant() && inv != null && inv.poa == this && inv.servant == p_servant
                && p_servant == defaultServant)
            return inv.objectId.clone();
        throw new ServantNotActive();
    }

    public org.omg.CORBA.Object servant_to_reference(Servant p_servant) throws ServantNotActive, WrongPolicy {
        // Inside a request on this servant, the reference is that of the request.
        POACurrent.Invocation inv = current.peek();
        if (inv != null && inv.servant == p_servant)
            return inv.poa.makeReference(inv.objectId, interfaceOf(p_servant, inv.poa, inv.objectId));

        if (!policies.retainServants() || !(policies.isUniqueIds() || policies.isImplicitlyActivated()))
            throw new WrongPolicy();
        byte[] oid = servant_to_id(p_servant);
        return makeReference(oid, interfaceOf(p_servant, this, oid));
    }

    /**
     * The object id in a reference made by this POA.
     *
     * @exception WrongAdapter if another POA made the reference
     */
    private byte[] idOf(org.omg.CORBA.Object reference) throws WrongAdapter {
        ObjectKey key;
        try {
            key = orb.objectToIOR(reference).getProfile().getObjectKeyObject();
        } catch (org.omg.CORBA.SystemException e) {
            throw new WrongAdapter();
        }
        if (!key.isMBI())
            throw new WrongAdapter();
        int scid = key.getSCID();
        boolean mine = policies.isTransient()
            ? scid == com.ibm.CORBA.iiop.SubcontractRegistry.TRANSIENT_POA_SCID && key.getServerId() == orb.getServerId()
            : scid == com.ibm.CORBA.iiop.SubcontractRegistry.PERSISTENT_POA_SCID;
        if (!mine || !Arrays.equals(key.getPOAName(), poaId))
            throw new WrongAdapter();
        return key.getUserKey();
    }

    public byte[] reference_to_id(org.omg.CORBA.Object reference) throws WrongAdapter, WrongPolicy {
        return idOf(reference);
    }

    public Servant reference_to_servant(org.omg.CORBA.Object reference)
        throws ObjectNotActive, WrongPolicy, WrongAdapter
    {
        if (!policies.retainServants() && !policies.useDefaultServant())
            throw new WrongPolicy();
        return servantFor(idOf(reference));
    }

    public Servant id_to_servant(byte[] oid) throws ObjectNotActive, WrongPolicy {
        if (!policies.retainServants() && !policies.useDefaultServant())
            throw new WrongPolicy();
        return servantFor(oid);
    }

    private synchronized Servant servantFor(byte[] oid) throws ObjectNotActive {
        if (policies.retainServants()) {
            Entry e = (Entry) activeObjects.get(key(oid));
            if (e != null)
                return e.servant;
        }
        if (policies.useDefaultServant() && defaultServant != null)
            return defaultServant;
        throw new ObjectNotActive();
    }

    public org.omg.CORBA.Object id_to_reference(byte[] oid) throws ObjectNotActive, WrongPolicy {
        if (!policies.retainServants())
            throw new WrongPolicy();
        Entry e;
        synchronized (this) {
            e = (Entry) activeObjects.get(key(oid));
        }
        if (e == null)
            throw new ObjectNotActive();
        return makeReference(oid, interfaceOf(e.servant, this, oid));
    }

    //---------------------------------------------------------------
    // Request processing (POAServerDelegate, POAClientDelegate)
    //---------------------------------------------------------------

    /**
     * Finds the servant for a request on object oid and records the invocation in the POA
     * Current of this thread. Every call except one ending in POADestroyed must be matched by
     * returnServant(oid) on the same thread, whether it succeeded or not.
     *
     * @exception ForwardRequest if a servant manager forwards the request
     * @exception POADestroyed if the POA was destroyed; the caller looks it up again
     */
    public Servant getServant(byte[] oid, CookieHolder cookieHolder, String operation)
        throws ForwardRequest, POADestroyed
    {
        if (Trc.enabled()) Trc.begin1(Trc.FINEST, operation, CLASS, "getServant");

        synchronized (this) {
            if (destroyed)
                throw new POADestroyed(name);
        }
        POACurrent.Invocation inv = new POACurrent.Invocation(this, oid);
        current.push(inv);

        // This waits while the manager holds requests.
        manager.enter();
        synchronized (this) {
            if (destroyed) {
                current.pop();
                manager.exit();
                throw new POADestroyed(name);
            }
            inProgress++;
            inv.entered = true;
        }
        if (policies.isSingleThreaded()) {
            singleThreadLock.lock();
            inv.locked = true;
        }

        Servant servant = findServant(inv, cookieHolder, operation);
        inv.servant = servant;

        if (Trc.enabled()) Trc.complete(Trc.FINEST, CLASS, "getServant");
        return servant;
    }

    private Servant findServant(POACurrent.Invocation inv, CookieHolder cookieHolder, String operation)
        throws ForwardRequest
    {
        byte[] oid = inv.objectId;
        if (policies.retainServants()) {
            synchronized (this) {
                Entry e = (Entry) activeObjects.get(key(oid));
                if (e != null) {
                    e.calls++;
                    inv.entry = e;
                    return e.servant;
                }
            }
            if (policies.useServantManager())
                return incarnate(inv);
        } else if (policies.useServantManager()) {
            ServantManager mgr;
            synchronized (this) {
                mgr = servantManager;
            }
            if (mgr == null)
                throw new OBJ_ADAPTER("no servant manager", NO_SERVANT_MANAGER, CompletionStatus.COMPLETED_NO);
            Servant s = ((ServantLocator) mgr).preinvoke(oid, this, operation, cookieHolder);
            if (s == null)
                throw new OBJ_ADAPTER("servant locator returned no servant", NULL_SERVANT, CompletionStatus.COMPLETED_NO);
            ensureDelegate(s);
            return s;
        }
        if (policies.useDefaultServant()) {
            synchronized (this) {
                if (defaultServant != null)
                    return defaultServant;
            }
            throw new OBJ_ADAPTER("no default servant", NO_DEFAULT_SERVANT, CompletionStatus.COMPLETED_NO);
        }
        throw new OBJECT_NOT_EXIST("SERVANT_NOT_FOUND for object id " + Trc.hex(oid), SERVANT_NOT_FOUND,
                                   CompletionStatus.COMPLETED_NO);
    }

    /**
     * Asks the servant activator for the servant of an object that is not active, and activates
     * it. Incarnations are done one at a time, so an object is incarnated only once.
     */
    private Servant incarnate(POACurrent.Invocation inv) throws ForwardRequest {
        synchronized (incarnateLock) {
            ServantManager mgr;
            synchronized (this) {
                Entry e = (Entry) activeObjects.get(key(inv.objectId));
                if (e != null) {
                    e.calls++;
                    inv.entry = e;
                    return e.servant;
                }
                mgr = servantManager;
            }
            if (mgr == null)
                throw new OBJ_ADAPTER("no servant manager", NO_SERVANT_MANAGER, CompletionStatus.COMPLETED_NO);
            Servant s = ((ServantActivator) mgr).incarnate(inv.objectId, this);
            if (s == null)
                throw new OBJ_ADAPTER("servant activator returned no servant", NULL_SERVANT, CompletionStatus.COMPLETED_NO);
            Entry e;
            synchronized (this) {
                try {
                    e = activate(inv.objectId, s);
                } catch (ServantAlreadyActive ex) {
                    throw new OBJ_ADAPTER("incarnated servant is already active", INCARNATE_POLICY_VIOLATION,
                                          CompletionStatus.COMPLETED_NO);
                } catch (ObjectAlreadyActive ex) {
                    throw new OBJ_ADAPTER("object activated during incarnation", INCARNATE_POLICY_VIOLATION,
                                          CompletionStatus.COMPLETED_NO);
                }
                e.calls++;
            }
            inv.entry = e;
            return s;
        }
    }

    /**
     * Runs the servant locator's postinvoke for a servant that a locator gave out.
     */
    public void postInvoke(Servant servant, byte[] oid, CookieHolder cookieHolder, String operation) {
        if (servant == null || policies.retainServants() || !policies.useServantManager())
            return;
        ServantManager mgr;
        synchronized (this) {
            mgr = servantManager;
        }
        if (mgr != null)
            ((ServantLocator) mgr).postinvoke(oid, this, operation,
                                              cookieHolder == null ? null : cookieHolder.value, servant);
    }

    /**
     * Ends the invocation that getServant began on this thread for object oid: the POA Current
     * entry goes, the POA manager is left, and a servant deactivated meanwhile is etherealized
     * once no request uses it. Nothing happens when this thread has no such invocation.
     */
    public void returnServant(byte[] oid) {
        POACurrent.Invocation inv = current.peek();
        if (inv == null || inv.poa != this || !Arrays.equals(inv.objectId, oid))
            return;
        current.pop();
        if (inv.locked)
            singleThreadLock.unlock();
        if (!inv.entered)
            return;
        manager.exit();
        Entry done = null;
        synchronized (this) {
            if (inv.entry != null) {
                Entry e = (Entry) inv.entry;
                e.calls--;
                if (e.deactivated && e.calls == 0)
                    done = e;
            }
            inProgress--;
            if (inProgress == 0)
                notifyAll();
        }
        if (done != null)
            etherealize(done, false);
    }

    /**
     * True if a request on object oid could find a servant now.
     */
    public boolean canGetServant(byte[] oid) {
        synchronized (this) {
            if (destroyed)
                return false;
            if (policies.retainServants() && activeObjects.containsKey(key(oid)))
                return true;
            if (policies.useServantManager())
                return servantManager != null;
            if (policies.useDefaultServant())
                return defaultServant != null;
        }
        return false;
    }

    //---------------------------------------------------------------
    // ObjectReferenceTemplate
    //---------------------------------------------------------------

    public String server_id() {
        return Integer.toString(orb.getServerId());
    }

    public String orb_id() {
        return orb.getORBId();
    }

    public String[] adapter_name() {
        ArrayList names = new ArrayList();
        for (POAImpl p = this; p != null; p = p.parent)
            names.add(0, p.name);
        return (String[]) names.toArray(new String[names.size()]);
    }

    private static final String[] _truncatable_ids = {
        "IDL:omg.org/PortableInterceptor/ObjectReferenceTemplate:1.0" };

    public String[] _truncatable_ids() {
        return _truncatable_ids.clone();
    }

    private static final String[] _type_ids = { "IDL:omg.org/PortableServer/POA:2.3" };

    public String[] _ids() {
        return _type_ids.clone();
    }

    public String toString() {
        return "POAImpl[" + name + ", " + policies + "]";
    }

    private void writeObject(java.io.ObjectOutputStream out) throws IOException {
        NotSerializableException se = new NotSerializableException(getClass().getName());
        Trc.ffdc(se, CLASS, "writeObject");
        throw se;
    }
}
