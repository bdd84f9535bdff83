package com.ibm.CORBA.iiop;

/**
 * A plug-in that registers subcontracts with the ORB's subcontract registry when the ORB starts.
 */
public interface SubcontractInit extends Plugin {
}
