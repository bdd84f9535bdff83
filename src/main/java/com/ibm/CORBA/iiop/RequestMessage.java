/*
 * Declares read access to a request's operation, object key, service contexts, principal and
 * whether a reply is expected.
 */
package com.ibm.CORBA.iiop;

import org.omg.CORBA.Principal;

public interface RequestMessage extends Message {

	public String getOperation();

	public boolean isResponseExpected();

	public byte[] getObjectKey();

	public ServiceContext[] getServiceContextList();

	public Principal getPrincipal();
}
