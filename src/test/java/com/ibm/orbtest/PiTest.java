/*
 * Runs two ORBs in one JVM that both load Init through the ORBInitializerClass property, so each
 * gets the same client, server and IOR interceptors and appends to the shared registrations log
 * during init. The static volatile fields are one-shot switches and recorders: a test sets a
 * switch such as forwardTo, raiseIn or serverForwardTo, makes one call on a or on a fresh stub,
 * and then checks what the interceptors wrote to componentSeen, slotSeen, exceptionSeen and the
 * reply-slot fields. The interceptors clear each switch when they act on it, so the next call runs
 * normally. start must run first, because it builds the servants and the references a and b that
 * every test uses.
 */
package com.ibm.orbtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.IOP.Codec;
import org.omg.IOP.CodecFactory;
import org.omg.IOP.CodecFactoryHelper;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.IOP.CodecPackage.FormatMismatch;
import org.omg.IOP.ENCODING_CDR_ENCAPS;
import org.omg.IOP.Encoding;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TaggedComponent;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.CurrentHelper;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.IORInfo;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.InvalidSlot;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * Job 6: portable interceptors registered by an ORBInitializer named in the ORB properties, a
 * service context and a PICurrent slot that travel with a request, IOR components, a
 * ForwardRequest from a client interceptor, and the Codec. Server and client are two ORBs of
 * this JVM talking over loopback.
 */
public class PiTest {
    /**
     * Both ORBs' interceptors use these ids, so the service context the client adds and the IOR
     * component the client reads match what the server side expects and writes.
     */
    static final int CONTEXT_ID = 0x4f525400, TAG = 0x4f525401;
    static ORB server, client;
    static String iorA;
    static Calc.Stub a;
    static org.omg.CORBA.Object b;

    /** Set before a call to have the client interceptor forward it there. */
    static volatile org.omg.CORBA.Object forwardTo, serverForwardTo;
    /** Becomes forwardTo when the server interceptor forwards, so the client forwards the resend. */
    static volatile org.omg.CORBA.Object forwardToOnResend;
    /**
     * The data of the TAG component in the target's IOR, as Client.send_request saw it on the last
     * call, or null when the IOR had none.
     */
    static volatile byte[] componentSeen;
    /**
     * Written by Server.receive_request only for the operation "last", so calls to add leave it
     * alone.
     */
    static volatile String slotSeen;
    /** The interception point that raises NO_PERMISSION on the next add(), or null. */
    static volatile String raiseIn;
    /**
     * exceptionSeen holds the repository id from Client.receive_exception; the other two hold the
     * slot string at send_reply on the server and at receive_reply on the client, or "(none)".
     */
    static volatile String exceptionSeen, replySlotSeen, clientReplySlotSeen;
    /**
     * Both ORBs run pre_init on their own Init, so a full init appends "ok;taken;nil;" once for
     * each ORB.
     */
    static final StringBuilder registrations = new StringBuilder();

    /**
     * Each ORB makes its own instance and registers it as the initial reference "PiTestInit",
     * which lets tests and SlotReader read the slot id that this ORB allocated.
     */
    public static class Init extends LocalObject implements ORBInitializer {
        /**
         * The PICurrent slot id from post_init; every interceptor of this instance reads or writes
         * this same slot.
         */
        int slot;
        /**
         * A CDR encapsulation codec, version 1.2, that turns the slot's Any into service context
         * bytes and back.
         */
        Codec codec;

        /**
         * Registering the same name twice has to raise InvalidName the second time, and a null
         * object has to raise BAD_PARAM; each outcome leaves its own token in registrations.
         */
        public void pre_init(ORBInitInfo info) {
            try {
                info.register_initial_reference("PiTestInit", this);
                registrations.append("ok;");
                // Expected to throw, so "ok;" is followed by "taken;" and nothing is appended
                // after this line.
                info.register_initial_reference("PiTestInit", this);
            } catch (org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName e) {
                registrations.append("taken;");
            }
            try {
                info.register_initial_reference("PiTestNil", null);
            } catch (BAD_PARAM e) {
                registrations.append("nil;");
            } catch (org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName e) {
                registrations.append("wrong;");
            }
        }

