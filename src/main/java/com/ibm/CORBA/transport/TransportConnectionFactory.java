package com.ibm.CORBA.transport;

import java.net.Socket;

/**
 *  The Connection Factory class is a factory class that creates Connections
 *  for an ORB.
 */
public interface TransportConnectionFactory 
{
  /**
   * This method is called by the server to get a new
   * TransportConnection object associated with the Socket.
   *
   * @param socket the <code>Socket</code> accepted by this
   * class' associated <code>TransportListener</code> in
   * <code>run</code> (each socket is passed uniquely to an
   * <code>TransportListener</code>).
   *
   * @param callingThread the thread handling the incoming connection
   *
   * @return TransportConnection the <code>TransportConnection</code>
   * that was allocated.
   */
  TransportConnection createTransportConnection(java.net.Socket socket, Thread callingThread);
}
