/*
 * Reads one system property inside a privileged block for HttpsConnectionImpl, whose
 * getNonProxyHosts splits the text into host names and addresses that bypass the proxy. A null
 * result leaves that table empty. The property name is stored encoded and decoded by unscramble on
 * each run.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

class NonProxyHostsPropertyAction implements PrivilegedAction {
    NonProxyHostsPropertyAction(HttpsConnectionImpl connection) {
        this.connection = connection;
    }

    public Object run() {
        // Run under AccessController.doPrivileged, so the read is checked against this code's
        // permissions.
        return System.getProperty(unscramble(""));
    }

    /**
     * Decodes an obfuscated string literal.
     */
    private static String unscramble(String s) {
        // Characters are XORed with one of five keys by index mod 5, e.g. index 9 uses the
        // default-branch key; applying it twice restores the input.
        char[] cs = s.toCharArray();
        int k = cs.length;
        boolean bool = !(k <= 1) ? true : false;
        for (int j = 0; ; j++) {
            if (bool) {
                if (j >= k)
                    return new String(cs);
                bool = false;
            }
            char c = cs[j];
            switch(j % 5) {
                case 0:
                    c = (char) (c ^ 0xb);
                    break;
                case 1:
                    c = (char) (c ^ 0x5b);
                    break;
                case 2:
                    c = (char) (c ^ 0x13);
                    break;
                case 3:
                    c = (char) (c ^ 0x20);
                    break;
                default:
                    c = (char) (c ^ 0x5d);
            }
            cs[j] = c;
            if (k != 0)
                bool = true;
        }
    }

    private final HttpsConnectionImpl connection;
}
