package com.ibm.orbtest;

import org.junit.BeforeClass;

/** Job 3 again with the IDR encoding off on both sides: the same calls in plain CDR. */
public class InvokeCdrTest extends InvokeTest {
    @BeforeClass
    public static void start() throws Exception {
        start(false);
    }
}
