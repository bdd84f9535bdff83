/*
 * Keeps named CORBA context properties in a hashtable and links contexts into a tree through
 * parent references. create_child makes a child whose parent is this context, and set_one_value
 * and set_values store Anys by name. delete_values removes matching names from this context alone.
 * get_values first climbs the parent chain to the named start scope, then walks from there toward
 * the root, gathering matching names so that the nearest value wins, and returns them in a new
 * NVList. Both pattern operations share matches, where a trailing '*' makes a prefix match. A
 * lookup or delete that matches nothing raises BAD_CONTEXT.
 */
package com.ibm.rmi.corba;

import java.util.Enumeration;
import java.util.Hashtable;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_CONTEXT;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.CTX_RESTRICT_SCOPE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.Context;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;

/**
 * A CORBA context: named string properties, looked up in this context and then in its parents.
 */
public class ContextImpl extends Context {

    /**
     * Handed to each child context and to the NVList that get_values builds.
     */
    private final org.omg.CORBA.ORB _orb;
    private final String _name;
    private final Context _parent;
    /**
     * Property name to Any value for this context only. Parent values are read during get_values
     * and are never copied here.
     */
    private final Hashtable _values = new Hashtable();

    public ContextImpl(org.omg.CORBA.ORB orb) {
        // A root context has an empty name and no parent. get_values treats an empty start_scope
        // as "this context", so asking for scope "" never climbs to it.
        this(orb, "", null);
    }

    public ContextImpl(org.omg.CORBA.ORB orb, String name, Context parent) {
        _orb = orb;
        _name = name;
        _parent = parent;
    }

    public String context_name() {
        return _name;
    }

    public Context parent() {
        return _parent;
    }

    public Context create_child(String child_ctx_name) {
        // The child shares this context's ORB but starts with no properties of its own. It sees
        // this context's values only through get_values.
        return new ContextImpl(_orb, child_ctx_name, this);
    }

    public void set_one_value(String propname, Any propvalue) {
        // Putting a name again replaces its earlier value in this context.
        if (propname == null || propname.length() == 0 || propvalue == null)
            throw new BAD_PARAM("Invalid context property", 0, CompletionStatus.COMPLETED_NO);
        _values.put(propname, propvalue);
    }

    public void set_values(NVList values) {
        // Each pair goes through set_one_value, so an empty name or null value stops the loop with
        // BAD_PARAM, and the pairs before it stay stored.
        for (int i = 0; i < values.count(); i++) {
            try {
                NamedValue nv = values.item(i);
                set_one_value(nv.name(), nv.value());
            } catch (Bounds e) {
                // i is always below count()
            }
        }
    }

    /** Deletes the properties matching propname (a trailing '*' matches any rest). */
    public void delete_values(String propname) {
        boolean found = false;
        for (Enumeration e = _values.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            if (matches(key, propname)) {
                _values.remove(key);
                found = true;
            }
        }
        // With "a*" and no key starting with "a", nothing is removed and the caller gets
        // BAD_CONTEXT.
        if (!found)
            throw new BAD_CONTEXT("No context property matches " + propname, 0, CompletionStatus.COMPLETED_NO);
    }

    /**
     * The properties matching pattern, searched from the context named start_scope (this one when
     * it is null or empty) and, unless op_flags is CTX_RESTRICT_SCOPE, its parents; a nearer
     * context's value hides a farther one's.
     */
    public NVList get_values(String start_scope, int op_flags, String pattern) {
        Context scope = this;
        if (start_scope != null && start_scope.length() > 0) {
            // Only the parent chain is searched, so a sibling or child name is never found. The
            // name is compared with equals, without patterns.
            while (scope != null && !start_scope.equals(scope.context_name()))
                scope = scope.parent();
            if (scope == null)
                throw new BAD_CONTEXT("No context named " + start_scope, 0, CompletionStatus.COMPLETED_NO);
        }
        // Collects name to value across the walk. The containsKey test below keeps the first value
        // seen, which comes from the context nearest the start scope.
        Hashtable found = new Hashtable();
        for (Context ctx = scope; ctx != null; ctx = ctx.parent()) {
            // Contexts of another class are still passed through for their parents, but their own
            // values cannot be read here.
            if (ctx instanceof ContextImpl) {
                Hashtable values = ((ContextImpl) ctx)._values;
                for (Enumeration e = values.keys(); e.hasMoreElements();) {
                    String key = (String) e.nextElement();
                    if (matches(key, pattern) && !found.containsKey(key))
                        found.put(key, values.get(key));
                }
            }
            // With the restrict flag the loop stops after the start scope itself, so parents add
            // nothing.
            if ((op_flags & CTX_RESTRICT_SCOPE.value) != 0)
                break;
        }
        if (found.isEmpty())
            throw new BAD_CONTEXT("No context property matches " + pattern, 0, CompletionStatus.COMPLETED_NO);
        // The list order follows the hashtable's enumeration, not the order the contexts were
        // searched.
        NVList list = new NVListImpl(_orb, found.size());
        for (Enumeration e = found.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            list.add_value(key, (Any) found.get(key), 0);
        }
        return list;
    }

    private static boolean matches(String name, String pattern) {
        // "sys.*" has the prefix "sys.", so it matches "sys.user" but not "sysx". A lone "*"
        // matches every name.
        if (pattern.endsWith("*"))
            return name.startsWith(pattern.substring(0, pattern.length() - 1));
        return name.equals(pattern);
    }
}
