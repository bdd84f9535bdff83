package com.ibm.sslite;

import java.security.PrivateKey;

/**
 * A private key held in encoded form, wrapped up to behave like a
 * JCE object.
 */
class EncodedPrivateKey implements PrivateKey {
    byte encodedKey[];

    String keyAlgorithm;

    private final KeyContext keyContext;

    public EncodedPrivateKey(KeyContext keyContext,
            byte rsaKey[], int keyType) {
        this.keyContext = keyContext;
        encodedKey = rsaKey;
        keyAlgorithm = keyType == 1 ? decodeString("") : decodeString("");
    }

    /**
     * Returns the standard algorithm name for this key.
     *
     * @return the name of the algorithm associated with this key.
     */
    public String getAlgorithm() {
        return keyAlgorithm;
    }

    /**
     * Returns the name of the primary encoding format of this key.
     *
     * @return the primary encoding format of this key.
     */
    public String getFormat() {
        return decodeString("");
    }

    /**
     * Returns the encoded key bytes.
     *
     * @return the encoded key.
     */
    public byte[] getEncoded() {
        return encodedKey;
    }

    /**
     * Method to decode the encrypted strings used in our code.
     */
    private static String decodeString(String s) {
        char[] sa = s.toCharArray();
        int gi = 0, gp;
        gp = sa.length;
        boolean gdbg = gp > 1;
        while (true) {
            if (gdbg) {
                if (gi >= gp)
                    break;
                gdbg = false;
                continue;
            }
            char ga[] = sa;
            int g1 = gi;
            while (true) {
                char gc = ga[g1];
                char c1;
                switch (gi % 5) {
                case 0:
                    c1 = 'k';
                    break;
                case 1:
                    c1 = (char) 22;
                    break;
                case 2:
                    c1 = '<';
                    break;
                case 3:
                    c1 = 'v';
                    break;
                default:
                    c1 = '2';
                    break;
                }
                ga[g1] = (char) (gc ^ c1);
                gi++;
                if (gp != 0) {
                    gdbg = true;
                    break;
                }
                ga = sa;
                g1 = gp;
            }
        }
        return new String(sa);
    }
}
