/*
 * Wraps one System.getProperty call, made with a fixed name, in a PrivilegedAction. This lets
 * JsseTrustManager's static initialiser read it through AccessController.doPrivileged.
 */
package com.ibm.jsse;

import java.security.PrivilegedAction;

class SystemPropertyAction implements PrivilegedAction {
    public Object run() {
        // Returns null when the property is unset, which leaves the caller's debug flag false.
        return System.getProperty(decryptString(""));
    }

    /**
     * Uses a key cycle that repeats every five characters, with values of its own.
     */
    private static String decryptString(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        int i = 0;
        // XOR each character with a five-step key; an empty input fails on the first index
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 80;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 102;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 98;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < length);
        return new String(chars);
    }
}
