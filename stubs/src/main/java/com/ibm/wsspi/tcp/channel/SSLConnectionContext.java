/*
 * Stand-in for the application server's TCP channel (com.ibm.wsspi.tcp.channel), a host that cannot be had.
 * The SSL state of a connection (none here).
 */
package com.ibm.wsspi.tcp.channel;

public interface SSLConnectionContext {
}
