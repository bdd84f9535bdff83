/*
 * Decides whether two host names resolve to at least one common address. run returns null and
 * writes the answer into the caller's one-element array.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PrivilegedAction;

/**
 * Sets result[0] to whether two host names share an address.
 */
class SameHostCheck implements PrivilegedAction {
    private final String first;
    private final String second;
    private final boolean[] result;

    SameHostCheck(String first, String second, boolean[] result) {
        this.first = first;
        this.second = second;
        this.result = result;
    }

    public Object run() {
        try {
            InetAddress[] a = InetAddress.getAllByName(first);
            InetAddress[] b = InetAddress.getAllByName(second);
            // Compares every address of the first name with every address of the second. For
            // example, names resolving to {A,B} and {B,C} match on B and set true. With no match,
            // result[0] keeps the caller's value.
            for (int i = 0; i < a.length; i++) {
                for (int j = 0; j < b.length; j++) {
                    if (a[i].equals(b[j])) {
                        result[0] = true;
                    }
                }
            }
        } catch (UnknownHostException e) {
            // Both lookups run before the loop, so if either name fails to resolve, no true has
            // been set and the answer is false.
            result[0] = false;
        }
        return null;
    }
}
