/*
 * Stand-in for the application server's TCP channel (com.ibm.ws.tcp.channel.impl), a host that cannot be had.
 * The factory type of TCP channels; the ORB names it only as a class.
 */
package com.ibm.ws.tcp.channel.impl;

public class TCPChannelFactory {
}
