package com.ibm.net.ssl.www.protocol.https;

import java.util.Hashtable;

/**
 * Values by host name (names put and looked up in lower case).
 */
class HostTable extends Hashtable<Object, Object> {
    private static final long serialVersionUID = 1L;
}
