package com.ibm.jsse;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The session cache of a context, asked before it holds any session. */
public class SessionCacheTest {
    /** An empty cache answers its timeout with the value it gives when none can be read. */
    @Test
    public void timeoutOfAnEmptyCache() {
        assertEquals(0, new SessionCache().getSessionTimeout());
    }
}
