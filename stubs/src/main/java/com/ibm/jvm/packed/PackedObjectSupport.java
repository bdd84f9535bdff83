/*
 * Stand-in for the vendor JVM's packed-object serialization support
 * (com.ibm.jvm.packed.PackedObjectSupport). The ORB calls it only when the VM supports packed
 * objects (PackedObjectSupportCheck.VM_SUPPORTS_PACKEDOBJECT), which this VM does not.
 */
package com.ibm.jvm.packed;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class PackedObjectSupport {
    private PackedObjectSupport() {
    }

    public static void writePackedObject(PackedObject po, ObjectOutputStream out) throws IOException {
        throw new NotSerializableException("packed objects need the vendor VM");
    }

    public static PackedObject readPackedObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException, InstantiationException {
        throw new NotSerializableException("packed objects need the vendor VM");
    }

    /** Forgets the packed types a stream has sent or read; a stream on this VM has none. */
    public static void resetContext(Object stream) {
    }
}
