/*
 * Empty interface with no members, so implementing it adds no methods.
 */
package com.ibm.CORBA.iiop;

public interface IOInputStream {
}
