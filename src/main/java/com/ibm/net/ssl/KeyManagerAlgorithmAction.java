/*
 * A privileged action whose run reads a single java.security.Security property and returns it, or
 * null when it is unset. KeyManagerFactory.getDefaultAlgorithm runs it through
 * AccessController.doPrivileged and supplies its own fallback on null.
 */
package com.ibm.net.ssl;

import java.security.PrivilegedAction;
import java.security.Security;

class KeyManagerAlgorithmAction implements PrivilegedAction {

    public Object run() {
        // The returned value is a String or null; the caller casts it and handles null.
        return Security.getProperty(decrypt(""));
    }

    /**
     * Decodes a protected string constant.
     */
    private static String decrypt(String eStr) {
        char[] cA;
        int bb, len;

        cA = eStr.toCharArray();
        len = cA.length;
        bb = 0;

        do {

            while (true) {

                // Each char is XORed with a key chosen by its index mod 5, so index 6 uses the
                // case 1 key.
                switch (bb % 5) {
                    case 0:
                        cA[bb] = (char) (cA[bb] ^ 'Z');
                        break;
                    case 1:
                        cA[bb] = (char) (cA[bb] ^ ':');
                        break;
                    case 2:
                        cA[bb] = (char) (cA[bb] ^ '+');
                        break;
                    case 3:
                        cA[bb] = (char) (cA[bb] ^ 'G');
                        break;
                    default:
                        cA[bb] = (char) (cA[bb] ^ ']');
                }
                bb++;
                break;
            }
        }
        while (bb < len);

        return new String(cA);
    }
}
