package com.ibm.net.ssl.www.protocol.https;

/**
 * A host pattern that is not a name with at most a leading or trailing '*'.
 */
public class HostPatternException extends Exception {
    private static final long serialVersionUID = 1L;

    public HostPatternException(String pattern) {
        super(pattern);
    }
}
