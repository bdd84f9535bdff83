package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderInputStream;
import com.ibm.rmi.iiop.EncoderOutputStream;

import java.io.IOException;

/**
 * Writes an enum constant as its enum class name and its constant name.
 */
public final class EnumSerializer extends Serializer {
    private static final EnumSerializer instance = new EnumSerializer();

    private EnumSerializer() {
        vTag = (byte) 0x52;
    }

    public static final EnumSerializer getInstance() {
        return instance;
    }

    public Object write(EncoderOutputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        Enum e = (Enum) object;
        stream.write_wstring(e.getDeclaringClass().getName());
        stream.write_wstring(e.name());
        return null;
    }

    public Object read(EncoderInputStream stream, Object object, ObjectStreamClass osc) throws IOException {
        return readFromClass(stream, osc == null ? null : osc.forClass());
    }

    /** Reads a constant; with no class given, the class named on the wire is loaded. */
    public Object readFromClass(EncoderInputStream stream, Class cls) throws IOException {
        String className = stream.read_wstring();
        String constant = stream.read_wstring();
        if (cls == null)
            cls = ObjectArraySerializer.componentClass(stream, className);
        Object value = Enum.valueOf(cls, constant);
        stream.addToValueCache(value);
        return value;
    }
}
