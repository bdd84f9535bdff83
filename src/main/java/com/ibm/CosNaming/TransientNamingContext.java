/*
 * Keeps an in-memory map from simple names to objects or subcontexts, in binding order, and serves
 * the CosNaming NamingContextExt operations on it. Each name operation first checks the name with
 * checkName. A one-component name is handled against the local map, while a longer name goes
 * through contextFor, which finds the context bound to the first component and forwards the rest
 * of the name to it. Every read or write of the map happens under this object's lock, but calls on
 * other contexts are made outside it. list snapshots the map and passes any surplus to a
 * TransientBindingIterator.
 */
package com.ibm.CosNaming;

import com.ibm.CORBA.iiop.INSUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CosNaming.Binding;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.BindingType;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.CosNaming.NamingContextExtPOATie;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.CosNaming.NamingContextExtPackage.InvalidAddress;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotEmpty;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.CosNaming.NamingContextPackage.NotFoundReason;

/**
 * A naming context of the transient name service, held in memory. It is its own CORBA object:
 * the constructor exports it with ORB.connect, and requests reach it through _invoke, which
 * unmarshals them with the generated NamingContextExt skeleton (used as a tie to this object).
 * <p>
 * A compound name is resolved one component at a time: the first component must be bound to a
 * context here, and the rest of the name goes to that context, local or remote.
 */
public class TransientNamingContext extends ObjectImpl implements NamingContextExt, InvokeHandler {
    private static final long serialVersionUID = 0L;

    /**
     * Both the extended and the base naming-context repository ids are reported, so the object
     * also answers as a plain NamingContext.
     */
    private static final String[] __ids = { NamingContextExtHelper.id(), NamingContextHelper.id() };

    /**
     * The root context of this naming service, reached directly rather than through the ORB.
     */
    NamingContextExt localRoot;

    /**
     * The root this naming service hangs below, if any; new contexts are made with it too.
     */
    private final NamingContext remoteRoot;

    private final ORB orb;
    private final NamingContextExtPOATie skeleton = new NamingContextExtPOATie(this);

    /** NameComponent key -> Bound, in the order of binding */
    private final Map bindings = new LinkedHashMap();

    private static final class Key {
        final String id;
        final String kind;

        /**
         * A null id or kind is treated as an empty string, so a component with a null kind and one
         * with kind "" name the same binding.
         */
        Key(NameComponent nc) {
            id = (nc.id == null) ? "" : nc.id;
            kind = (nc.kind == null) ? "" : nc.kind;
        }

        public boolean equals(Object o) {
            return (o instanceof Key) && ((Key) o).id.equals(id) && ((Key) o).kind.equals(kind);
        }

        public int hashCode() {
            return id.hashCode() * 31 + kind.hashCode();
        }
    }

    /**
     * Keeps the NameComponent as it was bound, so list reports the caller's original component
     * together with the object and its binding type.
     */
    private static final class Bound {
        final NameComponent name;
        final org.omg.CORBA.Object obj;
        final BindingType type;

        Bound(NameComponent name, org.omg.CORBA.Object obj, BindingType type) {
            this.name = name;
            this.obj = obj;
            this.type = type;
        }
    }

    public TransientNamingContext(ORB orb, NamingContext remoteRoot) {
        this.orb = orb;
        this.remoteRoot = remoteRoot;
        orb.connect(this);
    }

    public String[] _ids() {
        return __ids.clone();
    }

    public OutputStream _invoke(String method, InputStream in, ResponseHandler rh) {
        return skeleton._invoke(method, in, rh);
    }

    //---------------------------------------------------------------
    // Name handling
    //---------------------------------------------------------------

    private static void checkName(NameComponent[] n) throws InvalidName {
        // A null or empty array, or any null component, is rejected before any lookup.
        if (n == null || n.length == 0)
            throw new InvalidName();
        for (int i = 0; i < n.length; i++)
            if (n[i] == null)
                throw new InvalidName();
    }

    private static NameComponent[] rest(NameComponent[] n) {
        // Drops the first component, for example [a, b, c] becomes [b, c]; callers only use it
        // when the name has more than one component.
        NameComponent[] r = new NameComponent[n.length - 1];
        System.arraycopy(n, 1, r, 0, r.length);
        return r;
    }

