package com.ibm.CORBA.iiop;

public interface SubcontractRegistry {

    /**
     * Written first into every object key that ServerDelegate.constructSystemKey builds.
     */
    public static final int IBMMAGIC            = 0x4c4d4249;

    public static final int JMBIMAGIC           = 0x4a4d4249;

    /**
     * IBM subcontract ids run from FIRST_IBM_SCID to MAX_IBM_SCID inclusive, which is 16 values.
     * Every SCID below falls inside that range, the highest being 0x16.
     */
    public static final int FIRST_IBM_SCID       = 0x10;

    public static final int MAX_IBM_SCID         = 0x1f;


    /**
     * Type values accepted by registerServerSubcontract.
     */
    public static final int SC_TYPE_GENERIC         = 0;
    public static final int SC_TYPE_EXTENDED        = 1;
    public static final int SC_TYPE_POA_TRANSIENT   = 2;
    public static final int SC_TYPE_POA_PERSISTENT  = 3;

    public static final int GenericSCID  = 0x10;

    public static final int DefaultSCID  = GenericSCID;

    /**
     * ExtendedSCID is 0x12. The names below take 0x13 through 0x16.
     */
    public static final int ExtendedSCID = GenericSCID + 2;

    public static final int JMBI_SCID_EBROKER = GenericSCID + 3;
    public static final int SCID_CICS = GenericSCID + 4;


    // Subcontract Id used by the subcontracts used by the Transient POA.
    public static final int TRANSIENT_POA_SCID = GenericSCID + 5;

    // Subcontract Id used by the subcontracts used by the Persistent POA.
    public static final int PERSISTENT_POA_SCID = GenericSCID + 6;

    /**
     * Registers a ClientDelegate class for an SCID.
     */
    public boolean registerClient(Class clientDelegate, int scid);


    /**
     * Registers a server subcontract with the registry.
     *
     * @param serverDelegate the ServerDelegate to be registered
     * @param scid the scid that will be used for this ServerDelegate
     * @return true if the ServerDelegate was registered with the Registry
     *
     */
    public boolean registerServer(ServerSubcontract serverDelegate,
                                  int scid);

    /**
     * This method will register a bootstrap server subcontract with
     * the registry.
     *
     * @param serverDelegate the ServerDelegate to register
     *
     */
    public void registerBootstrapServer(ServerSubcontract serverDelegate);

    /**
     * Returns a ServerDelegate with the associated SCID.
     */
    public ServerSubcontract getServerSubcontract(int scid);


    /**
     * Returns a ServerDelegate from the ObjectKey.
     */
    public ServerSubcontract getServerSubcontract(ObjectKey objectKey);


    /**
     * Returns a ClientDelegate that can be used with the IOR.
     */
    public ClientSubcontract getClientSubcontract(IOR ior);

    /**
     * Registers the given server subcontract with a corresponding
     * client subcontract.
     */
    public boolean registerServerSubcontract(String className,
                                             int scid,
                                             int type);


    /**
     * Registers the default IBM subcontracts.
     */
    public void registerDefaultSubcontracts();
}
