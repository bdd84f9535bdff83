/*
 * Serves, over CORBA, the bindings that a naming context's list did not return in its first batch,
 * taking them from the front of the given list so each one is handed out once. The constructor
 * exports the object, _invoke hands each request to a skeleton tied to this object, and destroy
 * disconnects it. next_one and next_n are synchronized, so concurrent calls never receive the same
 * binding.
 */
package com.ibm.CosNaming;

import java.util.List;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CosNaming.Binding;
import org.omg.CosNaming.BindingHolder;
import org.omg.CosNaming.BindingIterator;
import org.omg.CosNaming.BindingIteratorHelper;
import org.omg.CosNaming.BindingIteratorPOATie;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.BindingType;
import org.omg.CosNaming.NameComponent;

/**
 * Hands out the bindings that TransientNamingContext.list did not return at once. Like the
 * context, it is exported with ORB.connect and unmarshals requests with the generated skeleton;
 * destroy unexports it.
 */
public class TransientBindingIterator extends ObjectImpl implements BindingIterator, InvokeHandler {
    private static final long serialVersionUID = 0L;

    private static final String[] __ids = { BindingIteratorHelper.id() };

    private final ORB orb;
    private final List bindings;
    private final BindingIteratorPOATie skeleton = new BindingIteratorPOATie(this);

    public TransientBindingIterator(ORB orb, List bindings) {
        this.orb = orb;
        // The list is kept, not copied, and shrinks as bindings are handed out;
        // TransientNamingContext.list passes it a fresh ArrayList of its own.
        this.bindings = bindings;
        orb.connect(this);
    }

    public String[] _ids() {
        // A copy is returned so callers cannot alter the shared id array.
        return __ids.clone();
    }

    public OutputStream _invoke(String method, InputStream in, ResponseHandler rh) {
        return skeleton._invoke(method, in, rh);
    }

    public synchronized boolean next_one(BindingHolder b) {
        if (bindings.isEmpty()) {
            // The holder must still carry a valid binding for marshalling.
            b.value = new Binding(new NameComponent[0], BindingType.nobject);
            return false;
        }
        b.value = (Binding) bindings.remove(0);
        return true;
    }

    public synchronized boolean next_n(int how_many, BindingListHolder bl) {
        if (how_many <= 0)
            throw new BAD_PARAM("next_n: how_many must be positive", 0, CompletionStatus.COMPLETED_NO);
        // With 3 bindings left and how_many 5, n is 3, so all 3 are returned with true; the next
        // call gets n 0, an empty array and false.
        int n = Math.min(how_many, bindings.size());
        List first = bindings.subList(0, n);
        bl.value = (Binding[]) first.toArray(new Binding[n]);
        // Clearing the subList view removes those elements from the backing list.
        first.clear();
        return n > 0;
    }

    public void destroy() {
        orb.disconnect(this);
    }
}
