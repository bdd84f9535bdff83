package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.org.omg.SendingContext.CodeBase;

/** A connection that CDR streams read from and write to. */
public interface CDRConnection {
    int getCharCodeSet();

    int getWCharCodeSet();

    /** The partner's SendingContext RunTime (codebase) reference, set from its service context. */
    void setCodeBaseRef(IOR codeBaseRef);

    IOR getCodeBaseRef();

    /** The partner's codebase as a CodeBase, for reading the descriptions of its value types. */
    CodeBase getFVDCodeBase();
}
