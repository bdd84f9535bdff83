package com.ibm.rmi.poa;

import java.util.ArrayList;

import org.omg.PortableServer.Current;
import org.omg.PortableServer.CurrentPackage.NoContext;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/**
 * The POA Current ("POACurrent") of one ORB. Each thread keeps a stack of the invocations a POA
 * is dispatching on it; the top entry is the request in progress. Nested collocated calls push
 * further entries.
 */
public class POACurrent extends org.omg.CORBA.LocalObject implements Current {
    private static final long serialVersionUID = 0L;

    /**
     * One invocation: the POA and object id it was dispatched for, the servant serving it, the
     * active object map entry whose call count it holds (null when the servant was not taken from
     * the map), and whether it entered the POA manager and holds the single-thread lock.
     */
    static final class Invocation {
        final POAImpl poa;
        final byte[] objectId;
        Servant servant;
        Object entry;
        boolean entered;
        boolean locked;

        Invocation(POAImpl poa, byte[] objectId) {
            this.poa = poa;
            this.objectId = objectId;
        }
    }

    private final ThreadLocal stacks = new ThreadLocal() {
        protected Object initialValue() {
            return new ArrayList();
        }
    };

    public POACurrent() {
    }

    private ArrayList stack() {
        return (ArrayList) stacks.get();
    }

    void push(Invocation inv) {
        stack().add(inv);
    }

    /**
     * Returns the top invocation, or null when this thread has none.
     */
    Invocation peek() {
        ArrayList stack = stack();
        return stack.isEmpty() ? null : (Invocation) stack.get(stack.size() - 1);
    }

    void pop() {
        ArrayList stack = stack();
        if (!stack.isEmpty())
            stack.remove(stack.size() - 1);
    }

    private Invocation top() throws NoContext {
        Invocation inv = peek();
        if (inv == null)
            throw new NoContext();
        return inv;
    }

    public POA get_POA() throws NoContext {
        return top().poa;
    }

    public byte[] get_object_id() throws NoContext {
        return top().objectId;
    }

    /**
     * The POAs of every invocation on this thread, innermost first.
     */
    public POA[] get_POA_stack() throws NoContext {
        ArrayList stack = stack();
        if (stack.isEmpty())
            throw new NoContext();
        POA[] poas = new POA[stack.size()];
        for (int i = 0; i < poas.length; i++)
            poas[i] = ((Invocation) stack.get(stack.size() - 1 - i)).poa;
        return poas;
    }

    private static final String[] _type_ids = { "IDL:omg.org/PortableServer/Current:2.3",
                                                "IDL:omg.org/CORBA/Current:1.0" };

    public String[] _ids() {
        return _type_ids.clone();
    }
}