        /**
         * The two client interceptors are added in the order Client, then Raiser, which the Raiser
         * test depends on. Any failure becomes an AssertionError, so ORB init fails loudly instead
         * of running without interceptors.
         */
        public void post_init(ORBInitInfo info) {
            try {
                slot = info.allocate_slot_id();
                codec = info.codec_factory().create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2));
                info.add_client_request_interceptor(new Client());
                info.add_client_request_interceptor(new Raiser());
                info.add_server_request_interceptor(new Server());
                info.add_ior_interceptor(new Ior());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        /**
         * Gives every interceptor here the same empty destroy.
         */
        abstract class Base extends LocalObject {
            public void destroy() {
            }
        }

        class Client extends Base implements ClientRequestInterceptor {
            public String name() {
                return "orbtest-client";
            }

            /**
             * Records the target's IOR component, copies a string slot into the request's service
             * context, and forwards the first "add" call once forwardTo is set.
             */
            public void send_request(ClientRequestInfo ri) throws ForwardRequest {
                try {
                    // get_effective_component raises BAD_PARAM when the IOR has no component with
                    // TAG.
                    componentSeen = ri.get_effective_component(TAG).component_data;
                } catch (BAD_PARAM e) {
                    componentSeen = null;
                }
                try {
                    // An unset slot gives an Any whose type is not tk_string, so no context is
                    // sent; the server then finds none and leaves its slot empty.
                    Any v = ri.get_slot(slot);
                    if (v.type().kind() == TCKind.tk_string)
                        ri.add_request_service_context(new ServiceContext(CONTEXT_ID, codec.encode_value(v)), false);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                // The field is read once into a local, because it is volatile and is cleared
                // before the throw.
                org.omg.CORBA.Object to = forwardTo;
                // Only "add" is forwarded, and the switch is cleared first, so the resend to the
                // new target passes through here without being forwarded again.
                if (to != null && ri.operation().equals("add")) {
                    forwardTo = null;
                    throw new ForwardRequest(to);
                }
            }

            public void send_poll(ClientRequestInfo ri) {
            }

            /**
             * The slot here is the request's own copy taken when the call started, which
             * requestKeepsTheSlotsItStartedWith checks.
             */
            public void receive_reply(ClientRequestInfo ri) {
                try {
                    Any v = ri.get_slot(slot);
                    clientReplySlotSeen = v.type().kind() == TCKind.tk_string ? v.extract_string() : "(none)";
                } catch (InvalidSlot e) {
                    throw new AssertionError(e);
                }
            }

            /**
             * Stores the repository id, for example "IDL:omg.org/CORBA/NO_PERMISSION:1.0" when the
             * Raiser or the server raised.
             */
            public void receive_exception(ClientRequestInfo ri) {
                exceptionSeen = ri.received_exception_id();
            }

            public void receive_other(ClientRequestInfo ri) {
            }
        }

        /** Runs after Client in send_request, so Client's receive_exception sees what it raises. */
        class Raiser extends Base implements ClientRequestInterceptor {
            public String name() {
                return "orbtest-raiser";
            }

            public void send_request(ClientRequestInfo ri) {
                raise(ri.operation(), "send_request");
            }

            public void send_poll(ClientRequestInfo ri) {
            }

            public void receive_reply(ClientRequestInfo ri) {
            }

            public void receive_exception(ClientRequestInfo ri) {
            }

            public void receive_other(ClientRequestInfo ri) {
            }
        }

        /**
         * One-shot: raiseIn is cleared before the throw, so only the next matching "add" fails,
         * with minor 5 and COMPLETED_NO as the test expects.
         */
        void raise(String operation, String point) {
            if (operation.equals("add") && point.equals(raiseIn)) {
                raiseIn = null;
                throw new NO_PERMISSION(point, 5, CompletionStatus.COMPLETED_NO);
            }
        }

        class Server extends Base implements ServerRequestInterceptor {
            public String name() {
                return "orbtest-server";
            }

