/*
 * Implements Echo by handing back its argument and keeping it in a volatile field for the tests to
 * read, comparing two arguments by identity, and throwing a checked or unchecked exception on
 * request.
 */
package com.ibm.orbtest;

import java.io.Serializable;

/** The remote object; its tie is _EchoImpl_Tie. */
public class EchoImpl implements Echo {
    public volatile Serializable lastArg;

    public Serializable echo(Serializable v) {
        lastArg = v;
        return v;
    }

    public boolean same(Serializable a, Serializable b) {
        return a == b;
    }

    public void fail(String how) throws EchoException {
        if (how.equals("checked"))
            throw new EchoException(how);
        throw new IllegalStateException(how);
    }
}
