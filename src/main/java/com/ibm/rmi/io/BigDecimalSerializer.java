/*
 * Marshals a BigDecimal as two varint-written ints, the scale and then the byte count, followed by
 * the unscaled value's bytes. read takes them back in that same order, and callers share the one
 * instance from getInstance.
 */
package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Writes a BigDecimal as its scale, then the length and bytes of its unscaled value.
 */
public final class BigDecimalSerializer extends Serializer {
    private static final BigDecimalSerializer instance = new BigDecimalSerializer();

    private BigDecimalSerializer() {
        vTag = (byte) 0x51;
    }

    public static final BigDecimalSerializer getInstance() {
        return instance;
    }

    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        BigDecimal d = (BigDecimal) object;
        // For 1.50 the unscaled value is 150 and the scale is 2. The value 150 needs a leading
        // zero byte to stay positive, so the bytes are 0x00 0x96 and the length written is 2.
        byte[] bytes = d.unscaledValue().toByteArray();
        stream.write_longInVarint(d.scale());
        stream.write_longInVarint(bytes.length);
        stream.write_octet_array(bytes, 0, bytes.length);
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        int scale = stream.read_longInVarint();
        byte[] bytes = new byte[stream.read_longInVarint()];
        stream.read_octet_array(bytes, 0, bytes.length);
        // The value enters the value cache only after it is built, because the BigDecimal cannot
        // exist before all its bytes have been read.
        Object value = new BigDecimal(new BigInteger(bytes), scale);
        stream.addToValueCache(value);
        return value;
    }
}
