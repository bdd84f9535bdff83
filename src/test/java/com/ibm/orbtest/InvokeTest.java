package com.ibm.orbtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.ARG_INOUT;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.DoubleHolder;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Request;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * Job 3: remote invocation between two JVMs on loopback. The server (main below) runs in a
 * child JVM and prints the IORs of an ImplBase-style servant and of a DSI servant; this JVM
 * calls them with static stubs and DII.
 */
public class InvokeTest {
    static Orbs.Child server;
    static ORB orb;
    static Calc.Stub calc, dsi;
    static String calcIor;

    public static void main(String[] args) throws Exception {
        ORB orb = ORB.init(args, Orbs.props());
        Calc.Servant servant = new Calc.Servant(new Calc.Impl(0));
        orb.connect(servant);
        POA root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        root.the_POAManager().activate();
        org.omg.CORBA.Object dsi = root.servant_to_reference(new Calc.Dsi(new Calc.Impl(0), orb));
        System.out.println("IOR " + orb.object_to_string(servant));
        System.out.println("DSI " + orb.object_to_string(dsi));
        orb.run();
    }

    @BeforeClass
    public static void start() throws Exception {
        start(true);
    }

    /** Both ORBs with the IDR encoding on (the default between two of these ORBs) or off (CDR only). */
    static void start(boolean idr) throws Exception {
        String schema = "com.ibm.CORBA.UseSchemaIDR";
        orb = Orbs.orb(schema, String.valueOf(idr));
        server = new Orbs.Child(InvokeTest.class, Collections.singletonList("-D" + schema + "=" + idr));
        calcIor = server.await("IOR ");
        calc = Orbs.stub(new Calc.Stub(), orb.string_to_object(calcIor));
        dsi = Orbs.stub(new Calc.Stub(), orb.string_to_object(server.await("DSI ")));
    }

    @AfterClass
    public static void stop() throws Exception {
        Orbs.destroy(orb);
        if (server != null)
            server.close();
    }

    @Test
    public void inOutAndInoutArgumentsTravel() {
        assertEquals(5, calc.add(2, 3));
        DoubleHolder d = new DoubleHolder();
        IntHolder n = new IntHolder(21);
        assertEquals("ABC\u00c9", calc.echo("abc\u00e9", d, n));
        assertEquals(2.0, d.value, 0);
        assertEquals(42, n.value);
        assertArrayEquals(new byte[] {3, 2, 1}, calc.rev(new byte[] {1, 2, 3}));
        assertEquals(0, calc.rev(new byte[0]).length);
        // larger than any buffer or fragment size: the message goes in pieces
        byte[] big = new byte[300_000];
        for (int i = 0; i < big.length; i++)
            big[i] = (byte) i;
        byte[] back = calc.rev(big);
        assertEquals(big.length, back.length);
        assertEquals(big[0], back[big.length - 1]);
        assertEquals(big[123_457], back[big.length - 123_458]);
    }

    /** A client whose char code set is UTF-8: strings go in it; a char it cannot hold is refused. */
    @Test
    public void utf8ClientStringsTravelAndBadCharsAreRefused() {
        ORB utf8 = Orbs.orb("com.ibm.CORBA.ORBCharEncoding", "UTF8");
        try {
            Calc.Stub c = Orbs.stub(new Calc.Stub(), utf8.string_to_object(calcIor));
            assertEquals("\u017d\u65e5", c.echo("\u017e\u65e5", new DoubleHolder(), new IntHolder()));
            try {
                c.echo("x\ud800", new DoubleHolder(), new IntHolder()); // a lone surrogate
                fail();
            } catch (DATA_CONVERSION e) {
                assertEquals(CompletionStatus.COMPLETED_NO, e.completed);
            }
        } finally {
            Orbs.destroy(utf8);
        }
    }

    /**
     * A client that names the target by its IIOP profile (GIOP 1.2 ProfileAddr) reaches it, also
     * once the connection has gone over to the IDR encoding; so does its locate request for a
     * corbaloc: URL.
     */
    @Test
    public void referenceAddressedByProfileAnswers() {
        ORB byProfile = Orbs.orb("com.ibm.CORBA.GIOPAddressingDisposition", "1");
        try {
            Calc.Stub c = Orbs.stub(new Calc.Stub(), byProfile.string_to_object(calcIor));
            for (int i = 0; i < 3; i++)
                assertEquals(3 + i, c.add(1, 2 + i));
            assertEquals(9, Orbs.stub(new Calc.Stub(), byProfile.string_to_object(Orbs.corbaloc(calcIor))).add(4, 5));
        } finally {
            Orbs.destroy(byProfile);
        }
    }

    /**
     * A reference whose char code sets are only ones this client cannot convert to (as another
     * ORB may publish it): the call falls back to UTF-8.
     */
    @Test
    public void foreignCharCodeSetFallsBackToUtf8() {
        // native ISO 8859-1, converts to UTF-8 -> native and only conversion code set EBCDIC
        String foreign = calcIor.replace("000100010000000105010001", "100200250000000110020025");
        assertFalse(foreign.equals(calcIor));
        ORB fresh = Orbs.orb();
        try {
            Calc.Stub c = Orbs.stub(new Calc.Stub(), fresh.string_to_object(foreign));
            assertEquals("ABC\u00c9", c.echo("abc\u00e9", new DoubleHolder(), new IntHolder()));
        } finally {
            Orbs.destroy(fresh);
        }
    }