    /**
     * Synchronized because the LinkedHashMap is not safe for concurrent use.
     */
    private synchronized Bound lookup(NameComponent nc) {
        return (Bound) bindings.get(new Key(nc));
    }

    /**
     * The context the first component of a compound name is bound to here.
     */
    private NamingContext contextFor(NameComponent[] n) throws NotFound, CannotProceed {
        Bound b = lookup(n[0]);
        if (b == null)
            throw new NotFound(NotFoundReason.missing_node, n);
        // An object bound with bind is not followed even if it is a naming context; only a binding
        // of type ncontext is.
        if (b.type.value() != BindingType._ncontext)
            throw new NotFound(NotFoundReason.not_context, n);
        // A context held in this process is used directly; any other object is narrowed, and if it
        // does not support the NamingContext interface, narrow's BAD_PARAM becomes CannotProceed
        // carrying this context and the full name.
        if (b.obj instanceof NamingContext)
            return (NamingContext) b.obj;
        try {
            return NamingContextHelper.narrow(b.obj);
        } catch (BAD_PARAM e) {
            throw new CannotProceed(this, n);
        }
    }

    /**
     * Binds a simple name. With rebind, an existing binding of the same type is replaced; one of
     * the other type is a NotFound.
     */
    private void bindHere(NameComponent[] n, org.omg.CORBA.Object obj, BindingType type, boolean rebind)
        throws NotFound, AlreadyBound
    {
        // The check for an existing binding and the put happen in one synchronized block, so two
        // concurrent binds of the same name cannot both succeed.
        Key key = new Key(n[0]);
        synchronized (this) {
            Bound old = (Bound) bindings.get(key);
            if (old != null) {
                if (!rebind)
                    throw new AlreadyBound();
                // With rebind, a type mismatch is refused. For example, rebinding an object over a
                // context binding raises NotFound with reason not_object.
                if (old.type.value() != type.value())
                    throw new NotFound(type.value() == BindingType._nobject ? NotFoundReason.not_object
                                                                             : NotFoundReason.not_context, n);
            }
            // Putting to an existing key keeps its place in the LinkedHashMap's insertion order,
            // so a rebind does not move the binding in the order list reports.
            bindings.put(key, new Bound(n[0], obj, type));
        }
    }

    //---------------------------------------------------------------
    // NamingContext
    //---------------------------------------------------------------

    public void bind(NameComponent[] n, org.omg.CORBA.Object obj)
        throws NotFound, CannotProceed, InvalidName, AlreadyBound
    {
        checkName(n);
        if (n.length == 1)
            bindHere(n, obj, BindingType.nobject, false);
        else
            contextFor(n).bind(rest(n), obj);
    }

    public void bind_context(NameComponent[] n, NamingContext nc)
        throws NotFound, CannotProceed, InvalidName, AlreadyBound
    {
        checkName(n);
        if (n.length == 1)
            bindHere(n, nc, BindingType.ncontext, false);
        else
            contextFor(n).bind_context(rest(n), nc);
    }

    public void rebind(NameComponent[] n, org.omg.CORBA.Object obj)
        throws NotFound, CannotProceed, InvalidName
    {
        checkName(n);
        if (n.length == 1) {
            try {
                bindHere(n, obj, BindingType.nobject, true);
            } catch (AlreadyBound e) {
                // bindHere throws AlreadyBound only when rebind is false, so this branch is not
                // reached here; the checked exception is turned into a CORBA INTERNAL system
                // exception.
                throw new org.omg.CORBA.INTERNAL("rebind reported AlreadyBound");
            }
        } else {
            contextFor(n).rebind(rest(n), obj);
        }
    }

    public void rebind_context(NameComponent[] n, NamingContext nc)
        throws NotFound, CannotProceed, InvalidName
    {
        checkName(n);
        if (n.length == 1) {
            try {
                bindHere(n, nc, BindingType.ncontext, true);
            } catch (AlreadyBound e) {
                throw new org.omg.CORBA.INTERNAL("rebind_context reported AlreadyBound");
            }
        } else {
            contextFor(n).rebind_context(rest(n), nc);
        }
    }

