/*
 * Runs the main methods of the ORB runtime and the rmic tools version classes, captures what they
 * print and compares it with the expected build strings. It also checks that the tools see the
 * same runtime build level as the runtime itself.
 */
package com.ibm.rmi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class VersionTest {

    /**
     * System.out is swapped for a buffer only while main runs and is put back in finally, even if
     * main throws.
     */
    private static String runMain(Runnable main) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With autoflush on, each println reaches the buffer before it is read.
        System.setOut(new PrintStream(out, true));
        try {
            main.run();
        } finally {
            System.setOut(old);
        }
        // Trimming drops the line end that println adds.
        return out.toString().trim();
    }

    @Test
    public void runtimeVersionMainPrintsBuildAndPartnerVersion() {
        assertEquals(Version.PROJECT_NAME + " build orb727-20140912.00 version 1727.0",
                runMain(() -> Version.main(new String[0])));
        Version.checkVersions(); // an ORB above 1.4 on this JDK passes
    }

    @Test
    public void toolsVersionMainPrintsItsBuildAndSeesTheRuntime() {
        assertEquals(com.ibm.tools.rmic.iiop.Version.PROJECT_NAME + " build ca131-20031021",
                runMain(() -> com.ibm.tools.rmic.iiop.Version.main(new String[0])));
        assertTrue(com.ibm.tools.rmic.iiop.Version.runtimeIsLoadable());
        // The tools read the runtime's build level through their own path, and it must match what
        // the runtime reports directly.
        assertEquals(Version.getBuildLevel(), com.ibm.tools.rmic.iiop.Version.getRuntimeBuildLevel());
    }
}
