/*
 * Fills in the proxy port for HttpsConnectionImpl's readProxyPortProperty inside a privileged
 * block. The result goes into a one-element array the caller owns and reads after doPrivileged
 * returns, since run itself returns null. The property names are stored encoded and decoded by
 * unscramble.
 */
package com.ibm.net.ssl.www.protocol.https;

import java.security.PrivilegedAction;

class ProxyPortPropertyAction implements PrivilegedAction {
    ProxyPortPropertyAction(HttpsConnectionImpl connection, int[] port) {
        this.connection = connection;
        this.port = port;
    }

    public Object run() {
        // The slot is written only when the first property exists; otherwise the caller's 0 stays.
        // Integer.getInteger gives 0x50 (80) when its property is missing or not a valid integer.
        if ((System.getProperty(unscramble(""))) != null) {
            port[0] = Integer.getInteger(unscramble(""), 0x50).intValue();
        }
        return null;
    }

    /**
     * Decodes an obfuscated string literal.
     */
    private static String unscramble(String s) {
        // Characters are XORed with one of five keys by index mod 5; applying it twice restores
        // the input.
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
                    c = (char) (c ^ 0x7d);
                    break;
                case 1:
                    c = (char) (c ^ 0x2e);
                    break;
                case 2:
                    c = (char) (c ^ 0x5);
                    break;
                case 3:
                    c = (char) (c ^ 0x36);
                    break;
                default:
                    c = (char) (c ^ 0x69);
            }
            cs[j] = c;
            if (k != 0)
                bool = true;
        }
    }

    private final HttpsConnectionImpl connection;

    private final int[] port;
}
