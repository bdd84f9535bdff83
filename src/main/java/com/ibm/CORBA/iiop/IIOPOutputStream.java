package com.ibm.CORBA.iiop;

/**
 * A stream written for an ORB connection (com.ibm.rmi.iiop.IIOPOutputStream).
 */
public interface IIOPOutputStream {
    /** The connection the stream is sent over, or null. */
    public com.ibm.rmi.iiop.Connection getConnection();

    public void setConnection(com.ibm.rmi.iiop.Connection connection);

    /** The GIOP message the stream carries. */
    public Message getMessage();

    public void setMessage(Message message);
}
