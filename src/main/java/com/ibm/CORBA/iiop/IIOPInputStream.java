package com.ibm.CORBA.iiop;

/**
 * A stream read from an ORB connection (com.ibm.rmi.iiop.IIOPInputStream).
 */
public interface IIOPInputStream {
    /** The connection the stream was read from, or null (channel framework mode). */
    public com.ibm.rmi.iiop.Connection getConnection();

    /** Binds the stream to the connection it is read from. */
    public void setConnection(com.ibm.rmi.iiop.Connection connection);
}
