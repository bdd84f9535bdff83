/*
 * Starts and stops the full ORB and the ORB singleton, and checks where trace output goes. One
 * test runs orb.run on its own thread, then shows that shutdown(true) ends it and that later
 * initial-reference lookups fail with BAD_INV_ORDER. Another test checks that the singleton builds
 * TypeCodes and Anys but refuses to make references. The trace test starts this class's main twice
 * in child JVMs, once with Debug on and once with only an output file set. It then checks both
 * output files and the count of orbtrc. files in the working directory.
 */
package com.ibm.orbtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.IOP.CodecFactoryHelper;

/** Jobs 1 and 9: starting and stopping the ORB, the singleton ORB, and the trace output. */
public class StartTest {

    /** Child JVM for the trace runs: starts an ORB, exports an object and shuts down. */
    public static void main(String[] args) {
        ORB orb = ORB.init(args, Orbs.props());
        Calc.Servant s = new Calc.Servant(new Calc.Impl(0));
        orb.connect(s);
        orb.object_to_string(s);
        // shutdown(true) waits for work in progress to finish, so destroy that follows does not
        // overlap it.
        orb.shutdown(true);
        orb.destroy();
        // DONE comes only after destroy returns, so the parent's await marks a complete run.
        System.out.println("DONE");
    }

    @Test(timeout = 30_000)
    public void initStartsRunsAndShutsDown() throws Exception {
        ORB orb = Orbs.orb();
        // The ORB built must be the class named by org.omg.CORBA.ORBClass in Orbs.SYS.
        assertEquals(Orbs.SYS.get("org.omg.CORBA.ORBClass"), orb.getClass().getName());
        assertNotNull(CodecFactoryHelper.narrow(orb.resolve_initial_references("CodecFactory")));
        Thread runner = new Thread(orb::run);
        runner.start();
        // The short sleep gives run time to start before the check that it has not returned.
        Thread.sleep(100);
        assertTrue(runner.isAlive()); // run() blocks until shutdown
        orb.shutdown(true);
        // The join is bounded, so a run that never ends fails the next assertion instead of
        // hanging the test; the 30-second timeout is the outer limit.
        runner.join(10_000);
        assertFalse(runner.isAlive());
        try {
            orb.resolve_initial_references("CodecFactory");
            fail();
        } catch (BAD_INV_ORDER e) {
            // shut down
        }
        // destroy is still allowed after shutdown.
        orb.destroy();
    }

    @Test
    public void singletonMakesTypeCodesAndAnys() throws Exception {
        // The no-argument init gives the singleton, whose class comes from its own property,
        // separate from the full ORB's.
        ORB s = ORB.init();
        assertEquals(Orbs.SYS.get("org.omg.CORBA.ORBSingletonClass"), s.getClass().getName());
        assertEquals(TCKind.tk_double, s.get_primitive_tc(TCKind.tk_double).kind());
        TypeCode tc = s.create_struct_tc("IDL:orbtest/P:1.0", "P",
            new StructMember[] {new StructMember("x", s.get_primitive_tc(TCKind.tk_short), null)});
        assertEquals(1, tc.member_count());
        Any a = s.create_any();
        a.insert_string("single");
        assertEquals("single", a.extract_string());
        assertNotNull(CodecFactoryHelper.narrow(s.resolve_initial_references("CodecFactory")));
        try {
            // The singleton refuses to make references with a SecurityException, not with a CORBA
            // system exception.
            s.string_to_object("IOR:00");
            fail();
        } catch (SecurityException e) {
            // no references from the singleton
        }
    }

    /** Ours only: -Dcom.ibm.CORBA.Debug=true with Debug.Output writes trace to that file. */
    @Test
    public void debugOutputGetsTheTrace() throws Exception {
        File on = File.createTempFile("orbtrace", ".txt"), off = File.createTempFile("orbtrace", ".txt");
        try {
            // Only the unique names are kept; deleting the files first means that any file found
            // later was created by the child.
            on.delete();
            off.delete();
            // Trace files already in the working directory are counted, so the count can be
            // compared at the end.
            String[] before = new File(".").list((d, n) -> n.startsWith("orbtrc."));
            try (Orbs.Child c = new Orbs.Child(StartTest.class, Arrays.asList("-Dcom.ibm.CORBA.Debug=true",
                    "-Dcom.ibm.CORBA.Debug.Output=" + on))) {
                // Waiting for DONE ensures the child has finished before its file is read.
                c.await("DONE");
            }
            try (Orbs.Child c = new Orbs.Child(StartTest.class, Arrays.asList("-Dcom.ibm.CORBA.Debug.Output=" + off))) {
                c.await("DONE");
            }
            assertTrue(on.exists());
            // ISO-8859-1 maps each byte to one char, so any bytes in the trace decode without
            // error.
            String trace = new String(Files.readAllBytes(on.toPath()), StandardCharsets.ISO_8859_1);
            // Over 1000 characters that include the Debug property name show the child wrote real
            // ORB trace to the chosen file.
            assertTrue(trace.length() > 1000);
            assertTrue(trace.contains("com.ibm.CORBA.Debug"));
            assertTrue(!off.exists() || off.length() == 0); // no trace unless Debug is on
            // nor any in a default file, even before the ORB has read the output setting
            assertEquals(before.length, new File(".").list((d, n) -> n.startsWith("orbtrc.")).length);
        } finally {
            on.delete();
            off.delete();
        }
    }
}
