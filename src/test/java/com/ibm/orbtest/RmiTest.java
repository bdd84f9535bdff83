package com.ibm.orbtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.rmi.NoSuchObjectException;
import java.rmi.server.ExportException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import javax.rmi.PortableRemoteObject;
import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.ORB;

/**
 * Job 8 (and the IDR variant of job 3): RMI-IIOP through the javax.rmi delegates. The server is a
 * child JVM exporting EchoImpl; values of each serialization kind go across and back.
 */
public class RmiTest {
    static Orbs.Child server;
    static ORB orb;
    static String ior;

    /** Child JVM: exports an EchoImpl and prints its IOR. */
    public static void main(String[] args) throws Exception {
        ORB orb = ORB.init(args, Orbs.props());
        EchoImpl impl = new EchoImpl();
        PortableRemoteObject.exportObject(impl);
        Stub stub = (Stub) PortableRemoteObject.toStub(impl);
        stub.connect(orb);
        System.out.println("IOR " + orb.object_to_string(stub));
        orb.run();
    }

    @BeforeClass
    public static void start() throws Exception {
        orb = Orbs.orb();
        // short exception details: the message of an exception carried back is its toString
        server = new Orbs.Child(RmiTest.class, Collections.singletonList("-Dcom.ibm.CORBA.ShortExceptionDetails=true"));
        ior = server.await("IOR ");
    }

    @AfterClass
    public static void stop() throws Exception {
        Orbs.destroy(orb);
        if (server != null)
            server.close();
    }

    static Echo narrow(ORB orb) {
        return (Echo) PortableRemoteObject.narrow(orb.string_to_object(ior), Echo.class);
    }

    /** Sends one value of each kind through echo and checks what comes back. */
    static void roundTrips(Echo e) throws Exception {
        Echo.Custom c = new Echo.Custom();
        c.items.addAll(Arrays.asList("a", "b\u00e9"));
        Echo.Custom c2 = (Echo.Custom) e.echo(c);
        assertEquals(c.items, c2.items);
        assertEquals(2, c2.size);

        Echo.Ext x = new Echo.Ext();
        x.a = -7;
        x.b = "ext";
        Echo.Ext x2 = (Echo.Ext) e.echo(x);
        assertEquals(-7, x2.a);
        assertEquals("ext", x2.b);

        int[][] ints = {{1, 2}, {}, {3}};
        assertTrue(Arrays.deepEquals(ints, (int[][]) e.echo(ints)));
        String[] strings = {"x", null, "x"};
        assertArrayEquals(strings, (String[]) e.echo(strings));

        HashMap<String, Object> map = new HashMap<>();
        map.put("n", 1L);
        map.put("list", new java.util.ArrayList<>(Arrays.asList("p", 'q')));
        map.put("none", null);
        assertEquals(map, e.echo(map));

        Echo.Node a = new Echo.Node(), b = new Echo.Node();
        a.name = "a";
        b.name = "b";
        a.next = b;
        b.next = a;
        a.extra = new Object[] {b, a, "s"};
        Echo.Node a2 = (Echo.Node) e.echo(a);
        assertNotSame(a, a2);
        assertEquals("b", a2.next.name);
        assertSame(a2, a2.next.next);
        assertSame(a2.next, a2.extra[0]);
        assertSame(a2, a2.extra[1]);

        assertNull(e.echo(null));
        assertTrue(e.same(map, map));
        assertTrue(!e.same(map, new HashMap<>(map)));
    }

    @Test
    public void remoteCallsCarryEachKindOfValue() throws Exception {
        Echo e = narrow(orb);
        assertTrue(e instanceof Stub || Proxy.isProxyClass(e.getClass()));
        roundTrips(e);
    }

    @Test
    public void exceptionsComeBackAsThrown() throws Exception {
        Echo e = narrow(orb);
        try {
            e.fail("checked");
            fail();
        } catch (Echo.EchoException x) {
            assertEquals("checked", x.getMessage());
        }
        try {
            e.fail("runtime");
            fail();
        } catch (IllegalStateException x) {
            // carried back from the server, with the server's detail as its message
            assertEquals(new IllegalStateException("runtime").toString(), x.getMessage());
        }
        try {
            PortableRemoteObject.narrow(orb.string_to_object(ior), Runnable.class);
            fail();
        } catch (ClassCastException x) {
            // not a Runnable
        }
    }

