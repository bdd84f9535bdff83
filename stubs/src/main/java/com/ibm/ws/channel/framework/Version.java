/*
 * Stand-in for the application server's channel framework (com.ibm.ws.channel.framework), a host
 * that cannot be had: its level string. This stand-in is no framework level.
 */
package com.ibm.ws.channel.framework;

public class Version {
    public static final String versionString = "stand-in";
}
