package com.ibm.rmi.util;

/**
 * Which kind of VM this ORB runs on. Some paths (the latest user-defined class loader kept on the
 * stream, LUDCL marks) are only taken on the vendor's own VM, which has the ORB helper class that
 * LoaderRetrieverFactory looks for.
 */
public final class JVMVersionCheck {
    public static final boolean isIBMJ9VM = hasVMHelpers();

    private JVMVersionCheck() {
    }

    private static boolean hasVMHelpers() {
        try {
            Class.forName("com.ibm.oti.vm.ORBVMHelpers");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