    /** Collocated: the stub calls the servant directly, with copies made by Util. */
    @Test
    public void localCallsCopyAndUnexportEnds() throws Exception {
        EchoImpl impl = new EchoImpl();
        PortableRemoteObject.exportObject(impl);
        try {
            PortableRemoteObject.exportObject(impl);
            fail();
        } catch (ExportException x) {
            // once only
        }
        Stub stub = (Stub) PortableRemoteObject.toStub(impl);
        stub.connect(orb);
        Echo e = (Echo) PortableRemoteObject.narrow(stub, Echo.class);
        assertTrue(Util.isLocal(stub));
        HashMap<String, Object> map = new HashMap<>();
        map.put("k", new int[] {1});
        Object back = e.echo(map);
        assertNotSame(map, impl.lastArg);
        assertNotSame(map, back);
        assertArrayEquals(new int[] {1}, (int[]) ((HashMap<?, ?>) back).get("k"));
        assertTrue(e.same(map, map));
        try {
            e.fail("checked");
            fail();
        } catch (Echo.EchoException x) {
            assertEquals("checked", x.getMessage());
        }

        Echo.Node n = new Echo.Node();
        n.next = n;
        Object[] copies = Util.copyObjects(new Object[] {n, n, "s"}, orb);
        assertNotSame(n, copies[0]);
        assertSame(copies[0], copies[1]);
        assertSame(copies[0], ((Echo.Node) copies[0]).next);

        PortableRemoteObject.unexportObject(impl);
        assertNull(Util.getTie(impl));
        try {
            e.echo("x");
            fail();
        } catch (NoSuchObjectException x) {
            // gone
        }
        try {
            PortableRemoteObject.unexportObject(impl);
            fail();
        } catch (NoSuchObjectException x) {
            // gone already
        }
    }

    /** A local copy of an array that holds itself holds its own copy. */
    @Test
    public void arrayHoldingItselfIsCopied() throws Exception {
        Object[] a = {null, "s"};
        a[0] = a;
        Object[] copy = (Object[]) Util.copyObject(a, orb);
        assertNotSame(a, copy);
        assertSame(copy, copy[0]);
        assertEquals("s", copy[1]);
    }

    /** Shutting an ORB down unexports the objects still exported on it. */
    @Test
    public void shutdownUnexportsObjects() throws Exception {
        ORB own = Orbs.orb();
        try {
            EchoImpl impl = new EchoImpl();
            PortableRemoteObject.exportObject(impl);
            Stub stub = (Stub) PortableRemoteObject.toStub(impl);
            stub.connect(own);
            own.shutdown(false);
            assertNull(Util.getTie(impl));
        } finally {
            Orbs.destroy(own);
        }
    }

    interface EchoAgain extends Echo {
    }

    /** Its tie is EchoImpl's; no stub class exists for EchoAgain. */
    static class EchoAgainImpl extends EchoImpl implements EchoAgain {
    }

    /** toStub before the tie has an ORB, connect(orb) after: a tie put on the ORB meanwhile, a proxy stub. */
    @Test
    public void stubsMadeBeforeTheTieHasAnOrbConnectLater() throws Exception {
        EchoImpl impl = new EchoImpl();
        PortableRemoteObject.exportObject(impl);
        Stub stub = (Stub) PortableRemoteObject.toStub(impl);
        Util.getTie(impl).orb(orb);
        stub.connect(orb);
        assertEquals("late", ((Echo) stub).echo("late"));
        PortableRemoteObject.unexportObject(impl);

        EchoAgainImpl again = new EchoAgainImpl();
        System.setProperty("com.ibm.CORBA.DynamicStubs", "true");
        try {
            PortableRemoteObject.exportObject(again);
            Object proxy = PortableRemoteObject.toStub(again);
            assertTrue(proxy.getClass().getName(), Proxy.isProxyClass(proxy.getClass()));
            ((com.ibm.CORBA.iiop.DynamicStub) proxy).getStub().connect(orb);
            assertEquals("proxy", ((EchoAgain) proxy).echo("proxy"));
        } finally {
            System.clearProperty("com.ibm.CORBA.DynamicStubs");
            PortableRemoteObject.unexportObject(again);
        }
    }

    /**
     * Ours only: the IDR ("schema") encoding is on by default between two of our ORBs; a client
     * ORB with com.ibm.CORBA.UseSchemaIDR=false makes the pair fall back to plain CDR.
     */
    @Test
    public void idrOffFallsBackToCdr() throws Exception {
        ORB plain = Orbs.orb("com.ibm.CORBA.UseSchemaIDR", "false");
        try {
            roundTrips(narrow(plain));
        } finally {
            Orbs.destroy(plain);
        }
    }

    /** Puts its fields through putFields(), called once per field; puts a only where it is not 0. */
    static class PutTwice implements Serializable {
        int a;
        String b;

        PutTwice(int a, String b) {
            this.a = a;
            this.b = b;
        }

