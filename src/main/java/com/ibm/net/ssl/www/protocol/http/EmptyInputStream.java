package com.ibm.net.ssl.www.protocol.http;

import java.io.InputStream;

/**
 * The body of a response that has none.
 */
public class EmptyInputStream extends InputStream {
    public int read() {
        return -1;
    }
}
