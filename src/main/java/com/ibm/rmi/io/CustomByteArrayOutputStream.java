package com.ibm.rmi.io;

import java.io.ByteArrayOutputStream;

/**
 * A byte array output stream that hands out its buffer without a copy.
 */
public class CustomByteArrayOutputStream extends ByteArrayOutputStream {

    public CustomByteArrayOutputStream() {
        super();
    }

    public CustomByteArrayOutputStream(int size) {
        super(size);
    }

    /** The internal buffer; only the first size() bytes are written data. */
    public byte[] getByteArray() {
        return buf;
    }
}
