/*
 * Parses and holds one IIOP address from a corbaloc URL: an optional GIOP version, a host and an
 * optional port, defaulting to version 1.0 and port 2809. The string constructor splits the text
 * with a regular expression and checks the host form. It then passes each part through setters
 * that validate it and throw BAD_PARAM on bad input; the other constructor reuses the same
 * setters. getProtAddr and toString print the full form with version and port always present.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.CORBA.ras.Trc;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;

/**
 * Implementation of corbaloc IIOP obj_addr.
 */

public class IIOPAddrImpl implements ObjectURL.IIOPAddr {
    private static final String CLASS = "IIOPAddrImpl"; 
    /**
     * Default port, replaced only through setPort(int), which also clears usingDefaultPort.
     */
    int port = 2809;
    /**
     * Stays true unless a port was given, even if the given port equals 2809.
     */
    private boolean usingDefaultPort = true;
    byte major = 1;
    byte minor = 0;
    String host = null;
    private static final String protToken = "iiop";

    /**
     * Group 1 is the version before the first '@', group 2 the host matched lazily, group 3 an
     * optional port after a colon containing no ':' or ']'. Excluding ']' keeps bracketed IPv6
     * hosts whole, e.g. [::1]:2809 gives host [::1] and port 2809, and [::1] alone gives no port.
     */
    private static final Pattern IIOP_ADDRESS_PARTS = Pattern.compile("(?:([^@]*)@)?(.*?)(?::([^]:]*))?");
    /**
     * Accepts a host with no '@' or one bracketed literal; since group 1 stops at the first '@',
     * 1.0@a@b leaves host a@b and is rejected.
     */
    private static final Pattern HOST_SYNTAX = Pattern.compile("([^@]*|\\[[^]\\[]+\\])");
                                 
    public IIOPAddrImpl(String name) {
    	if ((name == null) || (name.length() == 0)) {
    		throw new BAD_PARAM("empty iiop_addr", 1330446345,
    				CompletionStatus.COMPLETED_NO);
    	}

    	Matcher matcher = IIOP_ADDRESS_PARTS.matcher(name);
    	matcher.matches(); // should always succeed
    	
    	String version = matcher.group(1);
    	String host    = matcher.group(2);
    	String port    = matcher.group(3);

    	if (Trc.enabled()) {
    		Trc.info(
    				Trc.FINEST,
    				"Parsed IIOP Address '", name,
    				"' into: Version='", version,
    				"', Host='", host,
    				"', Port='", port,
    				CLASS, CLASS + ":115");
    	}

    	// An empty host passes this pattern but is then rejected by setHost, e.g. 1.2@:2809.
    	if (HOST_SYNTAX.matcher(host).matches()) {
    		if (version != null)
    			setVersion(version);
    		setHost(host);
    		// A trailing colon, as in host:, gives an empty port group that setPort(String)
    		// ignores, keeping 2809.
    		if (port != null)
    			setPort(port);
    	} else {
    		throw new BAD_PARAM("bad host '" + host + "'",
    				1330446345, CompletionStatus.COMPLETED_NO);
    	}
    }

    public IIOPAddrImpl(String name, int port, byte major, byte minor) {
        setHost(name);
        setPort(port);
        setVersion(major, minor);
    }

    private void setVersion(String ver) {
        int period;

        if (ver == null || ver.length() == 0)
            throw new BAD_PARAM("empty version", 1330446345, 
                                CompletionStatus.COMPLETED_NO);
        period = ver.indexOf('.');
        // Requires text on both sides of the first '.', so 1. and .2 are rejected; e.g. 1.2 gives
        // major 1, minor 2.
        if (period <= 0 || period + 1 >= ver.length())
            throw new BAD_PARAM("bad iiop version " + ver, 
                                1330446345, 
                                CompletionStatus.COMPLETED_NO);
        try {
            setVersion(Byte.parseByte(ver.substring(0, period)),
                       Byte.parseByte(ver.substring(period + 1)));
        } catch (NumberFormatException e) {
            throw new BAD_PARAM(e.getMessage() + " in " + ver,
                                1330446345, 
                                CompletionStatus.COMPLETED_NO);
        }
    }

    private void setVersion(byte maj, byte min) {
        // Only GIOP 1.0 through 1.2 are accepted, so 1.3 or 2.0 throws.
        if (maj != 1 || min < 0 || min > 2)
            throw new BAD_PARAM("invalid GIOP version " + maj + "." + min,
                                1330446345, 
                                CompletionStatus.COMPLETED_NO);
        major = maj;
        minor = min;
    }

    private void setPort(String port) {
    	if (port != null) {
    		if (port.length() > 0) {
    			try {
    				setPort(Integer.parseInt(port));
    			} catch (NumberFormatException e) {
    				throw new BAD_PARAM("Port value : " + port +
    						" does not have correct numeric format ",
    						1330446345,
    						CompletionStatus.COMPLETED_NO);
    			}
    		}
    	}
    }

    private void setPort(int port) {
        // Only negative values are rejected here.
        if (port < 0)
            throw new BAD_PARAM("port cannot be negative",
                                1330446345, 
                                CompletionStatus.COMPLETED_NO);
        this.port = port;
        usingDefaultPort = false;
    }

    private void setHost(String host) {
        if (host == null || host.length() == 0)
            throw new BAD_PARAM("empty host", 1330446345,
                                CompletionStatus.COMPLETED_NO);
        this.host = host;
    }

    public String toString() {
        return getProtToken() + ":" + getProtAddr();
    }

    //************************ IIOPAddr interface ***********************

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public byte getMajor() {
        return major;
    }

    public byte getMinor() {
        return minor;
    }

    //************************ ProtAddr interface ***********************

    public String getProtToken() {
        return protToken;
    }

    public String getProtAddr() {
        // Includes version and port even when defaulted, e.g. input host prints as 1.0@host:2809.
        return major + "." + minor + "@" + host + ":" + port;
    }

    protected boolean usingDefaultPort() {
        return usingDefaultPort;
    }
}
