package com.ibm.rmi.poa;

/**
 * The states of a POAManagerImpl. The values of the first four are those of
 * org.omg.PortableServer.POAManagerPackage.State; NON_EXISTENT follows them and is reported to
 * interceptors after the manager has been deactivated.
 */
public final class POAManagerImplState {
    public static final POAManagerImplState HOLDING      = new POAManagerImplState(0, "HOLDING");
    public static final POAManagerImplState ACTIVE       = new POAManagerImplState(1, "ACTIVE");
    public static final POAManagerImplState DISCARDING   = new POAManagerImplState(2, "DISCARDING");
    public static final POAManagerImplState INACTIVE     = new POAManagerImplState(3, "INACTIVE");
    public static final POAManagerImplState NON_EXISTENT = new POAManagerImplState(4, "NON_EXISTENT");

    private final int value;
    private final String name;

    private POAManagerImplState(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int value() {
        return value;
    }

    public String toString() {
        return name;
    }
}
