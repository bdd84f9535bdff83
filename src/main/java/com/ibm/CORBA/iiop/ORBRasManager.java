package com.ibm.CORBA.iiop;

/**
 * Makes the ORB's trace and message loggers. The ORB loads the class named by
 * com.ibm.CORBA.RasManager (or uses com.ibm.rmi.ras.DefaultORBRasManager) and asks it once per JVM
 * for its two loggers. The arguments name the organization, product, component and logger.
 */
public interface ORBRasManager {
    OrbTrcLogger createOrbTrcLogger(String org, String prod, String comp, String name);

    OrbMsgLogger createOrbMsgLogger(String org, String prod, String comp, String name);
}
