/*
 * Reads one java.security property under a fixed key, packaged as a PrivilegedAction so callers
 * can run the read through AccessController.doPrivileged with this code's own permissions.
 */
package com.ibm.net.ssl;

import java.security.PrivilegedAction;
import java.security.Security;

class SecurityPropertyAction implements PrivilegedAction {

    SecurityPropertyAction() {
    }

    public Object run() {
        // Yields the property value as a String, or null when that property is not set.
        return Security.getProperty(xorDecode(""));
    }

    // XORs each character with a key chosen by its position modulo 5
    private static String xorDecode(final String cstring) {
        char string[] = cstring.toCharArray();
        int length = string.length;
        int i = 0;
        do {
            int k;
            switch (i % 5) {
            case 0:
                k = 39;
                break;

            case 1:
                k = 126;
                break;

            case 2:
                k = 58;
                break;

            case 3:
                k = 16;
                break;

            default:
                k = 114;
                break;
            }
            string[i] = (char) (string[i] ^ k);
            i++;
        } while (i < length);
        return new String(string);
    }
}
