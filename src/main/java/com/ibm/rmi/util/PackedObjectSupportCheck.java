package com.ibm.rmi.util;

import com.ibm.jvm.packed.PackedObject;

/**
 * Whether the running VM supports packed objects. Only a VM whose runtime holds the packed-object
 * support class does; on any other VM no class is a packed class.
 */
public final class PackedObjectSupportCheck {
    public static final boolean VM_SUPPORTS_PACKEDOBJECT = vmSupportsPackedObjects();

    private PackedObjectSupportCheck() {
    }

    private static boolean vmSupportsPackedObjects() {
        // The packed classes are part of such a VM's own runtime (boot loader); a copy on the
        // application class path does not make the VM support them.
        return PackedObject.class.getClassLoader() == null;
    }

    public static boolean isPackedObject(Class c) {
        return VM_SUPPORTS_PACKEDOBJECT && PackedObject.isPackedClass(c);
    }
}
