/*
 * Exercises the POA on a server ORB that has a server id and a fixed port, with a second ORB as
 * the client whose stubs reach objects over loopback IIOP. remote turns a server reference into a
 * client stub through its stringified IOR, and policies maps policy value enums to Policy objects
 * made by the root POA. Every test creates its own child POA with a distinct name, because all
 * tests share root and POA names must be unique under a parent. Most tests check a call both
 * locally and through remote, and use Orbs.eventually where a deactivation can take effect after
 * the call that started it returns.
 */
package com.ibm.orbtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.PortableServer.ForwardRequest;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.IdUniquenessPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.POAManager;
import org.omg.PortableServer.POAManagerPackage.AdapterInactive;
import org.omg.PortableServer.POAManagerPackage.State;
import org.omg.PortableServer.POAPackage.AdapterAlreadyExists;
import org.omg.PortableServer.POAPackage.AdapterNonExistent;
import org.omg.PortableServer.POAPackage.InvalidPolicy;
import org.omg.PortableServer.POAPackage.ObjectAlreadyActive;
import org.omg.PortableServer.POAPackage.WrongPolicy;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantActivator;
import org.omg.PortableServer.ServantLocator;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;
import org.omg.PortableServer.ServantRetentionPolicyValue;

/**
 * Job 5: the POA. Objects live in the server ORB; calls come locally and, through a second ORB
 * in this JVM, over loopback IIOP.
 */
public class PoaTest {
    /**
     * Shared by all tests; start creates the ORBs and activates root's manager, and stop destroys
     * the client first.
     */
    static ORB orb, client;
    static POA root;

    @BeforeClass
    public static void start() throws Exception {
        // PERSISTENT POAs need a server id and a fixed port
        orb = Orbs.orb("org.omg.CORBA.ORBServerId", "77", Orbs.SERVER_PORT, "" + Orbs.freePort());
        client = Orbs.orb();
        root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        root.the_POAManager().activate();
    }

    @AfterClass
    public static void stop() {
        Orbs.destroy(client);
        Orbs.destroy(orb);
    }

    /** A stub for ref in the client ORB, so calls go over the wire. */
    static Calc.Stub remote(org.omg.CORBA.Object ref) {
        return Orbs.stub(new Calc.Stub(), client.string_to_object(orb.object_to_string(ref)));
    }

    /**
     * Picks the factory by the runtime type of each value; any value that is not one of the first
     * four types is cast to RequestProcessingPolicyValue. An empty argument list gives an empty
     * array, which means all default policies.
     */
    static Policy[] policies(Object... values) {
        Policy[] p = new Policy[values.length];
        for (int i = 0; i < p.length; i++) {
            Object v = values[i];
            p[i] = v instanceof IdAssignmentPolicyValue ? root.create_id_assignment_policy((IdAssignmentPolicyValue) v)
                : v instanceof LifespanPolicyValue ? root.create_lifespan_policy((LifespanPolicyValue) v)
                : v instanceof ServantRetentionPolicyValue ? root.create_servant_retention_policy((ServantRetentionPolicyValue) v)
                : v instanceof IdUniquenessPolicyValue ? root.create_id_uniqueness_policy((IdUniquenessPolicyValue) v)
                : root.create_request_processing_policy((RequestProcessingPolicyValue) v);
        }
        return p;
    }

    @Test
    public void rootPoaDispatchesLocallyAndRemotely() throws Exception {
        assertEquals(State.ACTIVE, root.the_POAManager().get_state());
        // Impl(1) gives 1 + 1 + 2 = 4 by the asserts, both on the local stub and on the remote
        // one.
        byte[] id = root.activate_object(new Calc.Poa(new Calc.Impl(1)));
        org.omg.CORBA.Object ref = root.id_to_reference(id);
        assertEquals(4, Orbs.stub(new Calc.Stub(), ref).add(1, 2));
        assertEquals(4, remote(ref).add(1, 2));
        assertArrayEquals(id, root.reference_to_id(ref));
    }