    @Test
    public void exceptionsComeBackAsSuch() throws Exception {
        try {
            calc.fail(0);
            fail();
        } catch (Calc.Bad e) {
            assertEquals("kind 0", e.why);
        }
        try {
            calc.fail(1);
            fail();
        } catch (BAD_PARAM e) {
            assertEquals(7, e.minor);
            assertEquals(CompletionStatus.COMPLETED_YES, e.completed);
        }
        try {
            calc.fail(2); // a Java exception in the servant
            fail();
        } catch (UnknownException e) {
            // UNKNOWN with the servant's exception in an UnknownExceptionInfo context, as the ORB
            // gives it to a stub (org.omg.CORBA.portable.UnknownException)
            assertTrue(e.originalEx.toString(), e.originalEx instanceof IllegalStateException);
        }
        try {
            calc.call("nosuch", o -> { }, in -> null);
            fail();
        } catch (BAD_OPERATION e) {
            // the skeleton's own exception
        }
    }

    @Test
    public void concurrentCallsEachGetAWorkerThread() throws Exception {
        // the server's pool starts with one worker: a second call while the first waits needs a
        // new one, else the first waits for the second in vain
        CyclicBarrier both = new CyclicBarrier(2);
        ORB srv = Orbs.orb();
        try {
            Calc.Servant servant = new Calc.Servant(new Calc.Impl(0) {
                public int add(int a, int b) {
                    try {
                        both.await(5, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                    return a + b;
                }
            });
            srv.connect(servant);
            Calc.Stub c = Orbs.stub(new Calc.Stub(), orb.string_to_object(srv.object_to_string(servant)));
            FutureTask<Integer> other = new FutureTask<>(() -> c.add(1, 2));
            new Thread(other).start();
            assertEquals(7, c.add(3, 4));
            assertEquals(3, (int) other.get());
        } finally {
            Orbs.destroy(srv);
        }
    }

    @Test
    public void onewayCallArrives() throws Exception {
        calc.note("hello");
        assertTrue(Orbs.eventually(() -> calc.last().equals("hello")));
    }

    @Test
    public void isAAndNonExistentAnswer() {
        assertTrue(calc._is_a(Calc.ID));
        assertFalse(calc._is_a("IDL:orbtest/Other:1.0"));
        assertFalse(calc._non_existent());
        assertTrue(dsi._is_a(Calc.ID));
        // the same server with an object key it does not know: the object does not exist
        StringBuilder hex = new StringBuilder();
        for (byte b : (byte[]) Orbs.iiopProfile(calcIor)[2])
            hex.append(String.format("%02x", b));
        String key = hex.toString(), goneKey = key.substring(0, key.length() - 2) + "ff";
        Calc.Stub gone = Orbs.stub(new Calc.Stub(), orb.string_to_object(calcIor.replace(key, goneKey)));
        assertTrue(gone._non_existent());
        try {
            gone.add(1, 2);
            fail();
        } catch (OBJECT_NOT_EXIST e) {
            assertEquals(CompletionStatus.COMPLETED_NO, e.completed);
        }
    }

    @Test
    public void diiInvokeDeferredAndUserException() throws Exception {
        Request r = calc._request("add");
        r.add_in_arg().insert_long(4);
        r.add_in_arg().insert_long(5);
        r.set_return_type(orb.get_primitive_tc(TCKind.tk_long));
        r.invoke();
        assertEquals(9, r.return_value().extract_long());

        NVList args = orb.create_list(0);
        args.add_value("s", any("xy"), org.omg.CORBA.ARG_IN.value);
        Any d = orb.create_any();
        d.type(orb.get_primitive_tc(TCKind.tk_double));
        args.add_value("d", d, ARG_OUT.value);
        Any n = orb.create_any();
        n.insert_long(5);
        args.add_value("n", n, ARG_INOUT.value);
        NamedValue result = orb.create_named_value("", orb.create_any(), 0);
        result.value().type(orb.get_primitive_tc(TCKind.tk_string));
        Request e = calc._create_request(null, "echo", args, result);
        e.send_deferred();
        e.get_response();
        assertEquals("XY", e.return_value().extract_string());
        assertEquals(1.0, args.item(1).value().extract_double(), 0);
        assertEquals(10, args.item(2).value().extract_long());

        Request f = calc._request("fail");
        f.add_in_arg().insert_long(0);
        f.exceptions().add(Calc.Bad.type());
        f.invoke();
        Exception ex = f.env().exception();
        assertTrue(String.valueOf(ex), ex instanceof UnknownUserException);
        assertEquals("kind 0", Calc.Bad.extract(((UnknownUserException) ex).except).why);

        Request o = calc._request("note");
        o.add_in_arg().insert_string("dii");
        o.send_oneway();
        assertTrue(Orbs.eventually(() -> calc.last().equals("dii")));
    }

    @Test
    public void dsiServantAnswers() throws Exception {
        assertEquals(7, dsi.add(3, 4));
        DoubleHolder d = new DoubleHolder();
        IntHolder n = new IntHolder(-3);
        assertEquals("Q", dsi.echo("q", d, n));
        assertEquals(0.5, d.value, 0);
        assertEquals(-6, n.value);
        try {
            dsi.fail(0);
            fail();
        } catch (Calc.Bad e) {
            assertEquals("kind 0", e.why);
        }
        try {
            dsi.fail(1);
            fail();
        } catch (BAD_PARAM e) {
            assertEquals(7, e.minor);
        }
        try {
            dsi.rev(new byte[1]);
            fail();
        } catch (BAD_OPERATION e) {
            // not an operation of the DSI servant
        }
    }

    private static Any any(String s) {
        Any a = orb.create_any();
        a.insert_string(s);
        return a;
    }
}