            /**
             * A server-side forward also arms forwardTo with forwardToOnResend, so the client's
             * resend can be forwarded a second time; both switches are cleared so this happens
             * only once.
             */
            public void receive_request_service_contexts(ServerRequestInfo ri) throws ForwardRequest {
                org.omg.CORBA.Object to = serverForwardTo;
                if (to != null && ri.operation().equals("add")) {
                    serverForwardTo = null;
                    forwardTo = forwardToOnResend;
                    forwardToOnResend = null;
                    throw new ForwardRequest(to);
                }
                // Placed after the forward check, so a pending forward takes precedence over a
                // raise on the same call.
                raise(ri.operation(), "receive_request_service_contexts");
                ServiceContext sc;
                try {
                    // BAD_PARAM here means the client sent no context, for example when its slot
                    // was empty.
                    sc = ri.get_request_service_context(CONTEXT_ID);
                } catch (BAD_PARAM e) {
                    return; // none sent
                }
                try {
                    // The string typecode comes from the singleton ORB and tells decode_value how
                    // to read the bytes; the decoded Any goes into the request's slot table, which
                    // is what the servant's PICurrent shows.
                    ri.set_slot(slot, codec.decode_value(sc.context_data, ORB.init().get_primitive_tc(TCKind.tk_string)));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }

            /**
             * Runs after receive_request_service_contexts, so for "last" the slot already holds
             * whatever the client sent.
             */
            public void receive_request(ServerRequestInfo ri) {
                try {
                    Any v = ri.get_slot(slot);
                    if (ri.operation().equals("last"))
                        slotSeen = v.type().kind() == TCKind.tk_string ? v.extract_string() : "(none)";
                } catch (InvalidSlot e) {
                    throw new AssertionError(e);
                }
            }

            /**
             * Runs after the servant, so for "last" it sees the "servant" value that SlotReader
             * wrote into the slot.
             */
            public void send_reply(ServerRequestInfo ri) {
                try {
                    Any v = ri.get_slot(slot);
                    if (ri.operation().equals("last"))
                        replySlotSeen = v.type().kind() == TCKind.tk_string ? v.extract_string() : "(none)";
                } catch (InvalidSlot e) {
                    throw new AssertionError(e);
                }
            }

            public void send_exception(ServerRequestInfo ri) {
            }

            public void send_other(ServerRequestInfo ri) {
            }
        }

        /**
         * Adds the TAG component with bytes 1, 2, 3 to every IOR this ORB creates, which is what
         * the client later finds as componentSeen.
         */
        class Ior extends Base implements IORInterceptor {
            public String name() {
                return "orbtest-ior";
            }

            public void establish_components(IORInfo info) {
                info.add_ior_component(new TaggedComponent(TAG, new byte[] {1, 2, 3}));
            }
        }
    }

    /** last() answers what the server's PICurrent slot holds during the call. */
    static class SlotReader extends Calc.Impl {
        /**
         * Base value 0, so add on a behaves like a plain Impl(0).
         */
        SlotReader() {
            super(0);
        }