    @Test
    public void managerStatesHoldDiscardAndDeactivate() throws Exception {
        // A null manager makes the POA get a new manager that starts in HOLDING, which is why it
        // is neither active nor shared with root.
        POA poa = root.create_POA("states", null, new Policy[0]);
        POAManager m = poa.the_POAManager();
        org.omg.CORBA.Object ref = poa.id_to_reference(poa.activate_object(new Calc.Poa(new Calc.Impl(0))));
        Calc.Stub stub = remote(ref);
        assertEquals(State.HOLDING, m.get_state());
        // The call blocks on the server while the manager holds; the 300 ms sleep gives it time to
        // arrive, and only activate lets it finish.
        CompletableFuture<Integer> held = CompletableFuture.supplyAsync(() -> stub.add(2, 2));
        Thread.sleep(300);
        assertTrue(!held.isDone());
        m.activate();
        assertEquals(4, (int) held.get(10, TimeUnit.SECONDS));

        // false means the call returns without waiting for requests in progress; while discarding,
        // new requests are answered with TRANSIENT.
        m.discard_requests(false);
        assertEquals(State.DISCARDING, m.get_state());
        try {
            stub.add(1, 1);
            fail();
        } catch (SystemException e) {
            // the other ORB retries TRANSIENT until its timeout, then gives COMM_FAILURE
            assertTrue(e.toString(), e instanceof TRANSIENT);
        }
        m.activate();
        assertEquals(2, stub.add(1, 1));

        // Deactivation does not etherealize and waits for completion; INACTIVE is final, so the
        // next activate has to fail.
        m.deactivate(false, true);
        assertEquals(State.INACTIVE, m.get_state());
        try {
            m.activate();
            fail();
        } catch (AdapterInactive e) {
            // no way back
        }
        try {
            stub.add(1, 1);
            fail();
        } catch (SystemException e) {
            // OBJ_ADAPTER by the spec
        }
    }

    @Test
    public void destroyingOnePoaLeavesItsSharedManagerActive() throws Exception {
        POA first = root.create_POA("first", null, new Policy[0]);
        // The second POA uses the first one's manager, so activating that manager activates both
        // POAs.
        POA second = root.create_POA("second", first.the_POAManager(), new Policy[0]);
        first.the_POAManager().activate();
        org.omg.CORBA.Object ref = second.id_to_reference(second.activate_object(new Calc.Poa(new Calc.Impl(0))));
        // Destroying a POA does not deactivate the manager it shares, so the object in second
        // still answers with 0 + 1 + 2 = 3.
        first.destroy(false, true);
        assertEquals(State.ACTIVE, second.the_POAManager().get_state());
        assertEquals(3, Orbs.stub(new Calc.Stub(), ref).add(1, 2));
    }

    @Test
    public void userIdPersistentMultipleIdRules() throws Exception {
        // This POA uses root's manager, which is already active, so no activate is needed.
        POA poa = root.create_POA("users", root.the_POAManager(), policies(IdAssignmentPolicyValue.USER_ID,
            LifespanPolicyValue.PERSISTENT, ServantRetentionPolicyValue.RETAIN, IdUniquenessPolicyValue.MULTIPLE_ID));
        assertSame(poa, root.find_POA("users", false));
        try {
            // A duplicate name fails even though the policies differ.
            root.create_POA("users", null, new Policy[0]);
            fail();
        } catch (AdapterAlreadyExists e) {
            // one name, one POA
        }
        // MULTIPLE_ID lets one servant be active under "one" and "two"; Impl(5) gives 5 + 0 + 1 =
        // 6 by the asserts.
        Servant s = new Calc.Poa(new Calc.Impl(5));
        poa.activate_object_with_id("one".getBytes(), s);
        poa.activate_object_with_id("two".getBytes(), s);
        try {
            poa.activate_object_with_id("one".getBytes(), s);
            fail();
        } catch (ObjectAlreadyActive e) {
            // the id is taken
        }
        try {
            poa.activate_object(s);
            fail();
        } catch (WrongPolicy e) {
            // USER_ID: the POA makes no ids
        }
        try {
            poa.servant_to_id(s);
            fail();
        } catch (WrongPolicy e) {
            // needs UNIQUE_ID or IMPLICIT_ACTIVATION (with RETAIN): no single id to give
        }
        org.omg.CORBA.Object one = poa.id_to_reference("one".getBytes());
        org.omg.CORBA.Object two = poa.id_to_reference("two".getBytes());
        assertArrayEquals("one".getBytes(), poa.reference_to_id(one));
        assertSame(s, poa.reference_to_servant(two));
        Calc.Stub remoteOne = remote(one);
        assertEquals(6, remoteOne.add(0, 1));

        // The local call fails at once, but the remote one is polled, since the deactivation may
        // finish after this method returns.
        poa.deactivate_object("one".getBytes());
        try {
            Orbs.stub(new Calc.Stub(), one).add(0, 1);
            fail();
        } catch (OBJECT_NOT_EXIST e) {
            // gone locally
        }
        assertTrue(Orbs.eventually(() -> {
            try {
                remoteOne.add(0, 1);
                return false;
            } catch (OBJECT_NOT_EXIST e) {
                return true;
            }
        }));
        // "two" is still active with the same servant: 5 + 1 + 1 = 7.
        assertEquals(7, remote(two).add(1, 1));
        try {
            root.find_POA("nosuch", false);
            fail();
        } catch (AdapterNonExistent e) {
            // not there
        }
    }

