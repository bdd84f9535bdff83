package com.ibm.rmi.iiop;

/** A reply read by the client, with the GIOP 1.2 addressing answer. */
public interface ClientResponseReader extends com.ibm.CORBA.iiop.ClientResponse, IIOPReader {
    /** Whether the reply status is NEEDS_ADDRESSING_MODE. */
    boolean isNeedsAddressingMode();

    /** The addressing disposition the server asked for. */
    short getAddressingDisposition();
}