        private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
            if (a != 0)
                out.putFields().put("a", a);
            out.putFields().put("b", b);
            out.writeFields();
        }
    }

    /** Over CDR, each putFields() of one writeObject gives the same buffer; the next object starts afresh. */
    @Test
    public void putFieldsTwiceKeepsBothValues() throws Exception {
        ORB plain = Orbs.orb("com.ibm.CORBA.UseSchemaIDR", "false");
        try {
            PutTwice[] back = (PutTwice[]) narrow(plain).echo(new PutTwice[] {new PutTwice(5, "x"), new PutTwice(0, "y")});
            assertEquals(5, back[0].a);
            assertEquals("x", back[0].b);
            assertEquals(0, back[1].a);
            assertEquals("y", back[1].b);
        } finally {
            Orbs.destroy(plain);
        }
    }

    /** Ours only: com.ibm.CORBA.DynamicStubs=always makes narrow give a dynamic proxy stub. */
    @Test
    public void dynamicProxyStubsCall() throws Exception {
        ORB proxied = Orbs.orb("com.ibm.CORBA.DynamicStubs", "always");
        try {
            Echo e = narrow(proxied);
            assertTrue(e.getClass().getName(), Proxy.isProxyClass(e.getClass()));
            roundTrips(e);
        } finally {
            Orbs.destroy(proxied);
        }
    }

    /** Ours only: an any of a value that refers to itself, twice, through an IDR stream and back. */
    @Test
    public void recursiveValueInAnyOverIdr() {
        Echo.Node n = new Echo.Node();
        n.next = n;
        com.ibm.rmi.iiop.EncoderOutputStream out = new com.ibm.rmi.iiop.EncoderOutputStream(orb, false, true);
        Util.writeAny(out, n);
        Util.writeAny(out, n);
        org.omg.CORBA.portable.InputStream in = out.create_input_stream();
        Echo.Node n2 = (Echo.Node) Util.readAny(in);
        assertSame(n2, n2.next);
        assertSame(n2, Util.readAny(in));
    }

    public static class Broken implements org.omg.CORBA.portable.IDLEntity {
    }

    public static class BrokenHelper {
        public static void write(org.omg.CORBA.portable.OutputStream out, Broken value) {
            throw new IllegalStateException("cannot write");
        }
    }

    /** Ours only: an IDL entity whose helper fails is not written to an IDR stream; MARSHAL. */
    @Test
    public void idlEntityWhoseHelperFailsIsNotWrittenOverIdr() {
        com.ibm.rmi.iiop.EncoderOutputStream out = new com.ibm.rmi.iiop.EncoderOutputStream(orb, false, true);
        try {
            out.write_value(new Broken());
            fail();
        } catch (org.omg.CORBA.MARSHAL x) {
            assertTrue(x.getCause() instanceof IllegalStateException);
        }
    }

    /** A copied hash map of ten entries finds each key, also after it grows. */
    @Test
    public void copiedHashMapFindsEachKey() throws Exception {
        HashMap<String, Integer> map = new HashMap<>();
        for (int i = 0; i < 10; i++)
            map.put("k" + i, i);
        @SuppressWarnings("unchecked")
        HashMap<String, Integer> copy = (HashMap<String, Integer>) Util.copyObject(map, orb);
        for (int i = 10; i < 40; i++) {
            map.put("k" + i, i);
            copy.put("k" + i, i);
        }
        assertEquals(map, copy);
    }

    /** A class the ORB may not open (java.text) fails each time it is copied; no try hangs. */
    @Test(timeout = 20000)
    public void undescribableValueFailsEachTime() throws Exception {
        for (int i = 0; i < 2; i++) {
            try {
                Util.copyObject(new java.text.SimpleDateFormat(), orb);
                fail();
            } catch (java.rmi.MarshalException x) {
                // java.base does not open java.text to the ORB
            }
        }
    }

    interface Ping extends java.rmi.Remote {
        String ping() throws java.rmi.RemoteException;
    }

    static class PingImpl implements Ping {
        public String ping() {
            return "pong";
        }
    }

    /** A remote object that has no tie is exported over JRMP; toStub gives its JRMP stub. */
    @Test
    public void objectWithoutTieGoesOverJrmp() throws Exception {
        PingImpl p = new PingImpl();
        PortableRemoteObject.exportObject(p);
        try {
            assertTrue(PortableRemoteObject.toStub(p) instanceof Ping);
            assertNull(Util.getTie(p));
        } finally {
            PortableRemoteObject.unexportObject(p);
        }
        try {
            PortableRemoteObject.toStub(p);
            fail();
        } catch (NoSuchObjectException x) {
            // no longer exported
        }
    }
}
