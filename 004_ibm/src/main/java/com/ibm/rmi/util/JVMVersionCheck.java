package com.ibm.rmi.util;

/**
 * Which kind of VM this ORB runs on. Some paths (the latest user-defined class loader kept on the
 * stream, LUDCL marks) are only taken on the vendor's J9 VM.
 */
public final class JVMVersionCheck {
    public static final boolean isIBMJ9VM = isJ9();

    private JVMVersionCheck() {
    }

    private static boolean isJ9() {
        String vmName = System.getProperty("java.vm.name", "");
        String vendor = System.getProperty("java.vm.vendor", "");
        return vmName.indexOf("J9") >= 0 && vendor.startsWith("IBM");
    }
}
