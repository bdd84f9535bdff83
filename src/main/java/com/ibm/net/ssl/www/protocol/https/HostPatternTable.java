package com.ibm.net.ssl.www.protocol.https;

import java.util.ArrayList;
import java.util.List;

/**
 * Values by host pattern: a host name, or one with a leading '*' (any
 * beginning) or a trailing '*' (any end). Patterns compare without case.
 */
public class HostPatternTable {
    private final List<String> patterns = new ArrayList<String>();
    private final List<Object> values = new ArrayList<Object>();

    public synchronized void add(String pattern, Object value) throws HostPatternException {
        int star = pattern.indexOf('*', 1);
        if (pattern.length() == 0 || star >= 0 && (star != pattern.length() - 1 || pattern.charAt(0) == '*') || pattern.equals("**")) {
            throw new HostPatternException(pattern);
        }
        patterns.add(pattern.toLowerCase());
        values.add(value);
    }

    /** The value of the first pattern that the host matches, or null. */
    public synchronized Object match(String host) {
        String h = host.toLowerCase();
        for (int i = 0; i < patterns.size(); i++) {
            String p = patterns.get(i);
            boolean matches;
            if (p.equals("*")) {
                matches = true;
            } else if (p.startsWith("*")) {
                matches = h.endsWith(p.substring(1));
            } else if (p.endsWith("*")) {
                matches = h.startsWith(p.substring(0, p.length() - 1));
            } else {
                matches = h.equals(p);
            }
            if (matches) {
                return values.get(i);
            }
        }
        return null;
    }
}
