package com.ibm.jvm.findroots;

import java.io.InputStream;

/**
 * Stand-in for the heapdump parser of the find-roots heapdump tool, which is missing together
 * with the tool's main class (only its base, PrintBase, is here). Nothing in the build calls
 * PrintBase.start, the one user of parse; no heapdump format is known to read.
 */
public class Heapdump {

    public void parse(InputStream in, HeapdumpListener listener) {
        throw new UnsupportedOperationException("no heapdump reader in this build");
    }
}
