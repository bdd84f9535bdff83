/*
 * Checks how references to a Calc object become strings and come back as references. Before any
 * test, one servant is connected to a shared ORB and its IOR text is kept in a static field, which
 * the round-trip, corbaloc, URL and second-JVM tests reuse. Tests parse that IOR's header and IIOP
 * profile, parse it back and call add on it, repeat the trip for a POA-activated servant and for
 * nil, and check that malformed strings raise the stated system exceptions. main is the second
 * JVM, which gets the IOR as its only argument and reports back in printed lines.
 */
package com.ibm.orbtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * Jobs 2 and 12: exporting servants and turning references into strings and back (IOR:,
 * corbaloc:), in this JVM and in a second one; the Corbaloc and Corbaname mains.
 */
public class RefTest {
    /**
     * Shared by every test; made in start and destroyed once in stop, so no test may shut it down.
     */
    static ORB orb;
    /**
     * Its Calc.Impl has base 10, so add(1, 2) through any reference to it gives 13.
     */
    static Calc.Servant servant;
    static String ior;

    /** Second JVM: reads the IOR, says whether it stringifies the same and calls the object. */
    public static void main(String[] args) {
        // A separate ORB in another process, so the comparison below shows the IOR text survives a
        // different ORB instance.
        ORB orb = ORB.init(new String[0], Orbs.props());
        org.omg.CORBA.Object obj = orb.string_to_object(args[0]);
        // Prints true only if stringifying the parsed reference again gives exactly the argument
        // text; the parent waits for the SAME prefix.
        System.out.println("SAME " + orb.object_to_string(obj).equals(args[0]));
        // The parent expects 13, which is the servant's base 10 plus 1 and 2.
        System.out.println("ADD " + Orbs.stub(new Calc.Stub(), obj).add(1, 2));
        orb.destroy();
    }

    @BeforeClass
    public static void start() {
        orb = Orbs.orb();
        servant = new Calc.Servant(new Calc.Impl(10));
        // Connecting registers the servant with this ORB, so the IOR made next points at it and
        // calls on it reach Calc.Impl.
        orb.connect(servant);
        ior = orb.object_to_string(servant);
    }

    @AfterClass
    public static void stop() {
        Orbs.destroy(orb);
    }

    @Test
    public void connectedServantStringifiesAndComesBack() {
        // The IOR is passed as the failure message, so a wrong prefix shows the whole string.
        assertTrue(ior, ior.startsWith("IOR:"));
        Object[] header = Orbs.iorHeader(ior);
        assertEquals(Calc.ID, header[0]);
        // The profile gives the host first and the port second.
        Object[] profile = Orbs.iiopProfile(ior);
        assertEquals("127.0.0.1", profile[0]);
        assertTrue((Integer) profile[1] > 0);
        org.omg.CORBA.Object back = orb.string_to_object(ior);
        // The parsed reference can be a different object, so equivalence is checked rather than
        // identity.
        assertTrue(back._is_equivalent(servant));
        // Stringifying again must give identical text, not just an equivalent IOR.
        assertEquals(ior, orb.object_to_string(back));
        assertEquals(13, Orbs.stub(new Calc.Stub(), back).add(1, 2));
    }

    @Test
    public void poaReferenceStringifiesAndComesBack() throws Exception {
        // Until the root POA manager is activated, it does not dispatch requests, so the add call
        // below would not be served.
        POA root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        root.the_POAManager().activate();
        org.omg.CORBA.Object ref = root.servant_to_reference(new Calc.Poa(new Calc.Impl(20)));
        String s = orb.object_to_string(ref);
        assertEquals(Calc.ID, Orbs.iorHeader(s)[0]);
        org.omg.CORBA.Object back = orb.string_to_object(s);
        assertTrue(back._is_equivalent(ref));
        // The POA reference wraps a different Calc.Impl, so it must not be equivalent to the
        // connected servant.
        assertFalse(back._is_equivalent(servant));
        // Base 20 plus 1 and 2 gives 23, which tells this object apart from the servant's 13.
        assertEquals(23, Orbs.stub(new Calc.Stub(), back).add(1, 2));
    }

    @Test
    public void nilRoundTrips() {
        // A null reference still stringifies as IOR text, with an empty type id and 0 in the
        // second header entry.
        String nil = orb.object_to_string(null);
        assertTrue(nil.startsWith("IOR:"));
        Object[] header = Orbs.iorHeader(nil);
        assertEquals("", header[0]);
        assertEquals(0, header[1]);
        assertNull(orb.string_to_object(nil));
    }

