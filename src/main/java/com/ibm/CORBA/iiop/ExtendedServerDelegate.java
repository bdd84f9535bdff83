package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBRas;
import com.ibm.rmi.corba.ObjectManager;

/**
 * A delegate on the server side of an RMI/IIOP communication.
 */
public class ExtendedServerDelegate
    extends ServerDelegate
{
    /**
     * Set the object manager to be used.
     * If our orb has an ObjectResolver set create a new ObjectManager with the resolver.
     */
    @Override
    protected final void setObjectManager()
    {
        ObjectResolver resolver = orb.getObjectResolver();
        // With no resolver on the ORB, the default object manager from the superclass is used.
        if (resolver == null) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4104L, this, "setObjectManager:90", "ObjectResolver not set");
            }
            super.setObjectManager();
        } else {
            objectManager = new ObjectManager(resolver);
        }
    }

}
