package com.ibm.CORBA.iiop;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;

/**
 * The reply to a client request; its results are read from it.
 */
public interface ClientResponse extends Response {
    public SystemException getSystemException();

    /** The user exception of the reply, its id already read, for the stub to read. */
    public ApplicationException getUserException();

    /** The id of the user exception of the reply, without reading it. */
    public String peekUserExceptionId();

    public ServiceContext[] getServiceContextList();

    public byte getGIOPMajor();

    public byte getGIOPMinor();

    /** The read position, to go back to with reset. */
    public int mark();

    public void reset(int position);

    public org.omg.CORBA.Object read_Object();

    public boolean read_boolean();

    public int read_long();

    public String read_string();
}
