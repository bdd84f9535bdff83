/*
 * Starts a transient name server in a child JVM on a free loopback port and waits for its output,
 * then builds one client ORB aimed at that port, with an extra initial reference "Named" given as
 * a corbaname URL. The root context it resolves is shared by every test, and setup binds the
 * context x/y, which later tests reach again through corbaname, corbaloc and the Named reference.
 * The tests bind, rebind, unbind and list names, check string-name escapes and list the initial
 * services. Teardown destroys the client ORB before closing the child.
 */
package com.ibm.orbtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CosNaming.Binding;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.BindingType;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.NotFound;

/**
 * Jobs 4 and 11: the TransientNameServer main in a child JVM, found through
 * -ORBInitialPort/-ORBInitialHost, corbaname: and corbaloc:, and the ORB's own initial references.
 */
public class NamingTest {
    static Orbs.Child server;
    static int port;
    static ORB orb;
    static NamingContextExt root;

    @BeforeClass
    public static void start() throws Exception {
        // The same port number goes to the child as -ORBInitialPort and to the client ORB below,
        // so both meet on it.
        port = Orbs.freePort();
        server = new Orbs.Child(Orbs.TNS, Collections.emptyList(), "-ORBInitialPort", "" + port);
        // An IOR: line shows the server is up; beyond being non-empty its text is not used.
        assertTrue(server.await("IOR:").length() > 0);
        server.await("TransientNameServer: setting port"); // the bootstrap server comes right after
        orb = Orbs.orbWithArgs(new String[] {"-ORBInitialPort", "" + port, "-ORBInitialHost", "127.0.0.1",
            "-ORBInitRef", "Named=corbaname::127.0.0.1:" + port + "#x/y"});
        // Orbs.retry repeats the call every 200 ms for up to 10 s, but only on SystemException;
        // InvalidName is checked, so it is turned into TRANSIENT to be retried as well.
        root = NamingContextExtHelper.narrow(Orbs.retry(() -> {
            try {
                return orb.resolve_initial_references("NameService");
            } catch (InvalidName e) {
                throw new TRANSIENT(e.toString()); // not served yet: try again
            }
        }));
        // x/y names a context, which the tests below find by other ways
        root.bind(root.to_name("x/y"), root.bind_new_context(root.to_name("x")).new_context());
    }

    @AfterClass
    public static void stop() throws Exception {
        Orbs.destroy(orb);
        if (server != null)
            server.close();
    }

    @Test
    public void bindResolveListUnbind() throws Exception {
        NamingContext a = root.bind_new_context(root.to_name("a"));
        NamingContext target = root.new_context();
        // "a/b.k" binds id b with kind k inside context a, so resolving it walks through a first.
        root.bind(root.to_name("a/b.k"), target);
        assertTrue(root.resolve_str("a/b.k")._is_equivalent(target));
        assertTrue(root.resolve(root.to_name("a"))._is_equivalent(a));

        BindingListHolder list = new BindingListHolder();
        // At most 10 bindings come back in list; a holds exactly one here, so the iterator is not
        // read.
        a.list(10, list, new BindingIteratorHolder());
        assertEquals(1, list.value.length);
        assertEquals("b", list.value[0].binding_name[0].id);
        assertEquals("k", list.value[0].binding_name[0].kind);
        assertEquals(BindingType.nobject, list.value[0].binding_type);
        // Root also holds x and whatever other tests bound, in no fixed order, so a is searched
        // for rather than read at an index.
        root.list(10, list, new BindingIteratorHolder());
        boolean found = false;
        for (Binding b : list.value)
            found |= b.binding_name[0].id.equals("a") && b.binding_type == BindingType.ncontext;
        assertTrue(found);

        try {
            root.bind(root.to_name("a/b.k"), target);
            fail();
        } catch (AlreadyBound e) {
            // bound already
        }
        root.rebind(root.to_name("a/b.k"), a);
        assertTrue(root.resolve_str("a/b.k")._is_equivalent(a));
        root.unbind(root.to_name("a/b.k"));
        try {
            root.resolve_str("a/b.k");
            fail();
        } catch (NotFound e) {
            // a resolves, so only the component b.k is left unresolved: length 1.
            assertEquals(1, e.rest_of_name.length);
        }
        try {
            root.resolve_str("nosuch/b");
            fail();
        } catch (NotFound e) {
            // nosuch already fails at the first step, so both components are left: length 2.
            assertEquals(2, e.rest_of_name.length);
        }
    }

    @Test
    public void stringNamesFollowTheEscapes() throws Exception {
        // The Java literal is the string a\/b.c/d\.e: the backslashes escape / and ., giving id
        // a/b with kind c, then id d.e with an empty kind.
        NameComponent[] n = root.to_name("a\\/b.c/d\\.e");
        assertEquals(2, n.length);
        assertEquals("a/b", n[0].id);
        assertEquals("c", n[0].kind);
        assertEquals("d.e", n[1].id);
        // the other ORB misplaces the separators of to_string and leaves blanks unescaped in to_url
        assertEquals("a\\/b.c/d\\.e", root.to_string(n));
        // In to_url the blank in the name comes out as %20.
        assertEquals("corbaname::127.0.0.1:" + port + "#a%20b", root.to_url(":127.0.0.1:" + port, "a b"));
    }

    @Test
    public void corbanameCorbalocAndInitRefResolve() throws Exception {
        org.omg.CORBA.Object xy = root.resolve_str("x/y");
        assertTrue(orb.string_to_object("corbaname::127.0.0.1:" + port + "#x/y")._is_equivalent(xy));
        org.omg.CORBA.Object ns = orb.string_to_object("corbaloc::127.0.0.1:" + port + "/NameService");
        assertTrue(NamingContextExtHelper.narrow(ns).resolve_str("x/y")._is_equivalent(xy));
        // Named was set through -ORBInitRef in start and points at x/y.
        assertTrue(orb.resolve_initial_references("Named")._is_equivalent(xy));
        try { // the partner is known by now: the LocateReply's forward IOR is still read in CDR
            orb.string_to_object("corbaname::127.0.0.1:" + port + "#nosuch");
            fail();
        } catch (BAD_PARAM e) {
            // The expected minor is OMGVMCID or-ed with 10.
            assertEquals(OMGVMCID.value | 10, e.minor);
        }
    }

    @Test
    public void initialServicesListedAndUnknownRefused() throws Exception {
        List<String> services = Arrays.asList(orb.list_initial_services());
        assertTrue(services.toString(), services.contains("CodecFactory"));
        assertTrue(services.toString(), services.contains("Named"));
        try {
            orb.resolve_initial_references("NoSuchService");
            fail();
        } catch (InvalidName e) {
            // neither here nor at the bootstrap port
        }
    }
}