    public org.omg.CORBA.Object resolve(NameComponent[] n)
        throws NotFound, CannotProceed, InvalidName
    {
        checkName(n);
        // For a one-component name, the bound object is returned whatever its binding type.
        if (n.length > 1)
            return contextFor(n).resolve(rest(n));
        Bound b = lookup(n[0]);
        if (b == null)
            throw new NotFound(NotFoundReason.missing_node, n);
        return b.obj;
    }

    public void unbind(NameComponent[] n) throws NotFound, CannotProceed, InvalidName {
        checkName(n);
        if (n.length > 1) {
            contextFor(n).unbind(rest(n));
            return;
        }
        synchronized (this) {
            // remove returns null when nothing was bound under the key, which is reported as a
            // missing node.
            if (bindings.remove(new Key(n[0])) == null)
                throw new NotFound(NotFoundReason.missing_node, n);
        }
    }

    /**
     * Returns up to how_many bindings in bl; the others, if any, through an iterator in bi.
     */
    public void list(int how_many, BindingListHolder bl, BindingIteratorHolder bi) {
        // The bindings are copied under the lock, and the result and the iterator are then built
        // from that snapshot, so later changes to the context do not show up in them.
        ArrayList all = new ArrayList();
        synchronized (this) {
            for (Iterator it = bindings.values().iterator(); it.hasNext();) {
                Bound b = (Bound) it.next();
                all.add(new Binding(new NameComponent[] { b.name }, b.type));
            }
        }
        // Negative how_many is clamped to 0. With 5 bindings, how_many 2 gives 2 in bl and 3 in
        // the iterator; how_many -1 puts all 5 in the iterator; how_many 10 returns all 5 with a
        // null iterator.
        int n = Math.max(0, Math.min(how_many, all.size()));
        bl.value = (Binding[]) all.subList(0, n).toArray(new Binding[n]);
        if (n < all.size()) {
            // The tail is copied into its own list because the iterator removes from whatever list
            // it is given, and a subList would remain a view of all.
            ArrayList remaining = new ArrayList(all.subList(n, all.size()));
            bi.value = new TransientBindingIterator(orb, remaining);
        } else {
            bi.value = null;
        }
    }

    public NamingContext new_context() {
        // The new context is exported by its constructor but bound nowhere; it shares this
        // context's ORB, remoteRoot and localRoot.
        TransientNamingContext nc = new TransientNamingContext(orb, remoteRoot);
        nc.localRoot = localRoot;
        return nc;
    }

    public NamingContext bind_new_context(NameComponent[] n)
        throws NotFound, AlreadyBound, CannotProceed, InvalidName
    {
        NamingContext nc = new_context();
        // If bind_context throws, the finally block disconnects the new context so it is not left
        // exported, and the exception still propagates to the caller.
        boolean bound = false;
        try {
            bind_context(n, nc);
            bound = true;
        } finally {
            if (!bound)
                orb.disconnect(nc);
        }
        return nc;
    }

    public void destroy() throws NotEmpty {
        // Only an empty context may be destroyed; the disconnect itself is done after the lock is
        // released.
        synchronized (this) {
            if (!bindings.isEmpty())
                throw new NotEmpty();
        }
        orb.disconnect(this);
    }

    //---------------------------------------------------------------
    // NamingContextExt
    //---------------------------------------------------------------

    public String to_string(NameComponent[] n) throws InvalidName {
        // The name is validated before it is turned into a string, so a null or empty name is
        // InvalidName.
        checkName(n);
        return INSUtil.nameToString(n);
    }

    public NameComponent[] to_name(String sn) throws InvalidName {
        // A null or empty string is rejected here before it is handed on for parsing.
        if (sn == null || sn.length() == 0)
            throw new InvalidName();
        return INSUtil.stringToName(sn);
    }

    public String to_url(String addr, String sn) throws InvalidAddress, InvalidName {
        // Both arguments are passed on unchanged, without the checks the other conversions make.
        return INSUtil.encodeCorbaname(addr, sn);
    }

    public org.omg.CORBA.Object resolve_str(String sn) throws NotFound, CannotProceed, InvalidName {
        // The string is parsed by to_name and then resolved starting from this context, so a null
        // or empty string is InvalidName.
        return resolve(to_name(sn));
    }
}