        @Override
        public String last() {
            try {
                // Reads the value the request brought in, then overwrites the slot with "servant"
                // so the tests can see whether a servant's write reaches send_reply or leaks out
                // of the call.
                Current pic = CurrentHelper.narrow(server.resolve_initial_references("PICurrent"));
                // It is the server ORB's slot id that applies here, because the servant runs under
                // the server ORB's PICurrent.
                int slot = ((Init) server.resolve_initial_references("PiTestInit")).slot;
                Any v = pic.get_slot(slot);
                Any mine = server.create_any();
                mine.insert_string("servant");
                pic.set_slot(slot, mine);
                return v.type().kind() == TCKind.tk_string ? v.extract_string() : "(none)";
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Property name prefix plus the class name, with an empty value, which is how an ORB is
        // told to load an initializer class.
        String init = "org.omg.PortableInterceptor.ORBInitializerClass." + Init.class.getName();
        server = Orbs.orb(init, "");
        client = Orbs.orb(init, "");
        // The POA manager is activated before any reference is handed out, so calls are dispatched
        // instead of being held.
        POA root = POAHelper.narrow(server.resolve_initial_references("RootPOA"));
        root.the_POAManager().activate();
        // refA is served by SlotReader and refB by Impl(100); b is the forward target in the
        // forward tests.
        org.omg.CORBA.Object refA = root.servant_to_reference(new Calc.Poa(new SlotReader()));
        org.omg.CORBA.Object refB = root.servant_to_reference(new Calc.Poa(new Calc.Impl(100)));
        iorA = server.object_to_string(refA);
        // The stub is built from a stringified IOR in the client ORB, so calls on a go over
        // loopback and pass through both sides' interceptors.
        a = Orbs.stub(new Calc.Stub(), client.string_to_object(iorA));
        b = client.string_to_object(server.object_to_string(refB));
    }

    @AfterClass
    public static void stop() {
        Orbs.destroy(client);
        Orbs.destroy(server);
    }

    @Test
    public void initializerRegistersInitialReferences() throws Exception {
        assertTrue(server.resolve_initial_references("PiTestInit") instanceof Init);
        // startsWith is used because each ORB appended one round during init.
        assertTrue(registrations.toString(), registrations.toString().startsWith("ok;taken;nil;ok;taken;nil;"));
    }

    @Test
    public void serviceContextCarriesThePiCurrentSlot() throws Exception {
        // Trace: "hello" in the client slot is encoded into CONTEXT_ID, decoded into the server
        // slot, seen as slotSeen and returned by last().
        Current pic = CurrentHelper.narrow(client.resolve_initial_references("PICurrent"));
        int slot = ((Init) client.resolve_initial_references("PiTestInit")).slot;
        Any v = client.create_any();
        v.insert_string("hello");
        pic.set_slot(slot, v);
        String inServant;
        try {
            inServant = a.last();
            assertEquals("hello", slotSeen);
        } finally {
            // An empty Any resets the slot, so the second call and later tests send no context.
            pic.set_slot(slot, client.create_any());
        }
        // With the slot reset, nothing is sent and the server reports "(none)".
        a.last();
        assertEquals("(none)", slotSeen);
        assertArrayEquals(new byte[] {1, 2, 3}, componentSeen);
        assertEquals("hello", inServant);
    }

    /** The request takes a copy of the caller's slots when it starts (here a deferred DII call). */
    @Test
    public void requestKeepsTheSlotsItStartedWith() throws Exception {
        Current pic = CurrentHelper.narrow(client.resolve_initial_references("PICurrent"));
        int slot = ((Init) client.resolve_initial_references("PiTestInit")).slot;
        Any v = client.create_any();
        v.insert_string("early");
        pic.set_slot(slot, v);
        try {
            // A DII request sent deferred: the slot is changed only after send_deferred, yet both
            // the reply and receive_reply should still see "early".
            org.omg.CORBA.Request r = a._request("last");
            r.set_return_type(client.get_primitive_tc(TCKind.tk_string));
            r.send_deferred();
            Any later = client.create_any();
            later.insert_string("late");
            pic.set_slot(slot, later);
            r.get_response();
            assertEquals("early", r.return_value().extract_string());
            assertEquals("early", clientReplySlotSeen);
        } finally {
            pic.set_slot(slot, client.create_any());
        }
    }

    /**
     * The servant's PICurrent is the request's slot table from receive_request to send_reply, and
     * a collocated call (the server ORB calling its own object) runs both sides' interceptors.
     */
    @Test
    public void slotsOfServantAndCollocatedCall() throws Exception {
        // a.last() sets the slot to "servant" inside the servant, so send_reply should report that
        // value.
        replySlotSeen = null;
        a.last();
        assertEquals("servant", replySlotSeen);

        Current pic = CurrentHelper.narrow(server.resolve_initial_references("PICurrent"));
        int slot = ((Init) server.resolve_initial_references("PiTestInit")).slot;
        Any v = server.create_any();
        v.insert_string("near");
        pic.set_slot(slot, v);
        try {
            // as a stub with a local path calls a servant of its own ORB
            org.omg.CORBA.portable.ObjectImpl local = (org.omg.CORBA.portable.ObjectImpl) server.string_to_object(iorA);
            slotSeen = replySlotSeen = null;
            // Uses the local dispatch path that a collocated stub would take; per the test's doc
            // comment, this should still run both sides' interceptors, so slotSeen should be
            // "near".
            org.omg.CORBA.portable.ServantObject so = local._servant_preinvoke("last", Calc.Poa.class);
            try {
                assertEquals("near", ((Calc.Poa) so.servant).impl.last());
            } finally {
                local._servant_postinvoke(so);
            }
            assertEquals("near", slotSeen);
            assertEquals("servant", replySlotSeen);
            assertEquals("near", pic.get_slot(slot).extract_string()); // the servant's slot stays in the call
        } finally {
            pic.set_slot(slot, server.create_any());
        }
    }

    /**
     * A system exception raised by a client interceptor's send_request, or by a server
     * interceptor's receive_request_service_contexts, ends the call with that exception, and the
     * client interceptors that ran before it see it in receive_exception.
     */
    @Test
    public void interceptorExceptionsEndTheCall() {
        // Each pass arms one interception point; because raise is one-shot, the second pass starts
        // clean.
        for (String point : new String[] {"send_request", "receive_request_service_contexts"}) {
            exceptionSeen = null;
            raiseIn = point;
            try {
                a.add(1, 2);
                fail(point);
            } catch (NO_PERMISSION e) {
                assertEquals(point, 5, e.minor);
                assertEquals(point, CompletionStatus.COMPLETED_NO, e.completed);
            }
            // The Client interceptor ran before the point that raised, so its receive_exception
            // recorded the exception.
            assertEquals(point, "IDL:omg.org/CORBA/NO_PERMISSION:1.0", exceptionSeen);
        }
        // Nothing is armed any more, so the call succeeds: 0 + 1 + 2 = 3 with the asserts' reading
        // of Impl.
        assertEquals(3, a.add(1, 2));
    }

    @Test
    public void forwardRequestRedirectsTheCall() throws Exception {
        // a reference of its own: the forward may stick to it
        Calc.Stub a2 = Orbs.stub(new Calc.Stub(), client.string_to_object(iorA));
        // Client.send_request forwards the call to b, whose Impl(100) gives 100 + 1 + 2 = 103 by
        // the asserts.
        forwardTo = b;
        assertEquals(103, a2.add(1, 2));
        // one from a server interceptor comes back as a LOCATION_FORWARD reply (this one sticks to
        // the reference, so it is a new object's)
        POA root = POAHelper.narrow(server.resolve_initial_references("RootPOA"));
        Calc.Stub c = Orbs.stub(new Calc.Stub(), client.string_to_object(
            server.object_to_string(root.servant_to_reference(new Calc.Poa(new Calc.Impl(0))))));
        // forwardToOnResend is null here, so the server forward leaves forwardTo null and the
        // resend goes straight to b.
        serverForwardTo = b;
        assertEquals(103, c.add(1, 2));
    }

    /** A resend that a client interceptor forwards again ends once the call succeeds. */
    @Test(timeout = 20000)
    public void forwardOfAResendEnds() throws Exception {
        POA root = POAHelper.narrow(server.resolve_initial_references("RootPOA"));
        Calc.Stub c = Orbs.stub(new Calc.Stub(), client.string_to_object(
            server.object_to_string(root.servant_to_reference(new Calc.Poa(new Calc.Impl(0))))));
        forwardToOnResend = b;
        // Trace: the server forwards c back to c and arms forwardTo = b; the client resends to c,
        // Client forwards that resend to b, and b returns 103.
        serverForwardTo = c;
        assertEquals(103, c.add(1, 2));
    }

    @Test
    public void codecEncodesAndDecodes() throws Exception {
        CodecFactory f = CodecFactoryHelper.narrow(client.resolve_initial_references("CodecFactory"));
        Codec codec = f.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, (byte) 2));
        TypeCode tc = client.create_struct_tc("IDL:orbtest/S:1.0", "S", new StructMember[] {
            new StructMember("n", client.get_primitive_tc(TCKind.tk_long), null),
            new StructMember("s", client.get_primitive_tc(TCKind.tk_string), null)});
        Any any = client.create_any();
        org.omg.CORBA.portable.OutputStream out = any.create_output_stream();
        out.write_long(-5);
        // A non-ASCII character, so the string's code set conversion is part of the round trip.
        out.write_string("x\u00e9");
        any.read_value(out.create_input_stream(), tc);

        // encode writes the typecode along with the value, so decode needs no typecode;
        // encode_value leaves it out, so decode_value is given tc.
        Any back = codec.decode(codec.encode(any));
        assertTrue(back.type().equal(tc));
        assertTrue(back.equal(any));
        Any value = codec.decode_value(codec.encode_value(any), tc);
        assertTrue(value.equal(any));
        try {
            codec.decode_value(new byte[] {0, 0, 0, 0, 0, 0, 0, 9}, tc); // the data ends before the string
            fail();
        } catch (FormatMismatch e) {
            // as the spec says
        }
        try {
            // 99 is not an encoding format that the factory knows, so it has to refuse to create a
            // codec.
            f.create_codec(new Encoding((short) 99, (byte) 1, (byte) 2));
            fail();
        } catch (UnknownEncoding e) {
            // no such encoding
        }
    }
}