    @Test
    public void servantLocatorServesEachCall() throws Exception {
        try {
            // NON_RETAIN keeps no active object map, so combining it with
            // USE_ACTIVE_OBJECT_MAP_ONLY has to be rejected.
            root.create_POA("bad", null, policies(ServantRetentionPolicyValue.NON_RETAIN,
                RequestProcessingPolicyValue.USE_ACTIVE_OBJECT_MAP_ONLY));
            fail();
        } catch (InvalidPolicy e) {
            // NON_RETAIN needs a default servant or a servant manager
        }
        AtomicInteger pre = new AtomicInteger(), post = new AtomicInteger();
        // Builds a new servant for each call, with a base taken from the oid's digits; the cookie
        // carries the operation name to postinvoke, so post counts only calls that were paired
        // correctly.
        class Locator extends LocalObject implements ServantLocator {
            public Servant preinvoke(byte[] oid, POA adapter, String op, CookieHolder cookie) {
                pre.incrementAndGet();
                cookie.value = op;
                return new Calc.Poa(new Calc.Impl(Integer.parseInt(new String(oid))));
            }

            public void postinvoke(byte[] oid, POA adapter, String op, Object cookie, Servant servant) {
                if (op.equals(cookie))
                    post.incrementAndGet();
            }
        }
        POA poa = root.create_POA("located", root.the_POAManager(), policies(ServantRetentionPolicyValue.NON_RETAIN,
            RequestProcessingPolicyValue.USE_SERVANT_MANAGER, IdAssignmentPolicyValue.USER_ID));
        poa.set_servant_manager(new Locator());
        // Oid "7" becomes Impl(7), so add(1, 1) gives 9 both remotely and locally.
        org.omg.CORBA.Object ref = poa.create_reference_with_id("7".getBytes(), Calc.ID);
        assertEquals(9, remote(ref).add(1, 1));
        assertEquals(9, Orbs.stub(new Calc.Stub(), ref).add(1, 1));
        // NON_RETAIN keeps no servant, so each of the two calls goes through preinvoke and
        // postinvoke.
        assertEquals(2, pre.get());
        assertEquals(2, post.get());
    }

    @Test
    public void servantActivatorIncarnatesOnceAndEtherealizes() throws Exception {
        AtomicInteger incarnated = new AtomicInteger(), etherealized = new AtomicInteger();
        // Counts incarnations and etherealizations; every servant it makes is Impl(100).
        class Activator extends LocalObject implements ServantActivator {
            public Servant incarnate(byte[] oid, POA adapter) throws ForwardRequest {
                incarnated.incrementAndGet();
                return new Calc.Poa(new Calc.Impl(100));
            }

            public void etherealize(byte[] oid, POA adapter, Servant serv, boolean cleanup, boolean remaining) {
                etherealized.incrementAndGet();
            }
        }
        POA poa = root.create_POA("activated", root.the_POAManager(), policies(ServantRetentionPolicyValue.RETAIN,
            RequestProcessingPolicyValue.USE_SERVANT_MANAGER, IdAssignmentPolicyValue.USER_ID));
        poa.set_servant_manager(new Activator());
        org.omg.CORBA.Object ref = poa.create_reference_with_id("a".getBytes(), Calc.ID);
        Calc.Stub stub = remote(ref);
        // The first call incarnates the servant; RETAIN keeps it in the map, so the second call
        // reuses it and incarnated stays at 1.
        assertEquals(101, stub.add(1, 0));
        assertEquals(102, stub.add(1, 1));
        assertEquals(1, incarnated.get());
        poa.deactivate_object("a".getBytes());
        // Etherealization can happen after deactivate_object returns, so the count is polled.
        assertTrue(Orbs.eventually(() -> etherealized.get() == 1));
        // The map no longer has "a", so the call incarnates a new Impl(100): 100 + 1 + 2 = 103.
        assertEquals(103, stub.add(1, 2)); // incarnated again
        assertEquals(2, incarnated.get());
    }
}