    /**
     * The key goes %xx-escaped byte by byte. Skipped on the other ORB, which decodes the escapes
     * as UTF-8 and so sends another key.
     */
    @Test
    public void corbalocOfTheObjectKeyResolves() {
        // The corbaloc form keeps only the address and object key, yet it must reach the same
        // servant, so the call gives 13.
        org.omg.CORBA.Object loc = orb.string_to_object(Orbs.corbaloc(ior));
        assertEquals(13, Orbs.stub(new Calc.Stub(), loc).add(1, 2));
    }

    /** Ours only: a string that is no IOR, corbaloc or corbaname is a URL to read the IOR from. */
    @Test
    public void urlToAnIorFileResolves() throws Exception {
        java.io.File f = java.io.File.createTempFile("orbtest", ".ior");
        try {
            // The IOR is written as ASCII with a trailing newline, so the reader must accept the
            // line end.
            java.nio.file.Files.write(f.toPath(), (ior + "\n").getBytes("US-ASCII"));
            // A file: URI is not an IOR, corbaloc or corbaname string, so it goes down the URL
            // path.
            assertTrue(orb.string_to_object(f.toURI().toString())._is_equivalent(servant));
        } finally {
            f.delete();
        }
    }

    @Test
    public void badStringsAreRefused() {
        // The first string has non-hex digits; the second has one hex digit, which is not a whole
        // byte.
        for (String bad : new String[] {"IOR:zz", "IOR:0"}) {
            try {
                orb.string_to_object(bad);
                fail(bad);
            } catch (DATA_CONVERSION e) {
                // not hex
            }
        }
        // An unknown scheme, GIOP version 9.9, corbaloc with no address, and rir listed with
        // another address; each must raise BAD_PARAM.
        for (String bad : new String[] {"nosuch:x", "corbaloc:iiop:9.9@127.0.0.1:1/k",
                "corbaloc:", "corbaname:rir:,iiop:127.0.0.1#a"}) {
            try {
                orb.string_to_object(bad);
                fail(bad);
            } catch (BAD_PARAM e) {
                // refused as the spec says
            }
        }
    }

    @Test
    public void secondJvmGetsTheSameObject() throws Exception {
        // The child runs this class's main with no extra JVM options and the IOR as its argument;
        // try-with-resources closes it even when an assertion fails.
        try (Orbs.Child c = new Orbs.Child(RefTest.class, Collections.emptyList(), ior)) {
            assertEquals("true", c.await("SAME "));
            assertEquals("13", c.await("ADD "));
        }
    }

    /** Ours only: the Corbaloc and Corbaname mains print each URL's parse, or its error. */
    @Test
    public void corbalocAndCorbanameMainsPrintTheParse() throws Exception {
        // The output is split into lines and indexed, so the main must print one line per
        // argument, in argument order.
        String out = Orbs.runMain("com.ibm.rmi.corba.Corbaloc", "corbaloc::127.0.0.1",
            "corbaloc:iiop:1.2@h:900,:k/a%20b", "corbaloc:rir:/X", "corbaloc:rir:,iiop:h", "corbaloc:iiop:2.0@h");
        String[] l = out.split("\r?\n");
        // A missing protocol becomes iiop 1.0, a missing port 2809, and a missing key NameService.
        assertEquals("corbaloc::127.0.0.1 -> corbaloc:iiop:1.0@127.0.0.1:2809/NameService", l[0]);
        // Each address in the list is normalised on its own, and the escaped key a%20b stays
        // escaped.
        assertEquals("corbaloc:iiop:1.2@h:900,:k/a%20b -> corbaloc:iiop:1.2@h:900,iiop:1.0@k:2809/a%20b", l[1]);
        assertEquals("corbaloc:rir:/X -> corbaloc:rir:/X", l[2]);
        // rir cannot share an address list with iiop, so the error names rir:.
        assertTrue(l[3], l[3].startsWith("corbaloc:rir:,iiop:h -> org.omg.CORBA.BAD_PARAM: rir: cannot be used"));
        assertTrue(l[4], l[4].contains("BAD_PARAM: invalid GIOP version 2.0"));

        out = Orbs.runMain("com.ibm.rmi.corba.Corbaname", "corbaname::127.0.0.1:2050#a/b", "corbaname:rir:#x",
            "corbaloc::h#x");
        l = out.split("\r?\n");
        // The given port 2050 is kept, and the NameService key is added before the fragment.
        assertEquals("corbaname::127.0.0.1:2050#a/b -> corbaname:iiop:1.0@127.0.0.1:2050/NameService#a/b", l[0]);
        assertEquals("corbaname:rir:#x -> corbaname:rir:/NameService#x", l[1]);
        // A corbaloc string given to Corbaname is refused, even though it is a valid corbaloc.
        assertTrue(l[2], l[2].contains("BAD_PARAM: string does not start with corbaname:"));
    }
}
