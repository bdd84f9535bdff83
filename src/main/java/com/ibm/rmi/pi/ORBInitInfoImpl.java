/*
 * Gives interceptor initializers a view of an ORB that is being set up. They can read the ORB.init
 * arguments, look up the codec factory and other initial references, register new references and
 * policy factories, and add client, server and IOR interceptors. Each operation forwards to the
 * shared ORB or to the InterceptorManager given at construction, with trace calls around it. The
 * state field is written only through setState, and resolve_initial_references refuses to run
 * unless it equals STATE_POST_INIT. Serialization always fails.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ExtendedORBInitInfo;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.corba.LocalObjectImpl;
import com.ibm.rmi.corba.ORB;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;

import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.IOP.CodecFactory;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * An implementation of the ORBInitInfo interface and the
 * ExtendedORBInitInfo interface.
 **/
public class ORBInitInfoImpl
    extends LocalObjectImpl
    implements ORBInitInfo
             , ExtendedORBInitInfo
{
    /** Class name used in trace output. */
    private static final String CLASS = ORBInitInfoImpl.class.getName();

    /**
     * The state of this ORBInitInfo object.
     **/
    private int state;

    /**
     * The InterceptorManager for this ORB.
     **/
    private InterceptorManager manager;

    /**
     * The constructor.
     * 
     * @param orb
     *            the ORB that this ORBInitInfo is constructed on.
     * @param manager
     *            the interceptor manager for the ORB.
     **/
    public ORBInitInfoImpl(ORB orb, InterceptorManager manager) {
        super(orb);
        // Every add_*_interceptor method and allocate_slot_id forwards to this manager, so a null
        // manager would make those calls throw NullPointerException.
        this.manager = manager;
    }

    /**
     * @see ORBInitInfo for documentation.
     **/
    public String[] arguments() {
        // Tracing is checked before each begin and complete call, so no trace arguments are built
        // when tracing is off; the same pattern runs through the whole class.
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "arguments77");

        // The arguments come from the ORB after a cast to com.ibm.CORBA.iiop.ORB, so an ORB of any
        // other class raises ClassCastException here.
        String[] result = getOrbArguments();

        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "arguments82");

        return result;
    }

    /**
     * @see ORBInitInfo for documentation.
     **/
    public String orb_id() {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "orb_id89");

        // The id is a fixed empty string, whatever the ORB's configuration.
        String result = "";

        if (Trc.enabled())
            Trc.complete(Trc.FINEST, result, CLASS, "orb_id95");

        return result;
    }

    /**
     * @see ORBInitInfo for documentation.
     **/
    public CodecFactory codec_factory() {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "codec_factory102");

        CodecFactory result = null;
        try {
            // The lookup uses the fixed name "CodecFactory"; an object registered under that name
            // that is not a CodecFactory fails the cast with ClassCastException.
            result = (CodecFactory)orb.resolve_initial_references("CodecFactory");
        } catch (InvalidName ex) {
            // The checked InvalidName is logged through ffdc before it is swapped for a system
            // exception, so the original cause still appears in diagnostics.
            Trc.ffdc(ex, CLASS, "codec_factory109");
            // Converting to INTERNAL with COMPLETED_NO lets the method keep its signature free of
            // checked exceptions.
            throw new INTERNAL("codec_factory invalid name",
                1229125017,
                CompletionStatus.COMPLETED_NO);
        }

        if (Trc.enabled())
            Trc.complete(Trc.FINEST, (result == null? null : result.getClass()), CLASS, "codec_factory114");

        return result;
    }

    // @see org.omg.PortableInterceptor.ORBInitInfoOperations#register_initial_reference(String, Object)
    public void register_initial_reference(java.lang.String id,
                                           org.omg.CORBA.Object obj)
        throws org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName
    {
        // Only the object's class is traced, and null is passed for a null object, so tracing
        // itself cannot throw NullPointerException.
        if (Trc.enabled())
            Trc.begin2(Trc.FINEST, id, (obj == null? null : obj.getClass()), CLASS, "register_initial_reference122");

        // Unlike resolve_initial_references, registration performs no state check, so it is
        // accepted in any state.
        try {
            registerInitialReferenceWithOrb(id, obj);
        }
        catch (InvalidName e) {   // org.omg.CORBA.ORBPackage.InvalidName
            // The ORB's org.omg.CORBA InvalidName is rethrown as the PortableInterceptor
            // InvalidName that this interface declares; only the message is carried over, not the
            // original exception.
            throw new org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName(e.getMessage());
        }

        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "register_initial_reference134");
    }

    // @see org.omg.PortableInterceptor.ORBInitInfoOperations#resolve_initial_references(String)
    public org.omg.CORBA.Object resolve_initial_references(String id)
        throws org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName
    {
        if (Trc.enabled())
            Trc.begin1(Trc.FINEST, id, CLASS, "resolve_intiial_reference141");
        // Only allowed once the ORB is past initialization
        if (state != InterceptorManager.STATE_POST_INIT)
            throw new BAD_INV_ORDER(
                                        "resolve_initial_references not post init",
                                        1229123879,
                                        CompletionStatus.COMPLETED_NO);

        // Execution reaches this point only when state equals STATE_POST_INIT; in any other state
        // BAD_INV_ORDER is thrown before the ORB is consulted.
        org.omg.CORBA.Object obj;
        try {
            obj = orb.resolve_initial_references(id);
        }
        catch (InvalidName e) {   // org.omg.CORBA.ORBPackage.InvalidName
            // This uses the same conversion as in register_initial_reference: only the message
            // string survives the change of exception type.
            throw new org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName(e.getMessage());
        }

        if (Trc.enabled())
            Trc.complete(Trc.FINEST, (obj == null? null : obj.getClass()), CLASS, "resolve_intiial_reference157");

        return obj;
    }

    /**
     * @see ORBInitInfo for documentation.
     **/
    public void add_client_request_interceptor(
        ClientRequestInterceptor interceptor)
        throws DuplicateName
    {
        if (Trc.enabled())
            Trc.begin1(Trc.FINEST, (interceptor == null? null : interceptor.getClass()), CLASS, "add_client_request_interceptor165");

        // The second argument is false here, while the _first variants pass true. The third
        // argument is fixed at true, while the two-argument overloads pass the caller's async flag
        // in that place.
        manager.addClientInterceptor( interceptor, false, true );

        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "add_client_request_interceptor170");
    }

    /**
     * @see ExtendedORBInitInfo for documentation.
     **/
    public void add_client_request_interceptor(
        ClientRequestInterceptor interceptor, boolean async)
        throws DuplicateName
    {
        if (Trc.enabled())
            Trc.begin2(Trc.FINEST, (interceptor == null? null : interceptor.getClass()), String.valueOf(async), CLASS, "add_client_request_interceptor178");

        // This call matches the one-argument overload except that the third argument comes from
        // the caller instead of being fixed at true.
        manager.addClientInterceptor(interceptor, false, async );

        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "add_client_request_interceptor183");
    }

    /**
     * @see ORBInitInfo for documentation.
     **/
    public void add_server_request_interceptor(
        ServerRequestInterceptor interceptor)
        throws DuplicateName
    {
        if (Trc.enabled())
            Trc.begin1(Trc.FINEST, (interceptor == null? null : interceptor.getClass()), CLASS, "add_server_request_interceptor190");

        // This is the server-side counterpart of add_client_request_interceptor: false in the
        // second position and a fixed true in the third.
        manager.addServerInterceptor(interceptor, false, true);

        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "add_server_request_interceptor195");
    }

    /**
     * @see ExtendedORBInitInfo for documentation.
     **/
    public void add_server_request_interceptor(
        ServerRequestInterceptor interceptor, boolean async)
        throws DuplicateName
    {
        if (Trc.enabled())
            Trc.begin2(Trc.FINEST, (interceptor == null? null : interceptor.getClass()), String.valueOf(async), CLASS, "add_server_request_interceptor202");

        // The caller's async flag is forwarded, with the second argument kept at false.
        manager.addServerInterceptor(interceptor, false, async);

        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "add_server_request_interceptor207");
    }

    /**
     * @see ORBInitInfo for documentation.
     **/
    public void add_ior_interceptor(
        IORInterceptor interceptor)
        throws DuplicateName
    {
        if (Trc.enabled())
            Trc.begin1(Trc.FINEST, (interceptor == null? null : interceptor.getClass()), CLASS, "add_ior_interceptor214");

        // IOR interceptors take only the positional flag; it is false here and true in
        // add_ior_interceptor_first.
        manager.addIORInterceptor(interceptor, false);

        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "add_ior_interceptor219");
    }

    /**
     * @see ORBInitInfo for documentation.
     **/
    public int allocate_slot_id() {
        if (Trc.enabled())
            Trc.begin(Trc.FINEST, CLASS, "allocate_slot_id225");

        // Slot ids come from the shared manager, so each call receives whatever id the manager
        // hands out next.
        int result = manager.getNextSlotId();

        if (Trc.enabled())
            Trc.complete(Trc.FINEST, String.valueOf(result), CLASS, "allocate_slot_id230");

        return result;
    }

    /**
     * @see ORBInitInfo for documentation.
     **/
    public void register_policy_factory(
        int type,
        PolicyFactory policy_factory)
    {
        if (Trc.enabled())
            Trc.begin2(Trc.FINEST, String.valueOf(type), (policy_factory == null? null : policy_factory.getClass()), CLASS, "register_policy_factory237");

        // Policy factories are registered directly on the ORB, not through the interceptor
        // manager.
        orb.register_policy_factory(type, policy_factory);

        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "register_policy_factory242");
    }

    /**
     * @see ExtendedORBInitInfo for documentation.
     **/
    public void add_client_request_interceptor_first(
        ClientRequestInterceptor interceptor, boolean async)
        throws DuplicateName
    {
        if (Trc.enabled())
            Trc.begin2(Trc.FINEST, (interceptor == null? null : interceptor.getClass()), String.valueOf(async), CLASS, "add_client_request_interceptor_first252");

        // Passing true in the second position is the only difference from
        // add_client_request_interceptor(interceptor, async).
        manager.addClientInterceptor(interceptor, true, async);

        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "add_client_request_interceptor_first257");
    }

    /**
     * @see ExtendedORBInitInfo for documentation.
     **/
    public void add_server_request_interceptor_first(
        ServerRequestInterceptor interceptor, boolean async)
        throws DuplicateName
    {
        if (Trc.enabled())
            Trc.begin2(Trc.FINEST, (interceptor == null? null : interceptor.getClass()), String.valueOf(async), CLASS, "add_server_request_interceptor_first264");

        // The server version mirrors the client _first method: true in the second position and the
        // caller's async flag in the third.
        manager.addServerInterceptor(interceptor, true, async);

        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "add_server_request_interceptor_first269");
    }

    /**
     * @see ExtendedORBInitInfo for documentation.
     **/
    public void add_ior_interceptor_first(IORInterceptor interceptor)
        throws DuplicateName
    {
        if (Trc.enabled())
            Trc.begin1(Trc.FINEST, (interceptor == null? null : interceptor.getClass()), CLASS, "add_ior_interceptor_first276");

        // This is the same call as in add_ior_interceptor, but with true.
        manager.addIORInterceptor(interceptor, true);

        if (Trc.enabled())
            Trc.complete(Trc.FINEST, CLASS, "add_ior_interceptor_first281");
    }

    /**
     * Set the state of this ORBInitInfo object.
     **/
    public void setState(int state) { this.state = state; }

    /**
     * The arguments given to ORB.init.
     **/
    private String[] getOrbArguments() {
        // The cast to com.ibm.CORBA.iiop.ORB is needed because getArguments is called on that
        // class; registerInitialReferenceWithOrb relies on the same cast.
        return ((com.ibm.CORBA.iiop.ORB) orb).getArguments();
    }

    /**
     * Register an initial reference with the ORB being initialized.
     **/
    private void registerInitialReferenceWithOrb(String id, org.omg.CORBA.Object obj)
        throws InvalidName
    {
        ((com.ibm.CORBA.iiop.ORB) orb).register_initial_reference(id, obj);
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
        // Any attempt to serialize this object fails, and the exception names the runtime class,
        // so a subclass reports its own name.
        NotSerializableException ex = new NotSerializableException(this.getClass().getName());
        // The failure is recorded through ffdc before it is thrown, so it shows up in diagnostics
        // even if a caller swallows the exception.
        Trc.ffdc(ex, CLASS, "writeObject:295");
        throw ex;
    }
}
