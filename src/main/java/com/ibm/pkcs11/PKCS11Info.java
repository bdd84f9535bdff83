/*
 * Immutable holder of a PKCS#11 library's general information. All fields are set once in the
 * constructor and are used only by toString.
 */
package com.ibm.pkcs11;

/**
 * General information about a PKCS#11 library (its CK_INFO).
 */
public class PKCS11Info {
    private final int cryptokiVersion;
    private final String manufacturerId;
    private final int flags;
    private final String libraryDescription;
    private final int libraryVersion;

    public PKCS11Info(int cryptokiVersion, String manufacturerId, int flags, String libraryDescription, int libraryVersion) {
        this.cryptokiVersion = cryptokiVersion;
        this.manufacturerId = manufacturerId;
        this.flags = flags;
        this.libraryDescription = libraryDescription;
        this.libraryVersion = libraryVersion;
    }

    public String toString() {
        // The versions and the flags are printed as plain decimal ints, not split into major and
        // minor parts.
        return "cryptoki " + cryptokiVersion + ", manufacturer " + manufacturerId + ", flags " + flags
                + ", library " + libraryDescription + " " + libraryVersion;
    }
}
